package com.garverel.update;

/**
 * Evénement de téléchargement : progression d'un fichier, ou échec avec son message.
 * Un événement sans fichier ni incrément annonce seulement la taille totale.
 */
public class DownloadEvent {

	private String file;
	private int currentLength;
	private int totalLength;
	private int increment;
	private String message;
	private Throwable throwable;

	public DownloadEvent(String file, int currentLength, int totalLength, int increment) {
		this.file = file;
		this.currentLength = currentLength;
		this.totalLength = totalLength;
		this.increment = increment;
	}

	public DownloadEvent(String message, Throwable throwable) {
		this.message = message;
		this.throwable = throwable;
	}

	public String getFile() {
		return file;
	}

	public int getCurrentLength() {
		return currentLength;
	}

	public int getTotalLength() {
		return totalLength;
	}

	public int getIncrement() {
		return increment;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
