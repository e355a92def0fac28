#!/usr/bin/env bash
# Starts one web app in Jetty: scripts/run.sh las|webadmin|editor
# (MariaDB first, then the app built in one reactor with the modules it stands on).
set -euo pipefail
cd "$(dirname "$0")/.."
app=${1:?usage: scripts/run.sh las|webadmin|editor}
shift
bash scripts/db.sh
# the editor's tests use the webadmin war, so it is in the editor's reactor: built, not started
skip=true; [ "$app" = webadmin ] && skip=false
exec mvn -B -pl "$app" -am -DskipTests -Dwebadmin.jetty.skip=$skip "$@" package jetty:run
