/*
 * Writes small JNLP documents to a temporary file, parses them and checks what the descriptor
 * reports: section selection, main and eager jars, runtime resolution, Java version matching and
 * cleanup of unlisted jars.
 */
package com.garverel.jnlp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JNLPParserTest {

	@TempDir
	File directory;

	/**
	 * Each call overwrites the same test.jnlp, so a descriptor only reflects the latest XML.
	 */
	private JNLPDescriptor parse(String xml) throws Exception {
		File file = new File(directory, "test.jnlp");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return new JNLPParser().parse(file);
	}

	private static List<String> hrefs(List<JNLPResource> resources) {
		return resources.stream().map(JNLPResource::getHref).collect(Collectors.toList());
	}

	@Test
	void readsTheSectionsForThisSystemOnly() throws Exception {
		// Three sections: one without os or arch, one for another OS that must be skipped, and one
		// built from this JVM's os.name and os.arch so it always applies.
		JNLPDescriptor jnlp = parse("<jnlp codebase='http://server/pro'>"
				+ "<resources><j2se version='1.8+'/><jar href='lib/help.jar' download='lazy'/><jar href='lib/app.jar' main='true'/>"
				+ "<property name='axial.version' value='2.1'/></resources>"
				+ "<resources os='OtherOS'><java version='99+' href='jre/other.zip'/><jar href='lib/other.jar'/></resources>"
				+ "<resources os='" + System.getProperty("os.name") + "' arch='" + System.getProperty("os.arch") + "'>"
				+ "<java version='1.6+' href='jre/this.zip'/><jar href='lib/native.jar'/></resources>"
				+ "<application-desc main-class='com.example.Main'/></jnlp>");

		assertEquals("http://server/pro", jnlp.getCodebase());
		assertEquals("com.example.Main", jnlp.getMainClass());
		// main='true' wins over document order, which would give lib/help.jar.
		assertEquals("lib/app.jar", jnlp.getMainJar().getHref());
		assertEquals(Arrays.asList("lib/help.jar", "lib/app.jar", "lib/native.jar"), hrefs(jnlp.getResources()));
		// The eager list drops help.jar, marked lazy.
		assertEquals(Arrays.asList("lib/app.jar", "lib/native.jar"), hrefs(jnlp.getResources(true)));
		assertEquals("2.1", jnlp.getProperties().getProperty("axial.version"));
		// 1.8+ from the first section is kept over 1.6+, while the runtime href comes from the
		// later section because the first had none.
		assertEquals("1.8+", jnlp.getJavaVersion());

		// The codebase has no trailing slash; getJavaRuntime adds one, so resolving jre/this.zip
		// keeps pro in the path instead of replacing it.
		jnlp.setCodebase("http://localhost:8080/beta/pro");
		assertEquals("http://localhost:8080/beta/pro/jre/this.zip", jnlp.getJavaRuntime().getHref());

		assertNull(parse("<jnlp codebase='http://server/pro'><resources><jar href='a.jar'/></resources></jnlp>").getJavaRuntime());
		// With no jar marked main, getMainJar falls back to the first one.
		assertEquals("a.jar", parse("<jnlp><resources><jar href='a.jar'/><jar href='b.jar'/></resources></jnlp>").getMainJar().getHref());
		assertThrows(Exception.class, () -> new JNLPParser().parse(new File(directory, "missing.jnlp")));
		assertThrows(Exception.class, () -> parse("<jnlp>"));
	}

	@Test
	void checksTheRequiredJavaVersion() throws Exception {
		// java.version is shared by the whole JVM, so it is saved here and restored in finally.
		String running = System.getProperty("java.version");
		try {
			System.setProperty("java.version", "17.0.15");
			// Split on non-digits, 1.8 gives [1, 8] and 17.0.15 gives [17, 0, 15]; 17 differs from
			// 1 and is greater, so it passes.
			assertTrue(parse("<jnlp><resources><j2se version='1.8+'/></resources></jnlp>").isJavaVersionCompatible());
			assertTrue(parse("<jnlp><resources><j2se version='17+'/></resources></jnlp>").isJavaVersionCompatible());
			// 17 equals 17, then 0 is below 1, so 17.1+ fails.
			assertFalse(parse("<jnlp><resources><j2se version='17.1+'/></resources></jnlp>").isJavaVersionCompatible());
			// Without +, 1.8 must be a prefix of 17.0.15, which it is not.
			assertFalse(parse("<jnlp><resources><j2se version='1.8'/></resources></jnlp>").isJavaVersionCompatible());
			assertTrue(parse("<jnlp><resources><jar href='a.jar'/></resources></jnlp>").isJavaVersionCompatible());

			System.setProperty("java.version", "1.8.0_202");
			// 1.8.0_202 splits into [1, 8, 0, 202], and 1 is below 11.
			assertFalse(parse("<jnlp><resources><j2se version='11+'/></resources></jnlp>").isJavaVersionCompatible());
			assertTrue(parse("<jnlp><resources><j2se version='1.8'/></resources></jnlp>").isJavaVersionCompatible());
		} finally {
			System.setProperty("java.version", running);
		}
	}

	@Test
	void cleanupDeletesTheJarsNoLongerListed() throws Exception {
		File lib = new File(directory, "lib");
		lib.mkdirs();
		for (String name : new String[] { "app.jar", "help.jar", "old.jar", "notes.txt" })
			new File(lib, name).createNewFile();

		// The hrefs are absolute file paths, so cleanup looks in lib; it deletes only old.jar, and
		// notes.txt survives because only .jar names are considered.
		parse("<jnlp><resources><jar href='" + new File(lib, "app.jar") + "'/><jar href='" + new File(lib, "help.jar") + "'/></resources></jnlp>").cleanup();

		assertEquals(Arrays.asList("app.jar", "help.jar", "notes.txt"), Arrays.stream(lib.list()).sorted().collect(Collectors.toList()));
	}
}
