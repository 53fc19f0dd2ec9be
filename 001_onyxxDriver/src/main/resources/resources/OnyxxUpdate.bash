#!/bin/bash
# Onyxx update script, written to /root/upgrade and run by the network's runOnyxxUpdates action.
# It records the run in the update log and ends.
echo "$(date -u '+%Y-%m-%d %H:%M:%S') Onyxx update run" >> /root/UpdateLog.txt
