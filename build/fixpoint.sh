#!/usr/bin/env bash
# Run from the project root to grow the build: compile; add every file of src/main/java that has an error to
# build/excluded.txt; repeat until the build compiles. Args: [max iterations]. Log of the last run: target/fp.log
export MAVEN_OPTS="${MAVEN_OPTS:--Xss256m -Xmx3500m}"
W=$(pwd)
for i in $(seq 1 ${1:-30}); do
  mkdir -p target
  mvn -o -q -B compile > "$W/target/fp.log.tmp" 2>&1 && { mv "$W/target/fp.log.tmp" target/fp.log; echo "iteration $i: compiles ($(wc -l < target/included-sources.txt) files in)"; exit 0; }
  mv "$W/target/fp.log.tmp" target/fp.log
  grep -oE "$W/target/main-src/[^:]+\.(kt|java)" target/fp.log | sed -E "s#$W/target/main-src/##" | sort -u > target/fp.bad
  n=$(wc -l < target/fp.bad)
  echo "iteration $i: $n files with errors"
  [ "$n" -eq 0 ] && { echo "no file errors; see target/fp.log"; tail -30 target/fp.log; exit 1; }
  for f in $(cat target/fp.bad); do [ -f "src/main/java/$f" ] && echo "$f"; done >> build/excluded.txt
  sort -u build/excluded.txt -o build/excluded.txt
done
