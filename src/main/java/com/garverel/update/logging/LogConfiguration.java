package com.garverel.update.logging;

import java.io.InputStream;
import java.util.logging.LogManager;

/** Journalisation : console et fichier updater.log dans le répertoire d'installation. */
public class LogConfiguration {

	public static void configure() {
		try (InputStream in = LogConfiguration.class.getResourceAsStream("logging.properties")) {
			LogManager.getLogManager().readConfiguration(in);
		} catch (Exception e) {
			// la configuration par défaut du JDK reste en place
			e.printStackTrace();
		}
	}
}
