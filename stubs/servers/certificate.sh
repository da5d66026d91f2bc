#!/usr/bin/env bash
# Stand-in for the servers' real certificates: one self-signed certificate for every host name in
# stubs/servers/hosts (server.p12, used by StandInServers) and a trust store holding it (trust.p12,
# which the test JVM trusts), made with the JDK's keytool before the tests and the start run.
set -euo pipefail
D=target/https
[ -f $D/trust.p12 ] && exit 0
mkdir -p $D
san=$(awk '$2 != "localhost" {printf "%sdns:%s", sep, $2; sep=","}' stubs/servers/hosts)
keytool -genkeypair -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=primary.example -ext SAN=$san
keytool -exportcert -keystore $D/server.p12 -storepass changeit -alias server -file $D/server.crt
keytool -importcert -noprompt -keystore $D/trust.p12 -storetype PKCS12 -storepass changeit \
  -alias server -file $D/server.crt
