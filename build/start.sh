#!/usr/bin/env bash
# The start: mvn -B test-compile exec:exec@start [-Dchat.server.port=PORT]
# Runs StartApp under Robolectric (JVM settings as the tests have them in pom.xml): it starts the
# server replacement (stubs/server) on PORT, launches MainActivity as the launcher does, types the
# server's address into the connect dialog, prints the screen's texts and saves target/start/main.png.
# Arguments (given by the exec execution): PORT TEST_CLASS_PATH
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djava.security.properties=stubs/keystore/java.security \
  -Djavax.net.ssl.trustStore=target/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Dchat.server.port="$1" -cp "$2" org.junit.runner.JUnitCore com.elbenex.chatapp.StartApp
