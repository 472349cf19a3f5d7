#!/usr/bin/env bash
# The start: runs the XMPP server, then launches the real ZuoErLoading in Robolectric against the app server stand-in,
# follows the app from screen to screen and writes a PNG of each to target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/prosody/start.sh
mvn -B -q test -Dtest=StartTour -Dsurefire.failIfNoSpecifiedTests=false
ls target/screens
