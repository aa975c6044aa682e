#!/bin/sh
# Makes the store server stand-in's own certificate (stubs/server): server.p12 holds its key and
# self-signed certificate for every host it answers for; truststore.p12 holds only the
# certificate, for the JVM flag -Djavax.net.ssl.trustStore. Password of both: changeit.
set -e
cd "$(dirname "$0")"
rm -f server.p12 truststore.p12 server.crt
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=shop.example, O=Store server stand-in" \
  -ext "SAN=dns:shop.example,dns:assets.example,dns:service.example,dns:www.comicstore.example,dns:notice.example,dns:fonts.example,dns:ads-staging.example" \
  -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias stubserver -keystore server.p12 -storepass changeit -rfc -file server.crt
keytool -importcert -noprompt -alias stubserver -file server.crt \
  -storetype PKCS12 -keystore truststore.p12 -storepass changeit
rm -f server.crt
