#!/usr/bin/env bash
# Makes the stand-in app (StandInApp.java) as an executable JAR at the path given, e.g. run/server.jar
set -e
classes=$(mktemp -d)
javac -d "$classes" "$(dirname "$0")/StandInApp.java"
jar --create --file "$1" --main-class StandInApp -C "$classes" .
