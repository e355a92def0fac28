#!/usr/bin/env bash
# Starts one web app in Jetty: scripts/run.sh las|webadmin|editor
# (MariaDB first, then the app built in one reactor with the modules it stands on).
set -euo pipefail
cd "$(dirname "$0")/.."
app=${1:?usage: scripts/run.sh las|webadmin|editor}
shift
bash scripts/db.sh
exec mvn -B -pl "$app" -am -DskipTests "$@" package jetty:run
