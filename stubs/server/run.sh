#!/usr/bin/env bash
# Starts the chat server stand-in: bash stubs/server/run.sh PORT VERSION_CODE APK_PATH
# Makes (if missing) target/server/server.p12 (self-signed, SAN ip:127.0.0.1) and target/server/truststore.p12
# (that certificate, for -Djavax.net.ssl.trustStore=...), both with password changeit, under the project root.
set -e
[ $# -eq 3 ] || { echo "usage: bash stubs/server/run.sh PORT VERSION_CODE APK_PATH" >&2; exit 2; }
root="$(cd "$(dirname "$0")/../.." && pwd)"
dir="$root/target/server"
bash "$root/stubs/server/certs.sh"
exec java "$root/stubs/server/ChatServer.java" "$1" "$2" "$3" "$dir/server.p12"
