/*
 * Shows and edits login accounts kept in one semicolon-separated file, for users with level 9.
 * doGet reads each username;password;right;enabled line into a map keyed by field name plus line
 * index. writeToHtml then renders either every account with its password masked, or, when
 * change=<user> is given, an edit form for that account. doPost rewrites the file, changing only
 * the line whose username equals the hidden usr field, and then calls doGet to show the page
 * again. Each handler calls checkPlatform first to set passwordPath, and on Windows the file's
 * attributes are changed around the write.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class security extends HttpServlet {
    private static final String LINUX_TESTFILE = "webapps/examples/index.htm";
    private static final String WIN_TESTFILE = "webapps\\examples\\index.htm";
    /**
     * 0 for the Windows layout, 1 for the Linux layout; set by checkPlatform.
     */
    static int platform;
    private static final int LINUX_PLATFORM = 1;
    private static final int WIN_PLATFORM = 0;
    /**
     * The file read is passwordPath+"pwd": Sys\Config\pwd on Windows and Sys/Config/.pwd on Linux,
     * because the Linux prefix ends in a dot.
     */
    private static String passwordPath;

    /**
     * Renders the list view or, when a change parameter is present, the edit form for that user;
     * the map comes from doGet, and the method returns 0.
     */
    private int writeToHtml(HttpServletRequest request,HttpServletResponse response,HashMap toWrite)
            throws ServletException, IOException {
        PrintWriter out=response.getWriter();
        String BodyOption="";

        // In the edit form, the username field gets focus when the page loads.
        if(request.getParameter("change")!=null) {
            BodyOption=" onload='document.f.nusername.focus()'";
        }
        
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        out.println("<html>");
        out.println("<head>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
        out.println("<title>Security</title>");
        out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"wifi_style.css\"></link>");        
        out.println("</head>");
        out.println("<body"+BodyOption+">");
        out.println("<div id=\"wrap\">");
        out.println("<div id=\"tabs\">");
        out.println("<ul>");
        out.println("<li ><a href=\"reading_html\"><span>Readings</span></a></li>");
        out.println("<li ><a href=\"flashChartConf\"><span>Chart</span></a></li>");
        out.println("<li id=\"current\"><a href=\"servlet2\"><span>Setup</span></a></li>");
        out.println("<li><a href=\"retrieveSet\"><span>Data</span></a></li>");
        out.println("</ul>");
        out.println("</div>");    
        out.println("<div id='header'> &#160; </div>");
        out.println("<div id=\"sidebar\">");
        out.println("<ul>");
        out.println("<li><a href=\"servlet2\">TX Configuration</a></li>");
        out.println("<li><a href=\"commandConf\"> VC Configuration </a></li>");
        out.println("<li><a href=\"management\"> Management </a></li>");
        out.println("<li style=\"font-weight: bold\"><a style=\"color: #000000\" href=\"security\"> Security </a></li>");
        out.println("<li><a href=\"diagnostic_html\"> Diagnostic</a></li>");
        out.println("<li><a href=\"login?logout=1\"> Logout </a></li>");
        out.println("</ul>");
        out.println("</div>");        
        out.println("<form name='f' id='f' method=\"post\" action=\"security\">");
        out.println("<div id=\"main\">");
        if(request.getParameter("change")==null) {
            out.println("<fieldset><legend> Passwords </legend><table>");
            // each user takes four entries in the map
            for(int count=0; count<toWrite.size()/4; count++) {
                String usr="";
                String pwd="";
                String value=""; 
                String title="";

                if(toWrite.get("usrname"+count)!=null) {
                    usr=toWrite.get("usrname"+count).toString();
                }
                if(toWrite.get("password"+count)!=null) {
                    pwd=toWrite.get("password"+count).toString();
                }
                // The checkbox is unchecked only when the field is exactly "disabled"; the empty
                // value doPost writes means enabled.
                value="checked='checked'";
                if(toWrite.get("enabled"+count).equals("disabled")) {
                    value="";
                }
                
                // A right of 9 or more marks an administrator; a value that isn't a number throws,
                // and doGet turns that into a ServletException.
                if (Integer.parseInt(toWrite.get("right"+count).toString())>=9) {
                    title="(Administrator) ";
                }
                // Passwords are never echoed: the field shows eight asterisks or stays blank,
                // while the username is escaped for HTML and URL-encoded in the Change link.
                out.println("<tr><td style='width:300px'>"+escapeHtml(usr)+" "+title+"</td>"+
                            "<td><input type='text' value='"+(pwd.equals("")?"":"********")+"' disabled='disabled'> <input type='checkbox' disabled='disabled' "+value+">"+
                            "  <a href='security?change="+URLEncoder.encode(usr,"UTF-8")+"'>Change</a></td>"+
                            "</tr>");
            }
            out.println("</table></fieldset>");
        } else {
            String usr="";
                     
            if(request.getParameter("change")!=null) {
                usr=request.getParameter("change");
            }
            
            // The loop runs over every map entry count, but indexes past the last user have no
            // usrname key and compare as ""; the last index that matches wins.
            int pos=-1;
            for(int count=0; count<toWrite.size(); count++) {
                String uName="";

                if(toWrite.get("usrname"+count)!=null) {
                    uName=toWrite.get("usrname"+count).toString();
                }

                if(uName.equals(usr)) {
                    pos=count;
                }
            }

            String checked="checked='checked'";
            if(toWrite.get("enabled"+pos).equals("disabled")) {
                checked="";
            }

            String notes="";
            // Administrator accounts get an extra note next to the Enabled label.
            if (Integer.parseInt(toWrite.get("right"+pos).toString())>=9) {
                notes=" (Login will not be required if Administrator login is disabled.)";
            }
            String usrHtml=escapeHtml(usr);
            out.println(
                    "<fieldset><legend> "+usrHtml+" </legend>"+
                            "<table>"+                            
                            "<tr>"+
                            "<td style='width:350px'>Enabled"+notes+"</td>"+
                            "<td><input type='checkbox' name='enabled' id='enabled' value='enabled' "+checked+" onChange='maskInput()'></td>"+
                            "</tr>"+

                            "<tr>"+
                            "<td style='width:350px'>New Username</td>"+
                            "<td><input type='text' name='nusername' id='nusername' value='"+usrHtml+"' maxlength='16'></td>"+
                            "</tr>"+

                            "<tr>"+
                            "<td style='width:350px'>New Password</td>"+
                            "<td><input type='text' name='npwd' id='npwd' value='' maxlength='16'></td>"+
                            "</tr>"+

                            "<tr>"+
                            "<td>Confirm Password</td>"+
                            "<td><input type='text' name='cpwd' id='cpwd' value='' maxlength='16'></td>"+
                            "</tr>"+

                            "</table>"+
                            "</fieldset>");
            // Carries the username as it was before editing, so doPost can find the line even when
            // nusername renames it.
            out.println("<input type='hidden' name='usr' id='usr' value='"+usrHtml+"'>");
            // maskInput disables the text fields while Enabled is unchecked, and browsers don't
            // submit disabled inputs. checkInput re-enables only nusername, so a disabled account
            // is saved with its old password and the submitted username.
            out.println("<script type='text/javascript'>"+
                        "function checkInput() {"+
	                    "if(document.getElementById('npwd').value!=document.getElementById('cpwd').value) {alert('Passwords do not match');return false;}"+
	                    "else if(document.getElementById('npwd').value.indexOf(';')!=-1) {alert('; is not allowed in password');return false;}"+
	                    "else if(document.getElementById('nusername').value=='') {alert('Please input username');return false;}"+
                    	"if(document.getElementById('nusername').value.indexOf(';')!=-1) {alert('; is not allowed in username');return false;}"+
	                    "document.getElementById('nusername').disabled=false;"+
	                     "return true}"+	
                        "function maskInput() {"+
                        "var enabled = document.getElementById('enabled').checked;"+ 
                        "if(enabled==false) {"+
                        "document.getElementById('npwd').disabled=true;"+
                        "document.getElementById('cpwd').disabled=true;"+
                        "document.getElementById('nusername').disabled=true;"+
                        "}else {"+
                        "document.getElementById('npwd').disabled=false;"+
                        "document.getElementById('cpwd').disabled=false;"+
                        "document.getElementById('nusername').disabled=false;"+
                        "}}"+ 
                        "maskInput();"+
                        "</script>");
            out.println("<p>");
            // Cancel returns to the list view by loading security without parameters.
            out.println("<input type=\"submit\" value=\"Save Changes\" onClick='return checkInput();'> <input type='button' onClick='location.href=\"security\"' value='Cancel'>");
            out.println("</p>");
        }
        out.println("</div>");
        out.println("</form>");
        out.println("</div>");        
        out.println("</body>");
        out.println("</html>");
        return 0;
    }

    // escape text taken from the request or the password file before it is written into the page
    private static String escapeHtml(String text) {
        // Ampersands are replaced first so the later entities are not escaped twice; for example
        // "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
    }


    /**
     * An exception from checkLogin at level 9 counts as not logged in, and the request is
     * forwarded to the login servlet.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        boolean loggedIn=false;
        try {
            loggedIn=loginUtils.checkLogin(request,9);
        } catch (Exception e) {
        }
        if (!loggedIn) {
            try {
                // send forward to the servlet to login
                RequestDispatcher rd =
                                            request.getRequestDispatcher("login");
                rd.forward(request, response);
            } catch (Exception e) {
            }
            return;
        }

        try {
            // Failures here are ignored, and passwordPath keeps whatever value it already had.
            checkPlatform();
        } catch (Exception e){}

        String line;
        String[] split;
        String filename="";
        HashMap toWrite=new HashMap();

        try {
            int pos=0;
            int counter=0;

            filename=passwordPath+"pwd";
            if(new File(filename).exists()) {
                boolean loadPassword=false;
                counter=0;
                // Any line read ends the retries, so only an empty file is read again, up to 10
                // times, 5 ms apart.
                while(!loadPassword&&(counter<10)) {
                    BufferedReader brSlot = new BufferedReader(new FileReader(filename));
                    pos=0;
                    while ((line = brSlot.readLine()) != null) {
                        split = line.split(";", -1);
                        // Lines with fewer than four fields are skipped without advancing pos,
                        // which keeps the map indexes contiguous.
                        if(split.length>3) {
                            toWrite.put("usrname"+pos,split[0]);
                            toWrite.put("password"+pos,split[1]);
                            toWrite.put("right"+pos,split[2]);
                            toWrite.put("enabled"+pos,split[3]);
                            pos++;
                        }
                        loadPassword=true;
                    }
                    brSlot.close();
                    if(!loadPassword) {
                        Thread.sleep(5);
                        counter++;
                    }
                }
                if(!loadPassword) {
                    System.out.println("security: fail to read pwd");
                }
                // With no password file, the page is rendered from an empty map, so the list view
                // shows an empty table.
                writeToHtml(request,response,toWrite);
            } else {
                writeToHtml(request,response,toWrite);
            }
        }catch(Exception e) {
            // Any failure while reading or rendering is passed to the container as a
            // ServletException.
            throw new ServletException(e);
        }
    }
    
    /**
     * Rebuilds the whole file in memory, writes it back, and then shows the list again through
     * doGet.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {   
        String line;
        String[] split;
        String filename="";
        String output="";    
        PrintStream stream;        
        boolean loggedIn=false;
        try {
            loggedIn=loginUtils.checkLogin(request,9);
        } catch (Exception e) {
        }
        if (!loggedIn) {
            try {
                // send forward to the servlet to login
                RequestDispatcher rd =
                                            request.getRequestDispatcher("login");
                rd.forward(request, response);
            } catch (Exception e) {
            }
            return;
        }

        try {
            checkPlatform();
        } catch (Exception e){}

        // The original username from the edit form's hidden field, used to find the line to
        // replace.
        String usr="";
        if(request.getParameter("usr")!=null) {
            usr=request.getParameter("usr");
        }

        try {
            int counter=0;

            filename=passwordPath+"pwd";
            if(new File(filename).exists()) {
                boolean writeTofile=false;
                counter=0;

                // Same retry rule as doGet: only an empty file is read again, and then nothing has
                // been added to output yet.
                while(!writeTofile&&(counter<10)) {
                    BufferedReader brPwd = new BufferedReader(new FileReader(filename));
                    while ((line = brPwd.readLine()) != null) {
                        split = line.split(";",-1);
                        // Every line whose first field equals usr is replaced, so duplicate
                        // usernames are all changed together.
                        if(split[0].equals(usr)){
                            String username=usr;
                            if(request.getParameter("nusername")!=null) {
                                // line breaks and separators would corrupt the password file
                                username=request.getParameter("nusername").replaceAll("[\r\n;]","");
                            }

                            // The old password is kept when npwd was not submitted; an empty
                            // submitted npwd stores an empty password.
                            String pwd=split[1];
                            if(request.getParameter("npwd")!=null) {
                                pwd=request.getParameter("npwd").replaceAll("[\r\n;]","");
                            }

                            // An absent checkbox stores "disabled" and a checked one stores "",
                            // which matches how writeToHtml reads the field.
                            String state="disabled";
                            if(request.getParameter("enabled") != null) {
                                state="";
                            }
                            // The right field is copied unchanged, so this form cannot change an
                            // account's level.
                            output=output+username+";"+pwd+";"+split[2]+";"+state+"\n";
                        } else if(split.length>2) {
                            output=output+line+"\n";
                        }
                        writeTofile=true;
                    }
                    brPwd.close();

                    if(!writeTofile){
                        Thread.sleep(5);
                        counter++;
                    }
                }

                if(!writeTofile) {
                    System.out.println("security: fail to read pwd");
                }
            }

            // remove hidden and read only attribute
            if(platform==WIN_PLATFORM) {
                // Clears the hidden and read-only flags so the file can be overwritten; waitFor
                // makes the command finish before the file is opened.
                Runtime.getRuntime().exec("attrib -H -R "+passwordPath+"pwd").waitFor();
            }

            File f = new File(passwordPath+"pwd");
            // Replaces the whole file with output; when no file existed, output is empty and an
            // empty file is created.
            stream = new PrintStream(new BufferedOutputStream(new FileOutputStream(f))); //overwrite
            stream.print(output);
            stream.close();

            // set hidden attribute
            if(platform==WIN_PLATFORM) {
                // Only the hidden flag is set again after writing.
                Runtime.getRuntime().exec("attrib +H "+passwordPath+"pwd").waitFor();
            }
        }catch (Exception e) {
            throw new ServletException(e);
        }
        // The form posts to security without a change parameter, so doGet renders the list view
        // with the new values.
        doGet(request, response);
    }

    /**
     * Uses the same test-file rule as retrieveSet, with Windows as the default when neither test
     * file exists, and sets only passwordPath.
     */
    private static void checkPlatform() throws Exception{
        File file=null;
        file = new File(WIN_TESTFILE);
        if (file.exists()){
            platform=WIN_PLATFORM;
        }else if(new File(LINUX_TESTFILE).exists()){
            platform=LINUX_PLATFORM;
        } else {
            //default win
            platform=WIN_PLATFORM;
        }

        //change platform setup accordingly
        if(platform==WIN_PLATFORM) {
            passwordPath="Sys\\Config\\";
        } else {
            passwordPath="Sys/Config/.";
        }
    }
}
