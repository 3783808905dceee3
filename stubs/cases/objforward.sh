#!/bin/bash
# Stand-in for the script that sends an object to a remote device, which can't be had here.
# The device <host> is the folder $HOME/devices/<host>: when it is missing the device is
# unreachable (exit 1); else the object is recorded as <host>/<study>/<file> there, and exit 72
# tells that the device held that object already (an edited object).
while getopts s:o:H:r:u: opt; do
    case $opt in
        s) study=$OPTARG ;;
        o) file=$OPTARG ;;
        H) host=$OPTARG ;;
    esac
done
dev="$HOME/devices/$host"
[ -d "$dev" ] || exit 1
[ -e "$dev/$study/$file" ] && exit 72
mkdir -p "$dev/$study" && touch "$dev/$study/$file"
