#!/usr/bin/env bash
# Lays the sources that the build compiles into target/main-src: every file under src/main/java that
# build/excluded.txt does not name (those don't compile yet), plus the stand-ins under stubs/libs.
set -euo pipefail
T=target/main-src
rm -rf "$T" target/classes; mkdir -p "$T"  # target/classes: no class of an excluded file may stay behind
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) > target/all-sources.txt
{ grep -v '^#' build/excluded.txt || true; } | sed -e 's/[[:space:]]*#.*//' -e '/^$/d' | sort > target/excluded-sorted.txt
comm -23 target/all-sources.txt target/excluded-sorted.txt > target/included-sources.txt
tar -C src/main/java -cf - -T target/included-sources.txt | tar -C "$T" -xf -
if [ -d stubs/libs ]; then cp -r stubs/libs/. "$T"/; fi
echo "sources: $(wc -l < target/included-sources.txt) of $(wc -l < target/all-sources.txt) files in the build"
