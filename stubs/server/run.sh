#!/usr/bin/env bash
# Starts the chat server stand-in: bash stubs/server/run.sh PORT VERSION_CODE APK_PATH
# Makes (if missing) target/server/server.p12 (self-signed, SAN ip:127.0.0.1) and target/server/truststore.p12
# (that certificate, for -Djavax.net.ssl.trustStore=...), both with password changeit, under the project root.
set -e
[ $# -eq 3 ] || { echo "usage: bash stubs/server/run.sh PORT VERSION_CODE APK_PATH" >&2; exit 2; }
root="$(cd "$(dirname "$0")/../.." && pwd)"
dir="$root/target/server"
mkdir -p "$dir"
if [ ! -f "$dir/server.p12" ]; then
  rm -f "$dir/truststore.p12"
  keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 \
    -validity 3650 -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit
fi
if [ ! -f "$dir/truststore.p12" ]; then
  keytool -exportcert -rfc -alias server -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
  keytool -importcert -noprompt -alias chatserver -file "$dir/server.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
fi
exec java "$root/stubs/server/ChatServer.java" "$1" "$2" "$3" "$dir/server.p12"
