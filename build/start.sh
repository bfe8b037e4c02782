#!/usr/bin/env bash
# Starts the app in its host here, Robolectric (src/test/java/tv/dratenix/loilonote/host/AppHost.kt):
# the application of the manifest, the server URL in the app's server setting, the launcher activity
# set up and resumed. Prints what its first screen shows and writes a screenshot of it.
# Usage: build/start.sh <server URL> [PNG path, default target/first-screen.png]
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 <server URL> [PNG path]" >&2; exit 2; }
png=$(realpath -m "${2:-$(dirname "$0")/../target/first-screen.png}")
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dapp.url="$1" -Dapp.png="$png"
