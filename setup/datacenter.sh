#!/bin/bash
# The DataCenter on this machine.
#   setup/datacenter.sh setup [APP]   lays out the application folder APP (default target/app):
#                                     datacenter.cfg, praclist.cfg, installed.xml and scripts/updates/sharedtemplate.db,
#                                     the database template made from the repository's schema SQL.
#   setup/datacenter.sh start [APP]   starts the DataCenter (OSGi framework + Declarative Services) in APP.
# Needs PostgreSQL on 127.0.0.1:5432 with the role sa, and the classes built (target/classes, or
# GALDAFEN_CLASSES); the libraries come from GALDAFEN_CP or else from maven.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
ACTION=${1:-setup}
APP=$(mkdir -p "${2:-$ROOT/target/app}" && cd "${2:-$ROOT/target/app}" && pwd)
export PGHOST=${PGHOST:-127.0.0.1} PGPORT=${PGPORT:-5432} PGUSER=${PGUSER:-sa}

case "$ACTION" in
setup)
    for f in datacenter.cfg praclist.cfg installed.xml; do
        [ -f "$APP/$f" ] || cp "$ROOT/src/main/resources/config/$f" "$APP/$f"
    done
    # The template every new database (shared "galdafen" and each practice) is restored from.
    mkdir -p "$APP/scripts/updates"
    TMP=galdafen_template_build
    dropdb --if-exists "$TMP"
    createdb -E UTF8 -T template0 "$TMP"
    for sql in src/main/resources/za/co/galdafen/datamanager/sql/schema.sql \
               src/main/resources/za/co/galdafen/services/sql/schema.sql \
               src/main/resources/za/co/galdafen/datacenter/sql/schema.sql \
               src/main/resources/za/co/galdafen/datacenter/sql/reminders.sql \
               src/main/resources/za/co/pelvito/sql/reaktor.sql \
               src/main/resources/za/co/galdafen/data/sql/practice.sql \
               src/main/resources/za/co/galdafen/data/sql/money.sql \
               src/main/resources/za/co/galdafen/data/sql/supply.sql \
               src/main/resources/za/co/galdafen/data/sql/seed.sql; do
        psql -q -v ON_ERROR_STOP=1 -d "$TMP" -f "$ROOT/$sql" >/dev/null
    done
    pg_dump -F t -O -x -d "$TMP" -f "$APP/scripts/updates/sharedtemplate.db"
    dropdb "$TMP"
    echo "DataCenter application folder: $APP"
    ;;
start)
    CLASSES=${GALDAFEN_CLASSES:-$ROOT/target/classes}
    CP=${GALDAFEN_CP:-$(mvn -q -f "$ROOT/pom.xml" dependency:build-classpath -Dmdep.outputFile=/dev/stdout)}
    # The framework's own OSGi classes must come before the older OSGi API jars on the class path.
    FELIX=$(echo "$CP" | tr ':' '\n' | grep 'org.apache.felix.framework' | head -1)
    # json-io (the messaging.sendsms reply) reads and writes JDK classes' fields: on Java 9 and later
    # their packages must be opened to it.
    OPENS=
    java -version 2>&1 | grep -q 'version "1\.' || OPENS="--add-opens java.base/java.lang=ALL-UNNAMED
        --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED"
    cd "$APP"
    exec java $OPENS -Dgaldafen.home="$APP" -cp "$FELIX:$CLASSES:$CP" za.co.galdafen.datacenter.Launcher
    ;;
*)
    echo "usage: $0 setup|start [APP]" >&2
    exit 2
    ;;
esac
