#!/bin/sh
# Stand-in du script de lancement publié par l'éditeur : lance LiveTraderUpdater depuis le répertoire d'installation.
cd "$(dirname "$0")" && exec java -cp updater.jar com.garverel.update.LiveTraderUpdater "$@"
