#!/bin/bash
# The client and the Administrator on this machine.
#   setup/client.sh setup [APP]   lays out the application folder APP (default target/app) from
#                                 setup/client: galdafen.cfg, alerts.cfg, practice1_settings.cfg,
#                                 http/xml/classes.xml, plugins/shared
#                                 (the core plug-in) and plugins/galdafen, labels/ (the label
#                                 definitions), news.xml (the news feed), and Practice1.cfg
#                                 encrypted by the program's own Settings class, and the report
#                                 designs compiled into reports/ (setup/reports.sh).
#   setup/client.sh client [APP] [ARGS...]   starts the client (za.co.galdafen.ui.GaldaFen) in APP.
#   setup/client.sh admin [APP] [ARGS...]    starts the Administrator in APP.
# The programs run in APP, which is also their working directory (Practice<id>.cfg is looked for
# there too). Needs the classes built (target/classes, or GALDAFEN_CLASSES, a class path); the
# libraries come from GALDAFEN_CP or else from maven. The DataCenter (setup/datacenter.sh) and
# PostgreSQL on 127.0.0.1:5432 must be running to log on.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
ACTION=${1:-setup}
APP=$(mkdir -p "${2:-$ROOT/target/app}" && cd "${2:-$ROOT/target/app}" && pwd)
shift $(( $# < 2 ? $# : 2 ))
SRC="$ROOT/setup/client"
CLASSES=${GALDAFEN_CLASSES:-$ROOT/target/classes}
classpath() {
    CP=${GALDAFEN_CP:-$(mvn -q -f "$ROOT/pom.xml" dependency:build-classpath -Dmdep.outputFile=/dev/stdout)}
    echo "$CLASSES:$CP"
}

case "$ACTION" in
setup)
    # Settings the user may have changed since are kept.
    for f in galdafen.cfg alerts.cfg practice1_settings.cfg; do
        [ -f "$APP/$f" ] || cp "$SRC/$f" "$APP/$f"
    done
    mkdir -p "$APP/http/xml" "$APP/plugins/shared" "$APP/plugins/galdafen"
    cp "$SRC/http/xml/classes.xml" "$APP/http/xml/classes.xml"
    rm -rf "$APP/plugins/shared/za.co.galdafen.plugin.core"
    cp -r "$SRC/plugins/shared/za.co.galdafen.plugin.core" "$APP/plugins/shared/"
    # The label definitions (LineDocumentDefinition): labels the user designed are kept, the
    # <name>Original.xml copies they fall back to are replaced. The news logo's feed (plugin.xml).
    mkdir -p "$APP/labels"
    for f in "$SRC"/labels/*.xml; do
        case "$f" in *Original.xml) cp "$f" "$APP/labels/" ;; *) [ -f "$APP/labels/${f##*/}" ] || cp "$f" "$APP/labels/" ;; esac
    done
    cp "$SRC/news.xml" "$APP/news.xml"
    # Practice<id>.cfg is encrypted (Practice.read): written by za.co.galdafen.utils.Settings.
    printf '%s\n' \
        'java.util.Properties p = new java.util.Properties();' \
        "try (java.io.Reader r = new java.io.FileReader(\"$SRC/Practice1.properties\")) { p.load(r); }" \
        "za.co.galdafen.utils.Settings s = new za.co.galdafen.utils.Settings(\"$APP/Practice1.cfg\", true);" \
        'for (String k : p.stringPropertyNames()) s.putString(k, p.getProperty(k));' \
        's.save("Practice Settings");' \
        '/exit' | jshell -q --class-path "$(classpath)" - >/dev/null
    [ -s "$APP/Practice1.cfg" ] || { echo "Practice1.cfg was not written" >&2; exit 1; }
    # The report designs, compiled into APP/reports
    bash "$ROOT/setup/reports.sh" "$APP"
    echo "Client application folder: $APP"
    ;;
client|admin)
    MAIN=za.co.galdafen.ui.GaldaFen
    [ "$ACTION" = admin ] && MAIN=za.co.galdafen.administration.Adminstrator
    CP=$(classpath)
    # json-io (the message templates) reads and writes JDK classes' fields: on Java 9 and later
    # their packages must be opened to it, as for the DataCenter (setup/datacenter.sh).
    OPENS=
    java -version 2>&1 | grep -q 'version "1\.' || OPENS="--add-opens java.base/java.lang=ALL-UNNAMED
        --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED"
    cd "$APP"
    # Swing reads the desktop font hints, which a bare X server (Xvfb) does not set; error reports
    # (the Report Error button of the unexpected-error dialog) go to the SMTP server on this machine
    # (README: aiosmtpd).
    exec java $OPENS -Dawt.useSystemAAFontSettings=on -Dgaldafen.smtp.host=127.0.0.1 $JAVA_OPTS \
        -Dgaldafen.home="$APP" -cp "$CP" "$MAIN" "$@"
    ;;
*)
    echo "usage: $0 setup|client|admin [APP] [ARGS...]" >&2
    exit 2
    ;;
esac
