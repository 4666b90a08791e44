package com.garverel.jnlp;

/** Ressource d'un descripteur JNLP : un jar, ou le package d'installation d'un JRE. */
public class JNLPResource {

	private String href;
	private boolean main;
	private boolean lazy;

	JNLPResource(String href, boolean main, boolean lazy) {
		this.href = href;
		this.main = main;
		this.lazy = lazy;
	}

	/** L'adresse telle qu'elle est écrite, relative au codebase et au répertoire d'installation. */
	public String getHref() {
		return href;
	}

	boolean isMain() {
		return main;
	}

	boolean isLazy() {
		return lazy;
	}
}
