#!/usr/bin/env bash
# Starts the stand-in host with the maintenance plugin (com.inet.standin.StandInServer) on 127.0.0.1.
# Options for the JVM (e.g. -Dstandin.port=9090 -Dstandin.datadir=./data) can be given as arguments.
# The program is started again while it ends with exit code 75 (NodeRestarter.RESTART_EXIT_CODE), which is how a
# restart requested by the plugin (e.g. after a restore) is carried out. Ctrl-C ends it.
set -u
cd "$(dirname "$0")" || exit 1

STUBS_JAR=stubs/target/stubs-1.0-SNAPSHOT.jar
PLUGIN_JAR=001_maintenance/target/maintenance-1.0-SNAPSHOT.jar
CP_FILE=stubs/target/standin-classpath.txt

echo "Building..." >&2
mvn -q -DskipTests install || exit 1
if [ ! -f "$CP_FILE" ] || [ stubs/pom.xml -nt "$CP_FILE" ] || [ pom.xml -nt "$CP_FILE" ]; then
    mvn -q -pl stubs dependency:build-classpath -Dmdep.outputFile="$(pwd)/$CP_FILE" || exit 1
fi
CP="$STUBS_JAR:$PLUGIN_JAR:$(cat "$CP_FILE")"

# The restore at the start (restorebackupfile, restorebackupfile.confirmed) is asked for on the first start only; a
# restart goes on with the restore that is stored in the data folder.
RESTART_ARGS=()
for arg in "$@"; do
    case "$arg" in
        -Drestorebackupfile=*|-Drestorebackupfile.confirmed=*|-Drestorebackupfile.confirmed) ;;
        *) RESTART_ARGS+=("$arg") ;;
    esac
done

while true; do
    java -Dstandin.loop=true "$@" -cp "$CP" com.inet.standin.StandInServer
    code=$?
    if [ "$code" -ne 75 ]; then
        exit "$code"
    fi
    echo "Restarting..." >&2
    set -- ${RESTART_ARGS[@]+"${RESTART_ARGS[@]}"}
done
