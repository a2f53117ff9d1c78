#!/bin/sh
# Stand-in server for tests and runs, not the real service: makes its self-signed key and the trust store
# that lets the test JVM accept it.
# Usage: make-keys.sh DIR  ->  DIR/server.p12 (key, password "standin"), DIR/server.pem (certificate),
#                              DIR/truststore.p12 (the certificate as a trusted entry, password "standin").
# The certificate names every host in stubs/server/hosts; the key is made again when that file is newer.
# One key serves every build dir on this machine (kept in $STANDIN_KEYS, default /tmp/standin-keys), so a test
# JVM trusts a server that another build dir started.
set -e
dir=$1
hosts=$(dirname "$0")/hosts
cache=${STANDIN_KEYS:-/tmp/standin-keys}
files="server.p12 server.pem truststore.p12"
current() {
    for f in $files; do [ -f "$1/$f" ] || return 1; done
    [ ! "$hosts" -nt "$1/server.p12" ]
}
mkdir -p "$dir"
if current "$cache"; then
    for f in $files; do cmp -s "$cache/$f" "$dir/$f" || cp -p "$cache/$f" "$dir/$f"; done
    exit 0
fi
tmp=$(mktemp -d)
san=$(sed 's/#.*//' "$hosts" | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
    -ext "SAN=$san,ip:127.0.0.1" -keystore "$tmp/server.p12" -storetype PKCS12 \
    -storepass standin -keypass standin
keytool -exportcert -rfc -alias standin -keystore "$tmp/server.p12" -storepass standin -file "$tmp/server.pem"
keytool -importcert -noprompt -alias standin -file "$tmp/server.pem" -keystore "$tmp/truststore.p12" \
    -storetype PKCS12 -storepass standin
mkdir -p "$cache"
for f in $files; do
    cp -p "$tmp/$f" "$dir/$f"
    cp -p "$tmp/$f" "$cache/$f.new" && mv -f "$cache/$f.new" "$cache/$f"
done
rm -rf "$tmp"
