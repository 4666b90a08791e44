/*
 * Tests the runtime installer against a local HTTP server, and tests its cleanup of older runtime
 * directories. The install test serves a zip with one bin/java.exe entry and installs it twice
 * into a temporary directory. The first run must unpack it into a folder named after the zip and
 * leave java.exe executable. The second run must only log the up-to-date message, which a handler
 * on the class's logger captures. The cleanup test fakes two runtime directories and points
 * java.home at the newer one.
 */
package com.garverel.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaRuntimeTest {

	@TempDir
	File root;

	@TempDir
	File jre;

	@Test
	void installsTheServedRuntimeOnce() throws Exception {
		// The archive's name without .zip is the directory the runtime is expected to land in
		// below.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "jre-1.8.0-windows-x64.zip")))) {
			zip.putNextEntry(new ZipEntry("bin/"));
			zip.putNextEntry(new ZipEntry("bin/java.exe"));
			zip.write("java".getBytes(StandardCharsets.UTF_8));
		}
		List<String> messages = new ArrayList<>();
		// Collects every message JavaRuntime logs so the second install's outcome can be read; it
		// is removed in the finally so later tests are not affected.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger(JavaRuntime.class.getName()).addHandler(handler);

		try (ChildProcess server = ChildProcess.server(root)) {
			String url = "http://localhost:" + server.port() + "/jre-1.8.0-windows-x64.zip";
			JavaRuntime.install(url, jre);
			File java = new File(jre, "jre-1.8.0-windows-x64/bin/java.exe");
			assertTrue(java.isFile() && java.canExecute());
			// Exactly one entry, the unpacked directory, so nothing else, such as the downloaded
			// archive, may be left beside it.
			assertEquals(1, jre.list().length);

			JavaRuntime.install(url, jre);
			assertEquals("Le JRE est à jour", messages.get(messages.size() - 1));
		} finally {
			Logger.getLogger(JavaRuntime.class.getName()).removeHandler(handler);
		}
	}

	@Test
	void cleanupDeletesOlderRuntimesButTheOneInUse() {
		File old = new File(jre, "jre-1.8.0_191");
		File current = new File(jre, "jre-1.8.0_202");
		new File(old, "bin").mkdirs();
		new File(current, "bin").mkdirs();
		// The old directory is made one day (86,400,000 ms) older than the current one.
		old.setLastModified(current.lastModified() - 86400000L);

		String javaHome = System.getProperty("java.home");
		// java.home is JVM-wide, so it is pointed at the newer directory only for the call and
		// restored in the finally.
		System.setProperty("java.home", current.getPath());
		try {
			JavaRuntime.cleanup(jre);
		} finally {
			System.setProperty("java.home", javaHome);
		}
		assertFalse(old.exists());
		assertTrue(current.isDirectory());
	}
}
