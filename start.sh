#!/usr/bin/env bash
# Starts the app under Robolectric, as README "Start" says:
#   bash start.sh                                   the launcher, MainActivity
#   bash start.sh ACTIVITY [key=value ...]          a declared activity from an intent with these extras
#   bash start.sh --registered [NUMBER]             the launcher, then NUMBER registered, provisioned
#                                                   and sent a text by another user (stand-in in-process)
# Builds if needed, starts the stand-in server (stubs/) in the background, prints what the screen shows, stops the server.
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q test-compile 2>&1 | sed "s/\x1b\[0m//g"

if [ "${1:-}" = "--registered" ]; then
  # The stand-in runs inside the app's process (AppStart), where the other user's text is queued
  mvn -B -q surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.registered="${2:-2025550123}" 2>&1 | sed "s/\x1b\[0m//g"
  exit
fi

java -cp target/classes com.peltadex.android.horizoncall.stubserver.StubServer > target/stubserver.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null || true' EXIT
for i in $(seq 1 50); do
  grep -q Listening target/stubserver.log && break
  kill -0 $server 2>/dev/null || { cat target/stubserver.log; exit 1; }
  sleep 0.2
done

activity="${1:-}"
extras=""
if [ $# -gt 1 ]; then extras="$(printf '%s\n' "${@:2}")"; fi
mvn -B -q surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.activity="$activity" -Dstart.extras="$extras" 2>&1 | sed "s/\x1b\[0m//g"
