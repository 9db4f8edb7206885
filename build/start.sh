#!/usr/bin/env bash
# The app's start (README): the BI server stand-in on port 8080 and the start screen under
# Robolectric (src/test/java/de/obvitix/AppStart.java). Robolectric draws real pixels only with its
# native runtime, which it ships for x86_64 Linux; elsewhere the screenshot shows the views'
# backgrounds only, and the printed texts are the screen's content.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
