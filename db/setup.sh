#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is absent, starts it when it is not running,
# then creates the database and user that src/main/resources/config.properties names and loads
# the schema. Run as root.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS payment;
	CREATE USER IF NOT EXISTS 'payment'@'localhost' IDENTIFIED BY 'payment';
	GRANT ALL ON payment.* TO 'payment'@'localhost';"
mariadb payment < schema.sql
