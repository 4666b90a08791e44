#!/usr/bin/env bash
# Stand-in : compile les applications de stubs/app dans les jars que listent les descripteurs de stubs/site,
# puis démarre le serveur de mise à jour (UpdateServer.java) sur stubs/site.
# Usage : bash stubs/serve.sh PORT [KEYSTORE PASSWORD]
set -e
stubs=$(dirname "$0")
site=$stubs/site
classes=$(mktemp -d)
javac --release 8 -d "$classes" "$stubs"/app/com/garverel/axialfinance/Start.java "$stubs"/app/com/garverel/platform/LiveTrader.java
mkdir -p "$site"/webupdate/beta/pro/lib "$site"/livetrader/lib
jar cf "$site"/webupdate/beta/pro/lib/axialfinance-pro.jar -C "$classes" .
jar cf "$site"/webupdate/beta/pro/lib/help.jar -C "$site"/webupdate/beta/pro changes
jar cf "$site"/livetrader/lib/livetrader.jar -C "$classes" .
rm -rf "$classes"
exec java "$stubs"/UpdateServer.java "$site" "$@"
