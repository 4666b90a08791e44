/*
 * Checks that the factory from SocketFactories completes an HTTPS request to a local server using
 * localhost.p12, while the JDK's default factory fails the handshake with the same server.
 */
package com.garverel.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.garverel.update.ssl.SocketFactories;

class SocketFactoriesTest {

	@Test
	void trustsTheArianeAuthorityWhereTheJdkDoesNot(@TempDir File root) throws Exception {
		Files.write(new File(root, "app.jnlp").toPath(), "<jnlp/>".getBytes());
		// The key store and its password make the server speak HTTPS.
		try (ChildProcess server = ChildProcess.server(root, "stubs/localhost.p12", "updater")) {
			URL url = new URL("https://localhost:" + server.port() + "/app.jnlp");

			HttpsURLConnection ariane = (HttpsURLConnection) url.openConnection();
			ariane.setSSLSocketFactory(SocketFactories.getArianeCertificationAuthoritySocketFactory());
			assertEquals(200, ariane.getResponseCode());

			HttpsURLConnection jdk = (HttpsURLConnection) url.openConnection();
			jdk.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
			// Same URL with the default factory: the handshake must fail, so the success above
			// comes only from the custom factory's trust.
			assertThrows(SSLHandshakeException.class, jdk::getResponseCode);
		}
	}
}
