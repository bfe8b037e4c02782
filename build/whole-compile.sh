#!/usr/bin/env bash
# Compiles every package of src/main/java at once (Kotlin, then Java once Kotlin passes) and counts the
# errors by package, without failing: the full log is target/whole-compile.log.
cd "$(dirname "$0")/.." || exit 1
log=target/whole-compile.log
mkdir -p target
mvn -B -Pwhole compile "$@" > "$log" 2>&1
root=$PWD/src/main/java/
errors=$(grep -E '^\[ERROR\] (file://)?/' "$log" | sed -E "s#^\[ERROR\] (file://)?##; s#^$root##; s#^$PWD/##" | sort -u)
[ -z "$errors" ] || sed -E 's#/[^/]*\.(kt|java)[:[].*##' <<< "$errors" | sort | uniq -c | sort -rn
echo "errors: $(grep -c . <<< "$errors") (log: $log)"
grep -q 'BUILD SUCCESS' "$log" && echo "whole tree: BUILD SUCCESS"
exit 0
