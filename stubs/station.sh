#!/bin/bash
# The station on this machine: starts Debian's icecast2 (installing it when missing) with
# stubs/icecast.xml on 127.0.0.1:8000, feeds its mount /radio with a source, and sets the
# now-playing title to the first argument. Run it again with another title to change the title.
#   stubs/station.sh "Some Artist - Some Song"
set -e
here=$(cd "$(dirname "$0")" && pwd)
server=http://127.0.0.1:8000
if ! command -v icecast2 > /dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y icecast2 curl
fi
mkdir -p /tmp/station
chown nobody:nogroup /tmp/station
if ! curl -s -o /dev/null "$server/"; then
    icecast2 -b -c "$here/icecast.xml" > /dev/null 2>&1
    until curl -s -o /dev/null "$server/"; do sleep 0.2; done
fi
on_air() { curl -s "$server/radio.vclt" | grep -q STREAMURL; }
if ! on_air; then
    # The source: silence as MP3 bytes, sent at a listener's pace for hours.
    truncate -s 1G /tmp/station/feed.mp3
    nohup curl -s -X PUT -H "Content-Type: audio/mpeg" -H "Expect:" --limit-rate 16k \
        -T /tmp/station/feed.mp3 "http://source:station-source@127.0.0.1:8000/radio" > /dev/null 2>&1 &
    until on_air; do sleep 0.2; done
fi
title=${1:-Unknown}
curl -sf -o /dev/null -G -u admin:station-admin "$server/admin/metadata" \
    --data mount=/radio --data mode=updinfo --data-urlencode "song=$title"
# icecast2 takes the title with the source's next block of data.
until curl -s "$server/radio.vclt" | grep -qxF "TITLE=$title"; do sleep 0.2; done
echo "station: $server/radio plays \"$title\""
