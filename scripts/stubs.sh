#!/usr/bin/env bash
# Starts the stand-in server (stubs/, see README) on 127.0.0.1:${STUBS_PORT:-8090}; arguments (-Dname=value) go to its JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -pl stubs -am -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java --add-opens java.base/java.lang=ALL-UNNAMED -Dstubs.port="${STUBS_PORT:-8090}" -Dstubs.data="${STUBS_DATA:-stubs/data}" "$@" \
  -cp "stubs/target/classes:$(cat stubs/target/cp.txt)" com.talrabex.stubs.StandInServer
