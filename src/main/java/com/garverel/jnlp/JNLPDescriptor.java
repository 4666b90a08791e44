package com.garverel.jnlp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/** Descripteur JNLP : codebase, classe principale, jars, propriétés et version de Java requise. */
public class JNLPDescriptor {

	private Logger log = Logger.getLogger(getClass().getName());

	private String codebase;
	String mainClass;
	List<JNLPResource> resources = new ArrayList<>();
	Properties properties = new Properties();
	String javaVersion;
	/** package d'installation du JRE pour ce système, relatif au codebase */
	String javaRuntime;

	public String getCodebase() {
		return codebase;
	}

	public void setCodebase(String codebase) {
		this.codebase = codebase;
	}

	public String getMainClass() {
		return mainClass;
	}

	/** le jar marqué main="true", sinon le premier */
	public JNLPResource getMainJar() {
		for (JNLPResource resource : resources)
			if (resource.isMain())
				return resource;
		return resources.isEmpty() ? null : resources.get(0);
	}

	public List<JNLPResource> getResources() {
		return resources;
	}

	/** avec eager, seulement les jars qui ne sont pas téléchargés à la demande (download="lazy") */
	public List<JNLPResource> getResources(boolean eager) {
		List<JNLPResource> list = new ArrayList<>();
		for (JNLPResource resource : resources)
			if (!eager || !resource.isLazy())
				list.add(resource);
		return list;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	/**
	 * "1.8+" : cette version ou une plus récente ; sans "+", la version doit être un préfixe de la version de Java installée.
	 */
	public boolean isJavaVersionCompatible() {
		if (javaVersion == null || javaVersion.isEmpty())
			return true;
		String installed = System.getProperty("java.version");
		if (!javaVersion.endsWith("+"))
			return installed.startsWith(javaVersion);

		String[] required = javaVersion.substring(0, javaVersion.length() - 1).split("\\D+");
		String[] actual = installed.split("\\D+");
		for (int i = 0; i < required.length; i++) {
			int r = Integer.parseInt(required[i]);
			int a = i < actual.length ? Integer.parseInt(actual[i]) : 0;
			if (a != r)
				return a > r;
		}
		return true;
	}

	/** le package d'installation du JRE pour ce système, résolu par rapport au codebase, ou null */
	public JNLPResource getJavaRuntime() {
		if (javaRuntime == null)
			return null;
		try {
			URL base = new URL(codebase.endsWith("/") ? codebase : codebase + "/");
			return new JNLPResource(new URL(base, javaRuntime).toString(), false, false);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** ClassLoader sur les fichiers locaux des jars du descripteur */
	public ClassLoader getClassLoader() throws MalformedURLException {
		List<URL> urls = new ArrayList<>();
		for (JNLPResource resource : resources)
			urls.add(new File(resource.getHref()).toURI().toURL());
		return new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());
	}

	/** supprime les jars qui ne sont plus listés dans le descripteur, dans les répertoires qui contiennent ses jars */
	public void cleanup() {
		Set<File> listed = new HashSet<>();
		Set<File> directories = new HashSet<>();
		for (JNLPResource resource : resources) {
			File file = new File(resource.getHref()).getAbsoluteFile();
			listed.add(file);
			directories.add(file.getParentFile());
		}
		for (File directory : directories) {
			File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
			if (jars == null)
				continue;
			for (File jar : jars)
				if (!listed.contains(jar)) {
					log.info("Suppression du fichier " + jar + " qui n'est plus utilisé");
					jar.delete();
				}
		}
	}
}
