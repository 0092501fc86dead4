#!/bin/sh
# Stand-in for the NG agent's ctpid.sh: prints the stand-in agent's pid while it runs, else nothing.
pidfile=/var/run/Renrivio/AvConnect.pid
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
  cat "$pidfile"
fi
exit 0
