#!/usr/bin/env bash
# Bring up PostgreSQL (+PostGIS) and parse-server on 127.0.0.1 for the tests and the start.
# Runs as root, non-interactive, on a clean Debian 12 machine. Idempotent.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
STATE=${PARSE_STATE_DIR:-/tmp/parse-ci}          # pgdata, logs, pids
PGPORT=${PGPORT:-54329}
export DEBIAN_FRONTEND=noninteractive
T0=$(date +%s%N); lap() { printf "[%6d ms] %s\n" $(( ($(date +%s%N) - T0) / 1000000 )) "$*"; }

# 1. PostgreSQL 15 + PostGIS from Debian
if ! dpkg -s postgresql-15 postgresql-15-postgis-3 >/dev/null 2>&1; then
  apt-get update -q >/dev/null
  apt-get install -y -q postgresql-15 postgresql-15-postgis-3 >/dev/null
fi
lap "packages ready"
PGBIN=/usr/lib/postgresql/15/bin
mkdir -p "$STATE"; chmod 755 "$STATE"
if [ ! -s "$STATE/pgdata/PG_VERSION" ]; then
  install -d -o postgres -g postgres -m 700 "$STATE/pgdata"
  runuser -u postgres -- "$PGBIN/initdb" -D "$STATE/pgdata" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >/dev/null
fi
[ -f "$STATE/postgres.log" ] || install -o postgres -g postgres -m 644 /dev/null "$STATE/postgres.log"
if ! runuser -u postgres -- "$PGBIN/pg_ctl" -D "$STATE/pgdata" status >/dev/null 2>&1; then
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$STATE/pgdata" -l "$STATE/postgres.log" -w -t 60 \
    -o "-p $PGPORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=$STATE/pgdata -c fsync=off" start >/dev/null
fi
PSQL=(psql -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qAt)
"${PSQL[@]}" -c "DO \$\$BEGIN IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname='parse') THEN CREATE ROLE parse LOGIN PASSWORD 'parse'; END IF; END\$\$;"
[ "$("${PSQL[@]}" -c "SELECT 1 FROM pg_database WHERE datname='parse'")" = 1 ] || "${PSQL[@]}" -c "CREATE DATABASE parse OWNER parse"
"${PSQL[@]}" -d parse -c "CREATE EXTENSION IF NOT EXISTS postgis"   # only needed for geo-distance queries
lap "postgres up on 127.0.0.1:$PGPORT"

# 2. parse-server (package.json pins parse-server 9.10.0 and overrides router to 2.2.0)
cd "$HERE"
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund --loglevel=error
lap "node_modules ready"

# 3. start parse-server, wait for /health
if ! { [ -f "$STATE/parse-server.pid" ] && kill -0 "$(cat "$STATE/parse-server.pid")" 2>/dev/null; }; then
  NODE_PATH="$HERE" nohup node node_modules/parse-server/bin/parse-server config.json > "$STATE/parse-server.log" 2>&1 &
  echo $! > "$STATE/parse-server.pid"
fi
for _ in $(seq 1 120); do
  curl -fsS http://127.0.0.1:1337/parse/health >/dev/null 2>&1 && { lap "parse-server up (pid $(cat "$STATE/parse-server.pid"))"; exit 0; }
  kill -0 "$(cat "$STATE/parse-server.pid")" 2>/dev/null || break
  sleep 0.5
done
echo "parse-server failed to start:"; tail -40 "$STATE/parse-server.log"; exit 1
