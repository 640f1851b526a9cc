#!/usr/bin/env bash
# Starts one phone in a MicroEmulator window: ./run.sh NAME (each name keeps its own record stores).
set -e
cd "$(dirname "$0")"
name=${1:-phone1}
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ] || [ -n "$(find src stubs -newer target/classpath.txt -type f | head -1)" ]; then
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
cp="target/classes:$(cat target/classpath.txt)"
mkdir -p "phones/$name"
exec java -Duser.home="$PWD/phones/$name" -cp "$cp" org.microemu.app.Main --appclassloader system --quit findMe.FindMe
