/*
 * Converts a small wiki-style text into HTML. Each line is matched against heading markers (= to
 * =====), top-level list items (*, -, #), indented sub-items ("  *", "  -", "  #"), blank lines
 * and plain text. A stack of Elements, rooted at the Body, tracks where the next node is added.
 * htmlize(File) writes "<name>.html" beside the input with h2 renamed to h3, and main runs that
 * for each argument.
 */
package com.garverel.update;

import com.garverel.update.html.Body;
import com.garverel.update.html.Break;
import com.garverel.update.html.Element;
import com.garverel.update.html.Header;
import com.garverel.update.html.Html;
import com.garverel.update.html.ListItem;
import com.garverel.update.html.OrderedList;
import com.garverel.update.html.Text;
import com.garverel.update.html.UnorderedList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Stack;

public class WikiUtils {

	// convertir en HTML un texte au format wiki
	public static String htmlize(String message) {
		return htmlize(new StringReader(message));
	}

	private static String htmlize(Reader reader) {

		Html html = new Html();
		Body body = html.getBody();

		Stack<Element> stack = new Stack<>();
		stack.push(body);

		BufferedReader in = new BufferedReader(reader);
		String ligne;
		try {
			while (null != (ligne = in.readLine())) {

				// Longer markers are tested first, so "==Title==" fails the =====, ==== and ===
				// tests and becomes Header(2, "Title"). A bare "==" has length 2 and falls through
				// to level 1 with empty text.
				if (ligne.length() >= 10 && ligne.startsWith("=====") && ligne.endsWith("=====")) {
					stack.peek().add(new Header(5, ligne.substring(5, ligne.length() - 5)));

				} else if (ligne.length() >= 8 && ligne.startsWith("====") && ligne.endsWith("====")) {
					stack.peek().add(new Header(4, ligne.substring(4, ligne.length() - 4)));

				} else if (ligne.length() >= 6 && ligne.startsWith("===") && ligne.endsWith("===")) {
					stack.peek().add(new Header(3, ligne.substring(3, ligne.length() - 3)));

				} else if (ligne.length() >= 4 && ligne.startsWith("==") && ligne.endsWith("==")) {
					stack.peek().add(new Header(2, ligne.substring(2, ligne.length() - 2)));

				} else if (ligne.length() >= 2 && ligne.startsWith("=") && ligne.endsWith("=")) {
					stack.peek().add(new Header(1, ligne.substring(1, ligne.length() - 1)));

				} else if (ligne.startsWith("  *") || ligne.startsWith("  -") || ligne.startsWith("  #")) {

					// A sublist is opened only when the top of the stack is a ListItem with
					// depth() 3. Because sub-items are never pushed, later indented lines join the
					// same sublist.
					if (stack.peek() instanceof ListItem && stack.peek().depth() == 3) {
						Element list = ligne.startsWith("  #") ? new OrderedList() : new UnorderedList();
						stack.peek().add(list);
						stack.push(list);
					}

					ListItem item = new ListItem(ligne.substring(3));
					stack.peek().add(item);

				} else if (ligne.startsWith("*") || ligne.startsWith("-") || ligne.startsWith("#")) {

					// Leaves any open sublist before a top-level item is added. A new list is
					// started only if the top is not already a list, and # picks an ordered one.
					while (!(stack.peek() instanceof Body) && stack.peek().depth() > 2)
						stack.pop();

					if (!(stack.peek() instanceof UnorderedList) && !(stack.peek() instanceof OrderedList)) {
						Element list = ligne.startsWith("#") ? new OrderedList() : new UnorderedList();
						stack.peek().add(list);
						stack.push(list);
					}

					ListItem item = new ListItem(ligne.substring(1));
					stack.peek().add(item);
					// The item is pushed so that following indented lines can open a sublist under
					// it.
					stack.push(item);

				} else if (ligne.trim().length() == 0) {

					if (stack.peek() instanceof Body)
						stack.peek().add(new Break()); // preserve les sauts de ligne à l'affichage

					// A blank line closes every open list. The Break is added only when no list
					// was open.
					while (!(stack.peek() instanceof Body))
						stack.pop();

				} else
					stack.peek().add(new Text(ligne));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return html.toHTML();
	}

	public static void htmlize(File file) throws Exception {

		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
		// Both "<h2>" and "</h2>" contain "h2>", so each level-2 heading becomes level 3. Other
		// levels are left unchanged.
		String htmlized = htmlize(in).replaceAll("h2>", "h3>"); // simuler une racine : <h2> -> <h3>
		in.close();

		// Only the last extension is replaced, so notes.v1.txt becomes notes.v1.html. The output
		// is written in ISO-8859-1, the same encoding used to read the input.
		File targetFile = new File(file.getParent(), file.getName().replaceAll("\\.[^.]*$", "") + ".html");
		Writer out = new OutputStreamWriter(new FileOutputStream(targetFile), "ISO-8859-1");
		out.write(htmlized);
		out.close();
	}

	public static void main(String[] args) throws Exception {

		for (String filename : args) {
			File file = new File(filename);
			if (file.exists())
				htmlize(file);
			else
				System.err.println("Fichier non trouvé : " + filename);
		}
	}
}
