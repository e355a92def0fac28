#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if it is missing, starts it on this machine (127.0.0.1:3306)
# and creates the databases and the user that the apps' settings name. Then it loads each module's
# schema: <module>/src/main/resources/schema/<database>.sql goes into <database>.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi
if ! mariadb-admin --protocol=tcp -h127.0.0.1 ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  nohup mariadbd --user=mysql --datadir=/var/lib/mysql --bind-address=127.0.0.1 --port=3306 \
    --character-set-server=utf8mb4 --lower-case-table-names=1 >/tmp/mariadb.log 2>&1 &
  for i in $(seq 60); do mariadb-admin --protocol=tcp -h127.0.0.1 ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS las;
CREATE DATABASE IF NOT EXISTS media;
CREATE DATABASE IF NOT EXISTS editor;
CREATE DATABASE IF NOT EXISTS legacy;
CREATE USER IF NOT EXISTS 'insight'@'localhost' IDENTIFIED BY 'insight';
CREATE USER IF NOT EXISTS 'insight'@'127.0.0.1' IDENTIFIED BY 'insight';
GRANT ALL PRIVILEGES ON las.* TO 'insight'@'localhost', 'insight'@'127.0.0.1';
GRANT ALL PRIVILEGES ON media.* TO 'insight'@'localhost', 'insight'@'127.0.0.1';
GRANT ALL PRIVILEGES ON editor.* TO 'insight'@'localhost', 'insight'@'127.0.0.1';
GRANT ALL PRIVILEGES ON legacy.* TO 'insight'@'localhost', 'insight'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
for f in */src/main/resources/schema/*.sql; do
  [ -e "$f" ] || continue
  mariadb -uroot "$(basename "$f" .sql)" < "$f"
done
echo "MariaDB is up on 127.0.0.1:3306 (databases las, media, editor, legacy; user insight)"
