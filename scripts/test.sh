#!/usr/bin/env bash
# Builds every module and runs every test; starts MariaDB first (scripts/db.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/db.sh
mvn -B verify
