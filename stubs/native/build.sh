#!/usr/bin/env bash
# Builds the stand-in for the app's native ffmpeg library libiemoji.so (which the project doesn't have) and packs it into a .7z.
# Usage: build.sh OUTDIR ARCHIVE  -> OUTDIR/libiemoji.so, and ARCHIVE (.7z) holding libiemoji.so at its root.
set -euo pipefail

if [ $# -ne 2 ]; then
    echo "usage: $0 OUTDIR ARCHIVE" >&2
    exit 2
fi
src_dir=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1" "$(dirname "$2")"
out_dir=$(cd "$1" && pwd)
archive=$(cd "$(dirname "$2")" && pwd)/$(basename "$2")

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi

gcc -shared -fPIC -O2 -Wall \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out_dir/libiemoji.so" "$src_dir/libiemoji.c" -lm

# No branch filters (-mf=off): the app-side extractor reads plain LZMA2 entries.
rm -f "$archive"
(cd "$out_dir" && 7z a -t7z -m0=lzma2 -mf=off -bd -bso0 -bsp0 "$archive" libiemoji.so)
