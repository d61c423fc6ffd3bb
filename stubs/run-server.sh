#!/usr/bin/env bash
# Starts the stand-ins for the SAPI server and client (the real ones cannot be had here):
# builds the client stand-in into a jar, writes its getdown.txt and digests into target/stub-client,
# then serves that folder and the login with one account from stubs/SapiServer.java.
# Usage, after `mvn package`: stubs/run-server.sh [port] [serverPath] [clientPath] [user] [password]
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8080} serverPath=${2:-sapi} clientPath=${3:-client} user=${4:-demo} password=${5:-demo}
dir=target/stub-client
rm -rf "$dir" target/stub-classes
mkdir -p "$dir" target/stub-classes
javac -d target/stub-classes stubs/SapiClient.java
jar cfe "$dir/sapi-client.jar" SapiClient -C target/stub-classes .
cat > "$dir/getdown.txt" <<EOT
appbase = http://localhost:$port/$clientPath/
code = sapi-client.jar
class = SapiClient
EOT
java -cp target/launcher-common-1.0-SNAPSHOT.jar com.threerings.getdown.tools.Digester "$dir"
exec java stubs/SapiServer.java "$port" "$serverPath" "$clientPath" "$dir" "$user:$password"
