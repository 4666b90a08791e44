/*
 * Runs the update server from stubs/ through ChildProcess, serving the root temp directory, while
 * local plays the installation directory. The tests check that ResourcesUpdater picks and
 * downloads only changed resources and reports failures, that URLResource compares by digest
 * before date, that a pack200 download ends as a plain jar, and how FileUtils.findFile matches
 * names. Each server sits in try-with-resources, so its process ends with the test.
 */
package com.garverel.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Ressources distantes (URLResource), leur mise à jour (ResourcesUpdater) et FileUtils, contre le serveur stand-in. */
class DownloadTest {

	@TempDir
	File root;

	@TempDir
	File local;

	private File write(File directory, String name, String text) throws Exception {
		File file = new File(directory, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** enregistre les événements reçus */
	private static class Events implements DownloadListener {
		/**
		 * Events are kept in arrival order; done records whether the listener was told the
		 * download finished.
		 */
		List<DownloadEvent> updates = new ArrayList<>();
		List<DownloadEvent> errors = new ArrayList<>();
		boolean done;

		public void update(DownloadEvent event) {
			updates.add(event);
		}

		public void error(DownloadEvent event) {
			errors.add(event);
		}

		public void done() {
			done = true;
		}
	}

	@Test
	void downloadsOnlyTheChangedResources() throws Exception {
		write(root, "lib/same.jar", "unchanged");
		write(root, "lib/new.jar", "new content");
		write(root, "notes.txt", "0123456789");
		// same.jar already matches locally, while new.jar and notes.txt exist only on the server,
		// so two of the three resources need updating.
		write(local, "lib/same.jar", "unchanged");

		try (ChildProcess server = ChildProcess.server(root)) {
			String codebase = "http://localhost:" + server.port();
			ResourcesUpdater updater = new ResourcesUpdater(local);
			for (String path : new String[] { "lib/same.jar", "lib/new.jar", "notes.txt" })
				updater.addResource(new URLResource(codebase, path, 0));

			assertTrue(updater.hasUpdates());
			assertFalse(updater.isUpdated(new URLResource(codebase, "lib/same.jar", 0)));
			assertTrue(updater.isUpdated(new URLResource(codebase, "lib/new.jar", 0)));
			// 11 bytes for new content plus 10 for notes.txt; same.jar adds nothing because it is
			// not an update.
			assertEquals("new content".length() + 10, updater.getUpdateLength());

			Events events = new Events();
			assertTrue(updater.update(events));
			assertEquals("new content", new String(Files.readAllBytes(new File(local, "lib/new.jar").toPath()), StandardCharsets.UTF_8));
			assertEquals("0123456789", new String(Files.readAllBytes(new File(local, "notes.txt").toPath()), StandardCharsets.UTF_8));
			// The increments of all progress events add up to the same 21 bytes.
			assertEquals(21, events.updates.stream().mapToInt(DownloadEvent::getIncrement).sum());
			assertTrue(events.errors.isEmpty() && !events.done);
			// A fresh updater, filled in an instance initializer, sees notes.txt now identical and
			// finds nothing to do.
			assertFalse(new ResourcesUpdater(local) {{ addResource(new URLResource(codebase, "notes.txt", 0)); }}.hasUpdates());

			// un échec de la requête HEAD n'est pas retenu comme une réponse vide
			URLResource absent = new URLResource(codebase, "lib/missing.jar", 0);
			assertThrows(HttpException.class, absent::getContentDigest);
			assertThrows(HttpException.class, absent::getLastModified);

			ResourcesUpdater missing = new ResourcesUpdater(local);
			missing.addResource(new URLResource(codebase, "lib/missing.jar", 0));
			assertTrue(missing.hasUpdates());
			// The missing jar is still queued, since hasUpdates is true; the download then fails
			// with one error event carrying the HttpException and the 404 status.
			assertFalse(missing.update(events));
			assertEquals(1, events.errors.size());
			assertInstanceOf(HttpException.class, events.errors.get(0).getThrowable());
			assertTrue(events.errors.get(0).getMessage().contains("404"), events.errors.get(0).getMessage());
		}
	}

	@Test
	void contentChangesByDigestElseByDate() throws Exception {
		File served = write(root, "app.jar", "version 2");
		try (ChildProcess server = ChildProcess.server(root)) {
			String codebase = "http://localhost:" + server.port();
			File file = write(local, "app.jar", "version 2");
			// The content is the same but the local file is an hour older than the served one: the
			// digest decides and reports no change.
			file.setLastModified(served.lastModified() - 3600000);
			assertFalse(new URLResource(codebase, "app.jar", 0).isContentChanged(file));
			write(local, "app.jar", "version 1");
			assertTrue(new URLResource(codebase, "app.jar", 0).isContentChanged(file));
		}

		// sans Content-MD5-hex, seule la date compte
		HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A JDK HttpServer answers every path with only a Last-Modified header and no body (-1),
		// so only the date can be compared.
		plain.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Last-Modified", "Sat, 01 Aug 2026 00:00:00 GMT");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		plain.start();
		try {
			String codebase = "http://localhost:" + plain.getAddress().getPort();
			File file = write(local, "plain.jar", "any");
			// A local stamp one second before the one set next counts as changed; the equal stamp
			// counts as unchanged.
			file.setLastModified(1785542400000L - 1000);
			assertTrue(new URLResource(codebase, "plain.jar", 0).isContentChanged(file));
			file.setLastModified(1785542400000L);
			assertFalse(new URLResource(codebase, "plain.jar", 0).isContentChanged(file));
		} finally {
			plain.stop(0);
		}
	}

	@Test
	void unpacksPack200Downloads() throws Exception {
		File jar = new File(root, "lib.jar");
		// A jar with one entry, then its gzip-compressed pack200 form written as lib.jar.pack.gz
		// beside it.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("data.txt"));
			out.write("packed".getBytes(StandardCharsets.UTF_8));
		}
		try (JarFile in = new JarFile(jar); OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(root, "lib.jar.pack.gz")))) {
			Pack200.newPacker().pack(in, out);
		}

