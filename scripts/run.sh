#!/usr/bin/env bash
# Starts one web app in Jetty: scripts/run.sh las|webadmin|editor
# (MariaDB first, then a build of the modules it stands on).
set -euo pipefail
cd "$(dirname "$0")/.."
app=${1:?usage: scripts/run.sh las|webadmin|editor}
bash scripts/db.sh
mvn -B -q install -DskipTests -pl "$app" -am
cd "$app" && exec mvn -B jetty:run
