package com.garverel.update;

/** Suivi d'un téléchargement : progression, erreur et fin. */
public interface DownloadListener {

	void update(DownloadEvent event);

	void error(DownloadEvent event);

	void done();
}
