/*
 * Checks WikiUtils' wiki-to-HTML conversion and its command-line entry point. The first test
 * compares whole outputs: = and == lines become h1 and h2 headers, a blank line becomes <br>, and
 * indented * items nest lists. The second test converts an ISO-8859-1 file into an .html file
 * beside it, and expects a missing path to be reported on standard error while the other file is
 * still converted.
 */
package com.garverel.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WikiUtilsTest {

	@Test
	void htmlizesHeadersNestedListsTextAndBreaks() {
		String html = WikiUtils.htmlize("=Title=\n==Section==\nintro text\n\n* one\n  * nested\n* two\n");
		assertEquals("<html>\n<body>\n<h1>Title</h1>\n\n<h2>Section</h2>\n\nintro text\n<br>\n"
				+ "<ul>\n  <li>one\n    <ul>\n      <li>nested</li>\n    </ul>\n  </li>\n  <li>two</li>\n</ul>\n\n"
				+ "</body>\n</html>\n", html);

		// lignes faites seulement de signes égal
		assertEquals("<html>\n<body>\n<h2>=</h2>\n\n<h1></h1>\n\n=\n</body>\n</html>\n", WikiUtils.htmlize("=====\n==\n="));
	}

	@Test
	void mainWritesTheHtmlBesideTheFileAndReportsAMissingOne(@TempDir File directory) throws Exception {
		File notes = new File(directory, "changes-pro-1.0.txt");
		// Through main, a == header comes out as h3, one level below htmlize's h2 above, and #
		// items form an ordered list.
		Files.write(notes.toPath(), "==Nouveautés==\n# rapide\n".getBytes(StandardCharsets.ISO_8859_1));
		File missing = new File(directory, "missing.txt");

		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// System.err is swapped to capture the report about the missing file, then restored in the
		// finally.
		System.setErr(new PrintStream(err, true));
		try {
			WikiUtils.main(new String[] { notes.getPath(), missing.getPath() });
		} finally {
			System.setErr(stderr);
		}

		String html = new String(Files.readAllBytes(new File(directory, "changes-pro-1.0.html").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(html.contains("<h3>Nouveautés</h3>") && html.contains("<ol>\n  <li>rapide</li>\n</ol>"), html);
		assertTrue(err.toString().contains(missing.getPath()), err.toString());
	}
}
