#!/usr/bin/env bash
# Makes what the stub server (stubs/server) and the test JVM need, once, in the given directory
# (default target/stub): server.p12 (key and self-signed certificate whose SAN lists every host
# the app names), trust.p12 (that certificate alone, PKCS12, password changeit) and hosts (every
# such host on 127.0.0.1, for -Djdk.net.hosts.file). Skipped while all three are newer than this
# script, so a stub server that is running keeps a matching certificate.
set -euo pipefail

out="${1:-target/stub}"
hosts=(static.cdn.example static.cdn.ralvonor.com static.cdn.radiostream.example static.cdn.radio.example
       static.media-station.example www.radio.example www.radio-station.example
       static.cdn.radio-station.example chat.example api.example)

if [[ "$out/server.p12" -nt "$0" && "$out/trust.p12" -nt "$0" && "$out/hosts" -nt "$0" ]]; then
    exit 0
fi
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/stub.pem"

san="dns:localhost,ip:127.0.0.1"
for h in "${hosts[@]}"; do san="$san,dns:$h"; done
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub.test" \
    -ext "SAN=$san" -ext "EKU=serverAuth" -keystore "$out/server.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.pem"
keytool -importcert -noprompt -alias stub -file "$out/stub.pem" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit

{
    echo "127.0.0.1 localhost $(hostname)"
    for h in "${hosts[@]}"; do echo "127.0.0.1 $h"; done
} > "$out/hosts"
