#!/bin/sh
# Stand-in du script de lancement publié par l'éditeur : lance l'updater depuis le répertoire d'installation.
cd "$(dirname "$0")" && exec java -jar updater.jar "$@"
