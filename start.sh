#!/bin/sh
# Starts the app the way this machine can: the Gemini stand-in (stubs/) on 127.0.0.1, the real App and
# MainActivity under Robolectric; prints the first screen's texts and, where Robolectric's native
# graphics library loads (Linux x86_64), writes target/screen.png.
set -e
cd "$(dirname "$0")"
g=; [ "$(uname -s)-$(uname -m)" = Linux-x86_64 ] && g=-Drobolectric.graphicsMode=NATIVE
sh android.sh && mvn -q test -Dtest=StartApp -Dstart.graphics="$g"
