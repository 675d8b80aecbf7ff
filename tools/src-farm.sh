#!/bin/sh
# Copies src/main/java and stubs/main into one source folder for kotlinc and javac, leaving out
# the first-commit files that the pom's pending.sources still lists (paths under src/main/java).
# Usage: src-farm.sh BASEDIR OUT "PENDING..."
set -eu
BASEDIR=$1
OUT=$2
PENDING=${3:-}
LIST=$(mktemp)
printf '%s\n' $PENDING > "$LIST"
mkdir -p "$OUT"
for root in "$BASEDIR/src/main/java" "$BASEDIR/stubs/main"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.kt' -o -name '*.java' \)) | sed 's|^\./||' | while read -r f; do
    if grep -qxF "$f" "$LIST"; then continue; fi
    mkdir -p "$OUT/$(dirname "$f")"
    # keep the timestamp, so that an unchanged file stays unchanged for the compilers
    [ "$root/$f" -nt "$OUT/$f" ] || [ ! -f "$OUT/$f" ] || continue
    cp -p "$root/$f" "$OUT/$f"
  done
done
# drop what is no longer a source (a file taken back onto the list, or removed)
(cd "$OUT" && find . -type f) | sed 's|^\./||' | while read -r f; do
  if grep -qxF "$f" "$LIST" || { [ ! -f "$BASEDIR/src/main/java/$f" ] && [ ! -f "$BASEDIR/stubs/main/$f" ]; }; then
    rm -f "$OUT/$f"
  fi
done
rm -f "$LIST"
