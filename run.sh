#!/bin/sh
# Starts the web front end: builds if needed, lays out the home in target/home (the web app at
# webapps/examples, then stubs/home over it without overwriting what is already there), starts
# the VC stand-in from stubs/ and Jetty on PORT (8080). Ctrl-C stops both.
cd "$(dirname "$0")" || exit 1
PORT=${PORT:-8080}
HOME_DIR=target/home
if [ ! -f target/examples.war ] || [ ! -f target/jetty-runner.jar ] || [ -n "$(find pom.xml src stubs -newer target/examples.war 2>/dev/null | head -1)" ]; then
	mvn -B -q package -DskipTests || exit 1
fi
mkdir -p $HOME_DIR/webapps/examples
cp -r target/examples/. $HOME_DIR/webapps/examples/
if [ -d stubs/home ]; then cp -rn stubs/home/. $HOME_DIR/; fi
cd $HOME_DIR || exit 1
PIDS=""
trap 'kill $PIDS 2>/dev/null; exit 0' INT TERM
if [ -f ../../stubs/VirtualCoordinator.java ]; then
	java ../../stubs/VirtualCoordinator.java &
	PIDS="$!"
fi
java -jar ../jetty-runner.jar --port "$PORT" --path /examples webapps/examples &
PIDS="$PIDS $!"
echo "Open http://localhost:$PORT/examples/ and log in (home: $(pwd))"
wait
