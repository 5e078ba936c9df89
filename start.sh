#!/usr/bin/env bash
# The start (see README): builds, then runs the app under Robolectric with the stand-in speakers.
# Java runs straight from here so that the end of standard input reaches the app.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stdout \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" \
  com.tellalin.retailsalesdemo.android.main.StartApp
