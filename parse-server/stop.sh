#!/usr/bin/env bash
# Stop what start.sh started (by pid / pg_ctl), nothing else.
STATE=${PARSE_STATE_DIR:-/tmp/parse-ci}
if [ -f "$STATE/parse-server.pid" ]; then
  pid=$(cat "$STATE/parse-server.pid"); kill "$pid" 2>/dev/null
  for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
  kill -9 "$pid" 2>/dev/null; rm -f "$STATE/parse-server.pid"
fi
[ -s "$STATE/pgdata/PG_VERSION" ] && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$STATE/pgdata" -m fast -w stop >/dev/null 2>&1
true
