package com.garverel.update;

import java.io.IOException;
import java.net.URL;

/** Réponse HTTP en erreur (code 400 et plus). */
@SuppressWarnings("serial")
public class HttpException extends IOException {

	public HttpException(URL url, int code, String message) {
		super("Erreur HTTP " + code + " " + message + " : " + url);
	}
}
