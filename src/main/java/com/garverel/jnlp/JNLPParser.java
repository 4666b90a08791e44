/*
 * Turns a JNLP XML file into a JNLPDescriptor. It reads the root codebase and the main class from
 * application-desc. From every resources section that isForThisSystem accepts, it reads the jars,
 * Java version, runtime href and properties. Sections are read in document order, so jars keep
 * that order, and the first Java version and first runtime href seen are kept.
 */
package com.garverel.jnlp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Lecture d'un descripteur JNLP. */
public class JNLPParser {

	public JNLPDescriptor parse(File file) throws ParserConfigurationException, SAXException, IOException {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		JNLPDescriptor jnlp = new JNLPDescriptor();
		jnlp.setCodebase(root.getAttribute("codebase"));

		// Only direct children of the root are read; a resources section nested deeper is ignored.
		for (Element element : children(root)) {
			if (element.getTagName().equals("application-desc"))
				jnlp.mainClass = element.getAttribute("main-class");
			else if (element.getTagName().equals("resources") && isForThisSystem(element))
				parseResources(jnlp, element);
		}
		return jnlp;
	}

	private void parseResources(JNLPDescriptor jnlp, Element resources) {
		for (Element element : children(resources)) {
			// href stays null when absent, so a java element without href leaves javaRuntime free
			// for a later section.
			String href = element.hasAttribute("href") ? element.getAttribute("href") : null;
			switch (element.getTagName()) {
			case "jar":
				jnlp.resources.add(new JNLPResource(href, "true".equals(element.getAttribute("main")), "lazy".equals(element.getAttribute("download"))));
				break;
			case "j2se":
			case "java":
				// The first version is kept even when empty, since a missing attribute reads as an
				// empty string; 1.8+ in a generic section before 1.6+ in an os section keeps 1.8+.
				if (jnlp.javaVersion == null)
					jnlp.javaVersion = element.getAttribute("version");
				if (jnlp.javaRuntime == null && href != null)
					jnlp.javaRuntime = href;
				break;
			case "property":
				// A repeated property name keeps the last value.
				jnlp.properties.setProperty(element.getAttribute("name"), element.getAttribute("value"));
				break;
			}
		}
	}

	/** une section os ou arch ne compte que si le système correspond */
	private boolean isForThisSystem(Element resources) {
		// A missing os or arch reads as an empty string, which every name starts with, so such a
		// section applies on every system; otherwise a prefix of the system value is enough.
		return System.getProperty("os.name").startsWith(resources.getAttribute("os"))
				&& System.getProperty("os.arch").startsWith(resources.getAttribute("arch"));
	}

	private List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element) nodes.item(i));
		return elements;
	}
}
