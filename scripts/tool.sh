#!/usr/bin/env bash
# Runs one command-line program of the suite in the current directory (where it looks for its
# settings file first, see README):
#   scripts/tool.sh MediaGroupExport|UserShareExport|InsightVersion|EventManager [args]
set -euo pipefail
here=$PWD
cd "$(dirname "$0")/.."
case "${1:-}" in
  MediaGroupExport) module=las; main=com.talrabex.MediaGroupExport.MediaGroupExport ;;
  UserShareExport) module=las; main=com.talrabex.UserShareExport.UserShareExport ;;
  InsightVersion) module=core; main=com.talrabex.insight.server.InsightVersion ;;
  EventManager) module=webadmin; main=com.talrabex.webadmin.EventManager ;;
  *) echo "usage: scripts/tool.sh MediaGroupExport|UserShareExport|InsightVersion|EventManager [args]" >&2; exit 2 ;;
esac
shift
[ "$module" = core ] || bash scripts/db.sh >/dev/null
mvn -B -q -Dstyle.color=never -pl "$module" -am -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
cp="$PWD/$module/target/classes:$(cat "$module/target/cp.txt")"
cd "$here"
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$cp" "$main" "$@"
