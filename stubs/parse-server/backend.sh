#!/bin/bash
# Starts/stops the app's backend stand-in: PostgreSQL (fresh database each start) and parse-server (server.js).
# Usage: backend.sh start|stop
set -e
cd "$(dirname "$0")"
PID_FILE=server.pid
export PARSE_DB=${PARSE_DB:-rocketskates}
pgsql() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -c "$1"; }

# Parse.com answered queries on fields that no object had yet; PostgreSQL needs the column, and the app's
# Facebook sign-in queries users by fbId before any user may have one.
user_fields() {
  curl -sf -X PUT -H 'X-Parse-Application-Id: rocketskates' -H 'X-Parse-Master-Key: rocketskates-master' \
    -H 'Content-Type: application/json' -d '{"fields":{"fbId":{"type":"String"}}}' \
    http://127.0.0.1:${PARSE_PORT:-1337}/parse/schemas/_User > /dev/null
}

case "$1" in
start)
  VER=$(pg_lsclusters -h | awk '$2 == "main" { print $1; exit }')
  pg_ctlcluster "$VER" main start || [ $? -eq 2 ]
  until pg_isready -q -h 127.0.0.1; do sleep 0.5; done
  pgsql "DROP DATABASE IF EXISTS $PARSE_DB WITH (FORCE)"
  pgsql "DO \$\$ BEGIN CREATE ROLE rocketskates LOGIN PASSWORD 'rocketskates'; EXCEPTION WHEN duplicate_object THEN NULL; END \$\$"
  pgsql "CREATE DATABASE $PARSE_DB OWNER rocketskates"
  [ -d node_modules ] || npm ci --no-audit --no-fund
  rm -rf files mails.jsonl
  nohup node server.js > server.log 2>&1 &
  echo $! > $PID_FILE
  for i in $(seq 60); do
    curl -sf http://127.0.0.1:${PARSE_PORT:-1337}/parse/health > /dev/null && { user_fields; exit 0; }
    kill -0 "$(cat $PID_FILE)" 2>/dev/null || break
    sleep 0.5
  done
  echo "parse-server did not start; see $PWD/server.log" >&2; exit 1 ;;
stop)
  PID=$(cat $PID_FILE 2>/dev/null) || exit 0
  kill "$PID" 2>/dev/null || true
  while kill -0 "$PID" 2>/dev/null; do sleep 0.2; done
  rm -f $PID_FILE ;;
*)
  echo "usage: $0 start|stop" >&2; exit 1 ;;
esac
