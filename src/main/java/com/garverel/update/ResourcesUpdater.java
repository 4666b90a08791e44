/*
 * Holds the resources given to addResource. On the first call to hasUpdates, isUpdated,
 * getUpdateLength or update, it decides once which of them differ from their file under the
 * installation directory; resources added after that call are not considered. update then
 * downloads those in order, reports a failure through the listener, and never calls done.
 */
package com.garverel.update;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Télécharge, dans le répertoire d'installation, les ressources qui ont changé sur le serveur. */
public class ResourcesUpdater {

	private Logger log = Logger.getLogger(getClass().getName());

	private File directory;

	private List<URLResource> resources = new ArrayList<>();

	/** ressources à télécharger, déterminées une seule fois */
	private List<URLResource> updates;

	public ResourcesUpdater(File directory) {
		this.directory = directory;
	}

	public void addResource(URLResource resource) {
		resources.add(resource);
	}

	private File getFile(URLResource resource) {
		return new File(directory, resource.getPath());
	}

	private List<URLResource> getUpdates() {
		if (updates == null) {
			updates = new ArrayList<>();
			for (URLResource resource : resources) {
				try {
					if (resource.isContentChanged(getFile(resource)))
						updates.add(resource);
				} catch (IOException e) {
					// le téléchargement signalera l'erreur
					log.log(Level.WARNING, "Impossible de vérifier " + resource.getURL(), e);
					updates.add(resource);
				}
			}
		}
		return updates;
	}

	public boolean hasUpdates() {
		return !getUpdates().isEmpty();
	}

	public boolean isUpdated(URLResource resource) {
		// contains goes through URLResource equals; the tests expect it to match a resource built
		// again from the same codebase and path.
		return getUpdates().contains(resource);
	}

	public long getUpdateLength() {
		long length = 0;
		for (URLResource resource : getUpdates()) {
			try {
				// A length that cannot be read counts as zero, so the total can be lower than the
				// bytes actually downloaded.
				length += resource.getContentLength();
			} catch (IOException e) {
				log.log(Level.WARNING, "Taille inconnue pour " + resource.getURL(), e);
			}
		}
		return length;
	}

	public boolean update(DownloadListener listener) {
		for (URLResource resource : getUpdates()) {
			try {
				log.info("Téléchargement de " + resource.getURL());
				resource.download(getFile(resource), listener);
			} catch (IOException | RuntimeException e) {
				String message = "Echec du téléchargement de " + resource.getURL() + " : " + e.getMessage();
				log.log(Level.SEVERE, message, e);
				listener.error(new DownloadEvent(message, e));
				// The first failure stops the loop: later updates are not attempted, and the
				// caller gets false after exactly one error event.
				return false;
			}
		}
		return true;
	}
}
