#!/usr/bin/env bash
# Runs a command with the stand-ins in stubs/ up, takes them down afterwards and returns the
# command's status. Usage: bash stubs/with-standins.sh <command...>
cd "$(dirname "$0")/.." || exit 2
bash stubs/up.sh || { bash stubs/down.sh; exit 1; }
"$@"
status=$?
bash stubs/down.sh
exit $status
