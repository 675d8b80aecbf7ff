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
# a class written twice (once in src/main/java, once in stubs/main) is an error, not an overwrite
if [ -d "$BASEDIR/stubs/main" ] && [ -d "$BASEDIR/src/main/java" ]; then
  DUP=$( { (cd "$BASEDIR/src/main/java" && find . -type f); (cd "$BASEDIR/stubs/main" && find . -type f); } | sort | uniq -d)
  if [ -n "$DUP" ]; then echo "src-farm: in both src/main/java and stubs/main: $DUP" >&2; exit 1; fi
fi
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
