#!/usr/bin/env bash
# Starts the cipher proxy from target/classes (build it first with "mvn -B verify").
# Writes the startup file, then execs java so that the pid it records is the proxy's own.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$root/log" "$root/temp" "$root/key"
startup="$root/temp/cipherproxy.startup"
cat > "$startup" <<PROPS
hrmcp_bin=$root/bin
hrmcp_config=$root/conf
hrmcp_data=$root/data
hrmcp_log=$root/log
hrmcp_temp=$root/temp
hrmcp_key=$root/key
pid=$$
PROPS
exec java -cp "$root/target/classes" -Dcipherproxy.file.startup="$startup" \
    com.belnonex.hrmcp.main.HrmcpCipherProxyMain
