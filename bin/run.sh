#!/usr/bin/env bash
# Starts the server: org.teltatec.RunPF prepares the system properties and the HSM, then Jetty starts.
# PF_HOME: the install (default: the sample install under stubs/).
# HSM_LIB: the HSM vendor's jars (default: the stand-ins built by stubs/pom.xml).
TOP=$(cd "$(dirname "$0")/.." && pwd)
PF_HOME=${PF_HOME:-$TOP/stubs/pf-home}
HSM_LIB=${HSM_LIB:-$TOP/stubs/target/*}
JETTY_HOME=$(ls -d "$TOP"/target/jetty-home-* | head -n 1)
exec java -cp "$TOP/target/*:$TOP/target/lib/*:$HSM_LIB" \
	-Dpf.home="$PF_HOME" \
	-Drun.properties="$PF_HOME/bin/run.properties" \
	-Dpf.server.default.dir="$PF_HOME/server/default" \
	-Djetty.home="$JETTY_HOME" \
	-Djetty.base="$PF_HOME/server/default" \
	org.teltatec.RunPF "$@"
