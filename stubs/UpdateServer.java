// Stand-in du serveur de mise à jour de l'éditeur, pour les essais et les tests.
// Usage : java stubs/UpdateServer.java ROOT PORT [KEYSTORE.p12 PASSWORD]
// Sert les fichiers de ROOT en HTTP (ou HTTPS avec le key store) avec les en-têtes que lit URLResource :
// Last-Modified, Content-Length et Content-MD5-hex. Un GET de FILE envoie FILE.pack.gz s'il existe,
// avec Content-Encoding: pack200-gzip. PORT 0 choisit un port libre ; le port est affiché.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		InetSocketAddress address = new InetSocketAddress("localhost", Integer.parseInt(args[1]));
		HttpServer server;
		if (args.length > 3) {
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(args[2])) {
				keystore.load(in, args[3].toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keystore, args[3].toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		} else
			server = HttpServer.create(address, 0);

		server.createContext("/", exchange -> {
			try {
				serve(root, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("UpdateServer port " + server.getAddress().getPort());
	}

	private static void serve(Path root, HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		Path file = root.resolve("." + URI.create("http://localhost" + exchange.getRequestURI()).getPath()).normalize();
		System.out.println(method + " " + exchange.getRequestURI());
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}

		exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis()).atZone(ZoneOffset.UTC)));
		exchange.getResponseHeaders().set("Content-MD5-hex", md5(file));

		if (method.equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
			exchange.sendResponseHeaders(200, -1);
			return;
		}

		Path packed = file.resolveSibling(file.getFileName() + ".pack.gz");
		if (Files.isRegularFile(packed)) {
			exchange.getResponseHeaders().set("Content-Encoding", "pack200-gzip");
			file = packed;
		}
		exchange.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	private static String md5(Path file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
