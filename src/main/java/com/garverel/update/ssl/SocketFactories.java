package com.garverel.update.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Connexions HTTPS au serveur de mise à jour de l'éditeur. */
public class SocketFactories {

	/**
	 * Fabrique de sockets qui fait confiance à l'autorité de certification Ariane (ariane-ca.crt)
	 * et aux autorités habituelles du JDK, que l'application lancée ensuite conserve.
	 */
	public static SSLSocketFactory getArianeCertificationAuthoritySocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
			try (InputStream in = new FileInputStream(cacerts)) {
				trusted.load(in, "changeit".toCharArray());
			}
			try (InputStream in = SocketFactories.class.getResourceAsStream("ariane-ca.crt")) {
				trusted.setCertificateEntry("ariane-ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
			}

			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, factory.getTrustManagers(), null);
			return context.getSocketFactory();

		} catch (Exception e) {
			throw new RuntimeException("Impossible de créer la fabrique de sockets SSL", e);
		}
	}
}