		try (ChildProcess server = ChildProcess.server(root)) {
			File file = new File(local, "lib/lib.jar");
			// local has no lib directory yet and no listener is passed; the test only expects the
			// result to open as a jar holding data.txt.
			new URLResource("http://localhost:" + server.port(), "lib.jar", 0).download(file, null);
			try (JarFile unpacked = new JarFile(file)) {
				assertNotNull(unpacked.getEntry("data.txt"));
			}
		}
	}

	@Test
	void findsFilesByPattern() throws Exception {
		write(local, "lib/axialfinance-pro.jar", "");
		write(local, "lib/axialfinance-demo.jar", "");
		write(local, "axialfinance-platform.jnlp", "");

		// axialfinance*.jar becomes its quoted parts joined by .*; both jars match, and sorting by
		// name puts demo before pro.
		assertEquals("axialfinance-demo.jar", FileUtils.findFile(new File(local, "lib"), "axialfinance*.jar").getName());
		assertEquals("axialfinance-platform.jnlp", FileUtils.findFile(local, "axialfinance-platform.jnlp").getName());
		// matches needs the whole name, so a pattern without * must equal the file name exactly.
		assertNull(FileUtils.findFile(local, "axialfinance-platform"));
		// listFiles gives null for a missing directory, and findFile then returns null.
		assertNull(FileUtils.findFile(new File(local, "missing"), "*.jar"));
		// For *.jnlp the first part is empty, yet its quoted form is not, so .* still goes before
		// the quoted .jnlp and the lib directory does not match.
		assertArrayEquals(new String[] { "axialfinance-platform.jnlp" }, new String[] { FileUtils.findFile(local, "*.jnlp").getName() });
	}
}
