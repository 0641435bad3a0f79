#!/usr/bin/env bash
# Starts the attendance server stand-in (stubs/host/server) on its own, then the app under Robolectric
# pointed at it: LoginActivity is printed, USER logs in with PASSWORD, and the screen that opens is printed.
# Usage: bash start.sh [USER PASSWORD]   (users are in stubs/host/server/users.txt)
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8089}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/test-classes:$(cat target/classpath.txt)" server.AttendanceServer "$port" &
trap 'kill $!' EXIT
mvn -B -q surefire:test -Dtest=StartApp -Dattendance.server="http://127.0.0.1:$port" -Duser="${1:-asha}" -Dpassword="${2:-asha@123}"
