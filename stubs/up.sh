#!/usr/bin/env bash
# Starts the backend stand-ins in the background: MongoDB (stubs/mongo) and the node program
# standing in for Parse, the media host and Google's image search (stubs/server).
# Installs and makes what is missing first; does nothing for a stand-in already running.
# Logs, pid files, certificate, trust store and hosts file go to stubs/server/run/.
set -euo pipefail
cd "$(dirname "$0")"
RUN=server/run
mkdir -p "$RUN"

running() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }

if [ ! -d server/node_modules ]; then
  (cd server && npm ci --no-audit --no-fund)
fi
if [ ! -d mongo/target/dependency ]; then
  mvn -q -B -Dstyle.color=never -f mongo/pom.xml dependency:copy-dependencies
fi

# TLS for the image search host, a Java trust store holding it, and a hosts file for the JVM
# (-Djdk.net.hosts.file) that sends the app's server names to this machine.
if [ ! -f "$RUN/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=ajax.googleapis.com \
    -addext subjectAltName=DNS:ajax.googleapis.com \
    -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
  rm -f "$RUN/truststore.jks.tmp"
  keytool -importcert -noprompt -alias ajax.googleapis.com -file "$RUN/cert.pem" \
    -keystore "$RUN/truststore.jks.tmp" -storetype JKS -storepass changeit >/dev/null 2>&1
  mv "$RUN/truststore.jks.tmp" "$RUN/truststore.jks"
fi
echo "127.0.0.1 localhost ajax.googleapis.com media.gifoji.com" > "$RUN/hosts"

if ! running mongo; then
  setsid java -cp 'mongo/target/dependency/*' mongo/MongoStandIn.java \
    > "$RUN/mongo.log" 2>&1 < /dev/null &
  echo $! > "$RUN/mongo.pid"
fi
for _ in $(seq 120); do
  (echo > /dev/tcp/127.0.0.1/27017) 2>/dev/null && break
  running mongo || { cat "$RUN/mongo.log"; exit 1; }
  sleep 0.5
done

if ! running server; then
  # From run/, so that parse-server's own log folder (./logs) lands there.
  (cd "$RUN" && exec setsid node ../server.js > server.log 2>&1 < /dev/null) &
  echo $! > "$RUN/server.pid"
fi
# Ready once Parse answers a client query for the last row the seed writes.
for _ in $(seq 240); do
  reply=$(curl -sf -H 'X-Parse-Application-Id: gifoji-app-id' -H 'X-Parse-Client-Key: gifoji-client-key' \
    'http://127.0.0.1:1337/parse/classes/app_version?limit=1' || true)
  if [[ $reply == *objectId* ]]; then
    echo "stand-ins up: Parse http://localhost:1337/parse, media /media, search https://ajax.googleapis.com"
    exit 0
  fi
  running server || { cat "$RUN/server.log"; exit 1; }
  sleep 0.5
done
echo "stand-ins did not come up; see $RUN/*.log" >&2
exit 1
