#!/usr/bin/env bash
# The app's start, with Robolectric as the host: starts the server replacement (stubs/) on
# 127.0.0.1:8010, creates MainActivity from the launcher intent and prints what the first screen
# shows; on x86 (where Robolectric's native graphics run) it also saves target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
extra=""
case "$(uname -m)" in x86_64|amd64) extra="-Drobolectric.graphicsMode=NATIVE" ;; esac
mvn -B test -Dtest=StartBeispiel -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.extra="$extra"
