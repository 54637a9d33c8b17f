#!/usr/bin/env bash
# Stand-in for the app's backend servers, which cannot be had here: makes the TLS key of the local
# server (backend.p12) and the trust store of the app's JVM (truststore.p12), password changeit.
# Usage: make-keys.sh OUTPUT_DIR
set -euo pipefail
out="${1:?usage: make-keys.sh OUTPUT_DIR}"
mkdir -p "$out"
rm -f "$out/backend.p12" "$out/truststore.p12" "$out/backend.crt"
san="dns:localhost,ip:127.0.0.1,dns:www.portal.example,dns:portal.example,dns:card.portal.example"
san="$san,dns:card.provider.example,dns:card.sahel.example,dns:content.example,dns:*.content.example"
san="$san,dns:stream.content.example,dns:ezonepay.ly,dns:*.ezonepay.ly"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$out/backend.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias backend -keystore "$out/backend.p12" -storepass changeit -file "$out/backend.crt"
# The trust store's certificate is stored unencrypted and without a MAC, so that a JVM given only
# -Djavax.net.ssl.trustStore (no password) still reads it.
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
  -importcert -noprompt -alias backend -file "$out/backend.crt" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass changeit
