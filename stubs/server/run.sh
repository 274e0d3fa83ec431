#!/usr/bin/env bash
# Replacement for the app's API server, which can't be had here: compiles and starts it (default --port 8099 --data stubs/server/data).
set -euo pipefail
cd "$(dirname "$0")/../.."
J=~/.m2/repository/com/fasterxml/jackson/core
CP="$J/jackson-databind/2.17.2/jackson-databind-2.17.2.jar:$J/jackson-core/2.17.2/jackson-core-2.17.2.jar:$J/jackson-annotations/2.17.2/jackson-annotations-2.17.2.jar"
mkdir -p target/server
javac -nowarn -cp "$CP" -d target/server stubs/server/src/apiserver/*.java
exec java -cp "target/server:$CP" apiserver.ApiServer --port 8099 --data stubs/server/data "$@"
