#!/usr/bin/env bash
# Stops the backend stand-ins that stubs/up.sh started, by the process ids it wrote.
cd "$(dirname "$0")"
for name in server mongo; do
  pidfile=server/run/$name.pid
  [ -f "$pidfile" ] || continue
  pid=$(cat "$pidfile")
  kill "$pid" 2>/dev/null
  for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  kill -9 "$pid" 2>/dev/null
  rm -f "$pidfile"
done
exit 0
