#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when it is absent, starts its cluster, and creates the
# role and database of the default settings (user fi, password fi, database fi) when they are
# missing. Safe to run twice.
set -euo pipefail
if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
# A socket lock left by a server that no longer runs (the machine was restored from a snapshot) stops
# the start when its PID now belongs to another process: drop it when that process isn't postgres.
pg_lsclusters -h | while read -r version cluster port status rest; do
  [ "$status" = online ] && continue
  lock=/var/run/postgresql/.s.PGSQL.$port.lock
  [ -f "$lock" ] && [ "$(ps -o comm= -p "$(head -n 1 "$lock")")" != postgres ] && rm -f "$lock"
  pg_ctlcluster "$version" "$cluster" start
done
cd /tmp
psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(psql_admin "select 1 from pg_roles where rolname = 'fi'")" = 1 ] ||
  psql_admin "create role fi login password 'fi'"
[ "$(psql_admin "select 1 from pg_database where datname = 'fi'")" = 1 ] ||
  psql_admin "create database fi owner fi"
