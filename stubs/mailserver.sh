#!/usr/bin/env bash
# Stand-in for the support mail server (stub): GreenMail (com.icegreen:greenmail-standalone), a test
# mail server, with SMTPS on 127.0.0.1:465, where MailDialog sends, and IMAP on 127.0.0.1:3143 to read
# what arrived. Any account and password are accepted. The client must trust GreenMail's self-signed
# certificate: its keystore is copied to stubs/target/greenmail.p12 (password changeit) for
# -Djavax.net.ssl.trustStore. Port 465 needs root.
set -euo pipefail
cd "$(dirname "$0")"
version=2.1.13
jar=~/.m2/repository/com/icegreen/greenmail-standalone/$version/greenmail-standalone-$version.jar
[ -f "$jar" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:$version
mkdir -p target
(cd target && jar xf "$jar" greenmail.p12)
exec java -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.smtps.port=465 -Dgreenmail.imap.port=3143 \
	-Dgreenmail.auth.disabled -jar "$jar"
