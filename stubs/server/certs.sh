#!/usr/bin/env bash
# Stand-in for the TLS identity of the app's servers (templates.example, backend.example,
# static.example, app.example), which can't be had here. Makes, with the JDK's keytool:
#   OUTDIR/server.p12      server key + chain (server cert, CA), PKCS12, password changeit
#   OUTDIR/truststore.p12  the CA certificate only, PKCS12, password changeit
#   OUTDIR/hosts           /etc/hosts format: the four names and localhost -> 127.0.0.1
#                          (for -Djdk.net.hosts.file, where it is the JVM's only resolver)
# Does nothing when all three exist and are newer than this script.
# Usage: bash stubs/server/certs.sh OUTDIR
set -euo pipefail

out=${1:?usage: certs.sh OUTDIR}
self=${BASH_SOURCE[0]}
names=(templates.example backend.example static.example app.example)
pass=changeit

if [[ -f $out/server.p12 && -f $out/truststore.p12 && -f $out/hosts
      && $out/server.p12 -nt $self && $out/truststore.p12 -nt $self && $out/hosts -nt $self ]]; then
    exit 0
fi

if [[ -n ${JAVA_HOME:-} && -x $JAVA_HOME/bin/keytool ]]; then
    PATH=$JAVA_HOME/bin:$PATH
elif ! command -v keytool >/dev/null; then
    # keytool sits next to javac/java when it is not on PATH
    for tool in javac java; do
        if command -v "$tool" >/dev/null; then
            PATH=$(dirname "$(readlink -f "$(command -v "$tool")")"):$PATH
            break
        fi
    done
fi

mkdir -p "$out"
work=$(mktemp -d "$out/.certs.XXXXXX")
trap 'rm -rf "$work"' EXIT

# keytool's chatter is shown only when it fails
kt() {
    local log
    if ! log=$(keytool -storetype PKCS12 -storepass "$pass" "$@" 2>&1); then
        printf '%s\n' "$log" >&2
        return 1
    fi
}

san=$(printf 'dns:%s,' "${names[@]}")
san=${san%,}

# CA
kt -genkeypair -keystore "$work/ca.p12" -alias ca -keyalg RSA -keysize 2048 \
    -dname "CN=iEmoji stand-in CA" -validity 3650 -startdate -1d -ext bc:c -ext KU=keyCertSign,cRLSign
kt -exportcert -keystore "$work/ca.p12" -alias ca -rfc -file "$work/ca.pem"

# server key, signed by the CA for the four names
kt -genkeypair -keystore "$work/server.p12" -alias server -keyalg RSA -keysize 2048 \
    -dname "CN=${names[0]}" -validity 3650 -startdate -1d
kt -certreq -keystore "$work/server.p12" -alias server -file "$work/server.csr"
kt -gencert -keystore "$work/ca.p12" -alias ca -infile "$work/server.csr" -outfile "$work/server.pem" \
    -rfc -validity 3650 -startdate -1d \
    -ext "SAN=$san" -ext KU=digitalSignature,keyEncipherment -ext EKU=serverAuth
# the reply needs the CA in the keystore to build the chain; the CA entry is dropped afterwards
kt -importcert -noprompt -keystore "$work/server.p12" -alias ca -file "$work/ca.pem"
kt -importcert -noprompt -keystore "$work/server.p12" -alias server -file "$work/server.pem"
kt -delete -keystore "$work/server.p12" -alias ca

kt -importcert -noprompt -keystore "$work/truststore.p12" -alias standin-ca -file "$work/ca.pem"

{
    echo "127.0.0.1 localhost"
    for n in "${names[@]}"; do echo "127.0.0.1 $n"; done
} > "$work/hosts"

mv -f "$work/server.p12" "$work/truststore.p12" "$work/hosts" "$out/"
