#!/usr/bin/env bash
# Starts the backend stand-in (server.js) on 127.0.0.1:$PORT (default 3000), runs the given command
# from the caller's directory, then stops the server. The server's log goes to $SERVER_LOG.
set -u
here=$(cd "$(dirname "$0")" && pwd)
export PORT=${PORT:-3000}
log=${SERVER_LOG:-${TMPDIR:-/tmp}/roulette-server.log}
[ -d "$here/node_modules" ] || (cd "$here" && npm ci --silent) || exit 1
node "$here/server.js" > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.2
done
"$@"
