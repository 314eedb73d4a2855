#!/usr/bin/env bash
# Starts the stand-in server (stubs/server/StubServer.java: web API, sign-in, Places, map tiles)
# in the background on 127.0.0.1:$BIRDATA_STUB_PORT (default 8765), waits until it answers and
# writes its pid to target/stub-server.pid. It serves the downloadable files from
# $BIRDATA_STUB_DATA (default stubs/server/data). Its log goes to target/stub-server.log.
# Stop it with: kill "$(cat target/stub-server.pid)"
set -euo pipefail
cd "$(dirname "$0")/.."

PORT="${BIRDATA_STUB_PORT:-8765}"
mkdir -p target

if [ -f target/stub-server.pid ] && kill -0 "$(cat target/stub-server.pid)" 2>/dev/null; then
    echo "Stub server already running (pid $(cat target/stub-server.pid))"
    exit 0
fi

BIRDATA_STUB_DATA="${BIRDATA_STUB_DATA:-stubs/server/data}" nohup java stubs/server/StubServer.java "$PORT" > target/stub-server.log 2>&1 &
echo $! > target/stub-server.pid

answers() {
    if command -v curl > /dev/null; then
        curl -fsS -o /dev/null "http://127.0.0.1:$PORT/api/messages?platform=android&version=0"
    else
        (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2> /dev/null
    fi
}

for _ in $(seq 1 120); do
    if answers 2> /dev/null; then
        echo "Stub server on http://127.0.0.1:$PORT (pid $(cat target/stub-server.pid))"
        exit 0
    fi
    if ! kill -0 "$(cat target/stub-server.pid)" 2> /dev/null; then
        echo "Stub server failed to start:" >&2
        cat target/stub-server.log >&2
        rm -f target/stub-server.pid
        exit 1
    fi
    sleep 0.5
done
echo "Stub server did not answer on port $PORT within 60 s" >&2
exit 1
