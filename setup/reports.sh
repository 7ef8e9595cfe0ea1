#!/bin/bash
# The report designs of the client and the Administrator.
#   setup/reports.sh [APP]   compiles every report design kept as text in the repo
#                            (src/main/resources/reports/*.jrxml) to APP/reports/<Name>.jasper
#                            (APP defaults to target/app), where ReportRepository finds them.
# The designs are compiled with the JDK's own javac (JRJdk13Compiler): the JDT compiler bundled with
# JasperReports 3.x cannot read the class files of current JDKs. Needs the classes built
# (target/classes, or GALDAFEN_CLASSES, a class path), as the designs name the program's classes;
# the libraries come from GALDAFEN_CP or else from maven.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
APP=$(mkdir -p "${1:-$ROOT/target/app}" && cd "${1:-$ROOT/target/app}" && pwd)
CLASSES=${GALDAFEN_CLASSES:-$ROOT/target/classes}
CP="$CLASSES:${GALDAFEN_CP:-$(mvn -q -f "$ROOT/pom.xml" dependency:build-classpath -Dmdep.outputFile=/dev/stdout)}"
mkdir -p "$APP/reports"
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT

designs=$(ls "$ROOT"/src/main/resources/reports/*.jrxml 2>/dev/null || true)
[ -n "$designs" ] || { echo "No report designs found" >&2; exit 1; }
{
    echo 'import net.sf.jasperreports.engine.JasperCompileManager;'
    echo 'import net.sf.jasperreports.engine.util.JRProperties;'
    echo 'JRProperties.setProperty(JRProperties.COMPILER_CLASS, "net.sf.jasperreports.engine.design.JRJdk13Compiler");'
    # javac is given the program's class path itself: jshell's own class path is not it
    echo "JRProperties.setProperty(JRProperties.COMPILER_CLASSPATH, \"$CP\");"
    echo "JRProperties.setProperty(JRProperties.COMPILER_TEMP_DIR, \"$TMP\");"
    echo 'int failed = 0;'
    for f in $designs; do
        name=$(basename "$f" .jrxml)
        echo "try { JasperCompileManager.compileReportToFile(\"$f\", \"$APP/reports/$name.jasper\"); System.out.println(\"compiled $name\"); } catch (Exception e) { failed++; System.out.println(\"FAILED $name: \" + e.getMessage()); }"
    done
    echo '/exit failed'
} > "$TMP/compile.jsh"
# javac's warnings on the generated expression classes go to the log, shown only on failure
if ! jshell -q --class-path "$CP" "$TMP/compile.jsh" >"$TMP/out" 2>"$TMP/log"; then
    cat "$TMP/out" "$TMP/log" >&2
    echo "Some report designs did not compile" >&2
    exit 1
fi
cat "$TMP/out"
echo "Report designs compiled to: $APP/reports"
