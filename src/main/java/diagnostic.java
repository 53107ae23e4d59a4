/*
 * Sends the contents of diagnostic.txt as the GET response, after an authorization check.
 * checkPlatform first picks the directory of that file and stores it in the static htmlPath. POST
 * is accepted but writes nothing.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class diagnostic extends HttpServlet
{

	private static final String LINUX_TESTFILE=
	"webapps/examples/index.htm";
	private static final String WIN_TESTFILE=
	"webapps\\examples\\index.htm";

	static int platform;
	private static final int LINUX_PLATFORM=1;
	private static final int WIN_PLATFORM=0;
	private static final int NUMOFREADINGS=6;
	private static String htmlPath;
	
	//---------------------------HTTP GET
    protected void doGet(HttpServletRequest request,HttpServletResponse response)
	        throws ServletException, IOException {
		
		try	
		{	
			// Must run before htmlPath is read below; until it does, htmlPath is null.
			checkPlatform();
		}catch(Exception e){}
		
		// check password
		
		boolean authorized = false;
		try
        {
        	// When passwordRequired(5) is false, checkLogin is skipped by the short-circuit and
        	// the page is open; any exception leaves authorized false.
        	authorized = !loginUtils.passwordRequired(5)
        			|| loginUtils.checkLogin(request,5);
        }catch(Exception e) {}
		if (!authorized)
		{
			// Unauthorized callers get a redirect, so the browser makes a new request to login
			// instead of being forwarded.
			response.sendRedirect("login");
			return;
		}
		
		
		PrintWriter out = response.getWriter();
		
		// When the file is absent, the response body stays empty.
		if(new File(htmlPath+"diagnostic.txt").exists())
		{	
			BufferedReader diagnosticTxt= new BufferedReader(new FileReader(htmlPath+"diagnostic.txt"));
				String str="";
				// readLine strips line terminators and println adds the writer's own, so the file
				// is copied line by line without being interpreted.
				while((str=diagnosticTxt.readLine())!=null)
				{
					out.println(str);
				}
				diagnosticTxt.close();
		}
    }

	//---------------------------HTTP POST
	protected void doPost(
	HttpServletRequest request,
	HttpServletResponse  response)
	throws
	ServletException,
		IOException
	{
		
	}

	//------------------------Check the platform where JVM is running----//
	    private static void checkPlatform() throws Exception
		{

			File linuxFile = new File(LINUX_TESTFILE);
			File winFile = new File(WIN_TESTFILE);
			// As in the other setup code, the Windows path is tried first and is the default when
			// neither test file exists.
			if (winFile.exists()) platform = WIN_PLATFORM;
			else if (linuxFile.exists()) platform = LINUX_PLATFORM;
			else platform = WIN_PLATFORM;
			//------------ set html file path
			if (platform == WIN_PLATFORM)
				htmlPath = "webapps\\examples\\";
			else htmlPath = "webapps/examples/";
		}

}
