#!/usr/bin/env bash
# Makes (if missing) the server replacement's certificate, target/server/server.p12 (self-signed, SAN
# ip:127.0.0.1), and target/server/truststore.p12 with it, which the test JVM trusts; both with
# password changeit. The build runs it before the tests, so the truststore exists when a JVM starts.
set -e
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
