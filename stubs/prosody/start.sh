#!/bin/bash
# Starts the stand-in XMPP server (Debian prosody) for chat.example on port 5222 unless something
# already listens there, and waits until the port accepts connections.
DIR=$(cd "$(dirname "$0")" && pwd)
CFG="$DIR/prosody.cfg.lua"
RUN=/tmp/zuoer-prosody

listening() {
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null
}

if listening; then
	exit 0
fi
# a new prosody pairs with a new app server stand-in, whose users live in memory: start with no accounts
rm -rf "$RUN/data"
mkdir -p "$RUN/data" "$RUN/certs"
chown -R prosody:prosody "$RUN"
runuser -u prosody -- prosody --config "$CFG" -F >>"$RUN/stdout.log" 2>&1 &
i=0
while ! listening; do
	i=$((i+1))
	if [ $i -gt 100 ]; then
		echo "prosody did not start, see $RUN" >&2
		exit 1
	fi
	sleep 0.1
done
