#!/usr/bin/env bash
# Prepares this machine for the server: installs MariaDB when missing and starts it, creates the
# nortazo database and user (Config's defaults) and the tables, and makes the server's keystore
# (Config's default location, alias and passwords). Running it again is harmless.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mysqld >/dev/null && ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mysqladmin ping --silent 2>/dev/null; then
    service mariadb start >/dev/null
fi

mysql -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS nortazo;
CREATE USER IF NOT EXISTS 'nortazo'@'localhost' IDENTIFIED BY 'nortazo';
GRANT ALL PRIVILEGES ON nortazo.* TO 'nortazo'@'localhost';
SQL
mysql -u root nortazo < src/main/sql/schema.sql

keystore=src/main/webapp/WEB-INF/peldskeystore.jks
if [ ! -f "$keystore" ]; then
    keytool -genkeypair -alias nortazo -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=localhost, O=NortaZo" -keystore "$keystore" -storetype JKS \
        -storepass nortazo -keypass nortazo
fi
