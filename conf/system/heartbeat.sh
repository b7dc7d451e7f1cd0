# timer script: notes the time of each run
echo "heartbeat $(date '+%Y-%m-%d %H:%M:%S')"
