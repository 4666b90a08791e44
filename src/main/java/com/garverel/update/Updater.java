/*
 * Startup entry point that refreshes a locally installed application from a remote codebase and
 * then starts it in the same JVM. main runs init and reads the local JNLP descriptor. Unless the
 * install is a demo or --noupdate/--no-update is given, it then calls upgrade: isUpdateRequired
 * fetches and validates the remote descriptor, after which upgradeExecutables and upgradeLibraries
 * refresh the launch files and JARs. A daemon thread updates the bundled Java runtime while launch
 * loads the main class, through the descriptor's class loader or through a loader over lib when no
 * descriptor is available. Every URLResource created here uses epochExecutedAt as its timestamp.
 */
package com.garverel.update;

import com.garverel.jnlp.JNLPDescriptor;
import com.garverel.jnlp.JNLPParser;
import com.garverel.jnlp.JNLPResource;
import com.garverel.update.logging.LogConfiguration;
import com.garverel.update.ssl.SocketFactories;
import com.garverel.update.ui.UpdaterFrame;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.SystemUtils;

public class Updater {

	private Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Messages for the dialogs and the progress window come from the "updater" bundle for the
	 * default locale.
	 */
	private ResourceBundle bundle = PropertyResourceBundle.getBundle("updater", Locale.getDefault(), getClass().getClassLoader());

	/**
	 * Start time in whole seconds since the epoch. It is computed once per Updater and passed to
	 * every URLResource it builds.
	 */
	private int epochExecutedAt = (int) (System.currentTimeMillis() / 1000);

	public static void main(String[] args) {

		long t0 = System.currentTimeMillis();

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Installed before any connection is opened, so every HTTPS request from this JVM,
		// including the update checks below, uses this socket factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(SocketFactories.getArianeCertificationAuthoritySocketFactory());
		
		List<String> params = new ArrayList<>(Arrays.asList(args));

		boolean update = !params.contains("--noupdate") && !params.contains("--no-update");
		
		Updater updater = new Updater();
		updater.init();

		// Read first so the application can still start from the local descriptor when updating is
		// skipped.
		JNLPDescriptor jnlp = updater.getLocalJNLPDescriptor();

		// A demo install, or one whose variant can't be found, is never updated.
		if (!updater.isDemo() && update)
			jnlp = updater.upgrade();

		updater.log.info("Mise à jour terminée en " + (System.currentTimeMillis() - t0) + " ms");

		JNLPDescriptor finalJnlp = jnlp;
		// The runtime is updated in the background. Because the thread is a daemon, it never keeps
		// the JVM alive once the application exits.
		Thread thread = new Thread(() -> {
			updater.upgradeRuntime(finalJnlp);
			JavaRuntime.cleanup(new File("jre"));
		}, "Java Runtime Update");
		thread.setDaemon(true);
		thread.start();

		updater.launch(jnlp);
	}

	public void init() {

		// Makes the working directory writable by its owner before logging is set up and files are
		// downloaded into it.
		FileUtils.chmod("u+w", "./");
		LogConfiguration.configure();
		log.info("Nimbus Labs Updater, Copyright (C) 2006-" + Calendar.getInstance().get(Calendar.YEAR) + " Nimbus Labs");
		log.info(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		log.info(System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
		log.info("");
	}

	private String getCodeBase(String variant) {

		String stage = "beta";

		// When the AXIALDEV environment variable exists, a local development server overrides
		// every other choice. Otherwise the codebase of the local descriptor is used, and the
		// fixed default applies only when there is no readable descriptor.
		if (System.getenv("AXIALDEV") != null)
			return "http://localhost:8080/webupdate/" + stage + "/" + variant;

		JNLPDescriptor jnlp = getLocalJNLPDescriptor();
		if (jnlp != null)
			return jnlp.getCodebase();

		return "https://update.vendor.example/" + stage + "/" + variant;
	}

	/**
	 * Returns the descriptor the application should be launched with. It can be null when no local
	 * descriptor exists or the one on disk can't be parsed.
	 */
	private JNLPDescriptor upgrade() {

		String variant = getVariant();
		log.info("variante: " + variant);

		String codebase = getCodeBase(variant);
		log.info("codebase: " + codebase);
		log.info("");

		JNLPDescriptor jnlp = null;
		File file = new File("axialfinance-" + variant + ".jnlp");
		// This check can replace the local descriptor with the remote one, so the file is parsed
		// only after it.
		boolean update = isUpdateRequired(codebase, file);

		if (file.exists()) {
			try {
				jnlp = new JNLPParser().parse(file);
				jnlp.setCodebase(codebase);
			} catch (Exception e) {
				log.log(Level.SEVERE, "Impossible de lire le descripteur JNLP " + file.getName(), e);
				// An unreadable descriptor is deleted and updating is turned off for this run. The
				// next run then sees a missing file and downloads it again.
				file.delete();
				update = false;
			}
		}

		if (update) {
			upgradeExecutables(codebase);
			upgradeLibraries(jnlp);
		}

		return jnlp;
	}

	/**
	 * Returns true when the libraries should be refreshed. The first phase runs when the remote
	 * descriptor differs from the local file: the new descriptor is downloaded to a .temp file,
	 * parsed, and checked for Java compatibility. Only then does it replace the local file. The
	 * second phase runs when the descriptor is unchanged: it looks for an interrupted install.
	 * Errors in the first phase disable the update, while errors in the second force one.
	 */
	private boolean isUpdateRequired(String codebase, File file) {
		File temp = new File(file.getParentFile(), file.getName() + ".temp");
		URLResource remoteDescriptor = new URLResource(codebase, file.getName(), epochExecutedAt);

		try {
			// Both checks share the same cached HEAD response, so this costs at most one request.
			boolean descriptorChanged = remoteDescriptor.isNewer(file) || remoteDescriptor.isContentChanged(file);
			if (descriptorChanged) {
				log.info("Nouveau fichier JNLP détecté (" + file.getName() + ")");
				// The .temp file normally doesn't exist, so isContentChanged treats it as changed
				// and update() always downloads it.
				remoteDescriptor.update(temp, null);

				JNLPDescriptor jnlp = new JNLPParser().parse(temp);
				jnlp.setCodebase(codebase);

				if (!jnlp.isJavaVersionCompatible()) {
					log.warning("La version de Java requise par le nouveau descripteur JNLP (" + jnlp.getJavaVersion()
							+ ") n'est pas compatible avec la version installée");
					// The local descriptor is left unchanged, so the installed version keeps
					// running.
					return false;
				}

				log.info("La compatibilité de la nouvelle version avec le système a été vérifiée");
				FileUtils.replace(temp, file);
				return true;
			}

		} catch (Exception e) {
			log.log(Level.WARNING, "Impossible de vérifier le descripteur JNLP, mise à jour désactivée", e);
			return false;

		} finally {
			// Runs on every path. After a successful replace the .temp file is already gone.
			temp.delete();
		}

		// détection d'une installation interrompue
		// en comparant les fichiers déclarés dans le JNLP avec les fichiers locaux
		JNLPDescriptor jnlp = getLocalJNLPDescriptor();
		if (jnlp != null) {
			jnlp.setCodebase(codebase);
			URLResource mainjar = new URLResource(codebase, jnlp.getMainJar().getHref(), epochExecutedAt);

			try {
				// Any declared resource missing on disk means the last install stopped partway, so
				// the update is forced.
				for (JNLPResource resource : jnlp.getResources(true)) {
					File f = new File(resource.getHref());
					if (!f.exists()) {
						log.info("Le fichier " + resource.getHref() + " est absent, reprise de l'installation après interruption");
						return true;
					}
				}
				if (mainjar.isContentChanged(new File(jnlp.getMainJar().getHref()))) {
					log.info("Nouvelle version de " + jnlp.getMainJar().getHref() + " détectée, reprise de l'installation après interruption");
					return true;
				}

				log.info("L'application est à jour");
				return false;

			} catch (Exception e) {
				log.log(Level.WARNING, "Impossible de déterminer si l'application est à jour", e);
				return true;
			}
		}

		// No readable local descriptor exists to check against, so updating is the default.
		return true;
	}

	private void launch(JNLPDescriptor jnlp) {
		try {

			if (jnlp == null) {
				log.info("Lancement de l'application sans mise à jour");
				// Without a descriptor, a fixed main class is loaded from the JARs under lib.
				run("com.garverel.axialfinance.Start", getDefaultClassloader());
			} else
				run(jnlp.getMainClass(), jnlp.getClassLoader());

		} catch (Throwable t) {

			log.log(Level.SEVERE, "Erreur au lancement de l'application", t);

			StringWriter out = new StringWriter();
			t.printStackTrace(new PrintWriter(out));

			String title = bundle.getString("message.error.launch.title");
			// The stack trace is shown in the dialog with tabs replaced by four spaces.
			String message = bundle.getString("message.error.launch.body") + "\n\n" + out.toString().replace("\t", "    ");

			JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Refreshes the launch files for the current OS. Each file is downloaded only when its content
	 * differs. The first IOException is logged and skips the remaining files in that branch.
	 */
	private void upgradeExecutables(String codebase) {
		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				// scripts de lancement
				File batfile = new File("axialfinance.bat");
				new URLResource(codebase, batfile.getName(), epochExecutedAt).update(batfile, null);
				File exefile = new File("axialfinance.exe");
				new URLResource(codebase, exefile.getName(), epochExecutedAt).update(exefile, null);
				File exefile64 = new File("axialfinance64.exe");
				new URLResource(codebase, exefile64.getName(), epochExecutedAt).update(exefile64, null);

			} else if (SystemUtils.IS_OS_MAC_OSX) {

				// macOS CF Bundle Launcher
				File contentsDir = new File("../../");
				File macosDir = new File(contentsDir, "MacOS");
				if (macosDir.isDirectory()) {

					// JavaApplicationStub
					{
						File stubFile = new File(macosDir, "JavaApplicationStub");
						URLResource resource = new URLResource(codebase, stubFile.getName(), epochExecutedAt);
						if (resource.isContentChanged(stubFile)) {
							log.info("Mise à jour du launcher macOS (Stub)...");
							resource.update(stubFile, null);
							// A freshly downloaded file carries no execute permission, so it is
							// added after every stub update.
							FileUtils.chmod("+x", stubFile.getAbsolutePath());
						}
					}

					// Info.plist
					{
						File infoplistFile = new File(contentsDir, "Info.plist");
						URLResource resource = new URLResource(codebase, infoplistFile.getName(), epochExecutedAt);
						if (resource.isContentChanged(infoplistFile)) {
							log.info("Mise à jour du launcher macOS (Info.plist)...");
							resource.update(infoplistFile, null);
						}
					}
				}

			} else if (SystemUtils.IS_OS_UNIX) {
				// script de lancement shell
				File shfile = new File("axialfinance.sh");
				new URLResource(codebase, shfile.getName(), epochExecutedAt).update(shfile, null);
			}

		} catch (IOException e) {
			log.log(Level.WARNING, "Une erreur est survenue pendant le téléchargement du fichier de lancement", e);
		}
	}

	/**
	 * Returns true when there is nothing to do (a null descriptor) or the download completed. It
	 * returns false when no resource needs an update or the download did not finish; upgrade
	 * ignores the result.
	 */
	private boolean upgradeLibraries(JNLPDescriptor jnlp) {
		if (jnlp == null)
			return true;

		log.info("Mise à jour détectée, vérification des " + jnlp.getResources().size() + " ressources de l'application...");

		ResourcesUpdater resourcesUpdater = new ResourcesUpdater(new File("."));
		for (JNLPResource resource : jnlp.getResources())
			resourcesUpdater.addResource(new URLResource(jnlp.getCodebase(), resource.getHref(), epochExecutedAt));

		if (!resourcesUpdater.hasUpdates())
			return false;

		URLResource mainjar = new URLResource(jnlp.getCodebase(), jnlp.getMainJar().getHref(), epochExecutedAt);
		// The changelog and release banner are shown only when the main JAR itself changes. Other
		// library updates open the window in its simpler mode.
		boolean upgrade = resourcesUpdater.isUpdated(mainjar);

		UpdaterFrame frame = new UpdaterFrame(!upgrade, "axial", bundle);

		if (upgrade) {

			String changelogs;
			String lang = Locale.getDefault().getLanguage().equals("fr") ? "fr" : "en";
			String version = jnlp.getProperties().getProperty("axial.version");
			String variant = getVariant();
			// The changelog is looked up under changes/<lang>/<variant>/. French locales get "fr",
			// and every other language gets "en".
			URLResource changelog = new URLResource(jnlp.getCodebase() + "/changes/" + lang + "/" + variant, "changes-" + variant + "-" + version + ".txt", epochExecutedAt);

			try {
				changelogs = changelog.getContent();
			} catch (IOException e) {
				changelogs = "";
				log.log(Level.WARNING, "Impossible d'obtenir les notes de mise à jour", e);
			}

			frame.setMessage("=Axial Finance, " + bundle.getString("message.update") + " " + version + " =\n" + changelogs);
		}

		long totalLength = resourcesUpdater.getUpdateLength();
		// Bytes to megabytes, truncated to two decimals: 5,400,000 bytes is 5.1498 MB, times 100
		// gives 514.98, cast to 514, and divided by 100 gives 5.14.
		log.info("Taille du téléchargement : " + ((int) ((totalLength / 1024F / 1024F) * 100)) / 100F + " M");
		frame.update(new DownloadEvent(null, 0, (int) totalLength, 0));

		boolean completed = resourcesUpdater.update(frame);
		if (!completed)
			return false;

		// Runs only after a complete download, so JARs are not deleted while files are still
		// missing.
		jnlp.cleanup(); // supprimer les JAR qui seraient en trop
		frame.done(); // fermer la fenêtre de progression
		return true;
	}

	private void upgradeRuntime(JNLPDescriptor jnlp) {
		// Only Windows and macOS get a managed runtime, installed into ./jre. Other systems keep
		// whatever JVM launched the updater.
		if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC) {
			JNLPResource runtime = jnlp == null ? null : jnlp.getJavaRuntime();
			if (runtime == null || runtime.getHref() == null)
				log.info("Package d'installation du JRE non spécifié dans le fichier JNLP pour ce système");
			else
				JavaRuntime.install(runtime.getHref(), new File("jre"));
		}
	}

	private JNLPDescriptor getLocalJNLPDescriptor() {
		File file = FileUtils.findFile(new File("."), "axialfinance*.jnlp");
		// An empty descriptor file is treated the same as a missing one.
		if (file != null && file.length() > 0)
			try {
				return new JNLPParser().parse(file);
			} catch (Exception e) {
				log.log(Level.WARNING, "Impossible de lire le descripteur JNLP local : " + file, e);
			}
		return null;
	}

	private String getVariant() {

		File file = FileUtils.findFile(new File("lib"), "axialfinance*.jar");

		if (file == null)
			file = FileUtils.findFile(new File("."), "axialfinance*.jnlp");

		if (file == null) {
			log.warning("Impossible de déterminer la variante");
			return null;
		}

		// Takes the text between the "axialfinance-" prefix and the first dot:
		// "axialfinance-x-demo.jnlp" gives "x-demo". The JAR under lib takes precedence over the
		// descriptor.
		return file.getName().substring("axialfinance-".length(), file.getName().indexOf("."));
	}

	private boolean isDemo() {
		String variant = getVariant();
		return variant == null || variant.endsWith("-demo");
	}

	/**
	 * lancement de l'application
	 */
	public void run(final String mainclass, final ClassLoader loader) throws Exception {

		log.info("Lancement de l'application...");

		// Both the calling thread and the event dispatch thread get the application loader before
		// the main class is loaded. invokeAndWait blocks until the new event queue has been
		// pushed.
		Thread.currentThread().setContextClassLoader(loader);

		// nouvelle file d'événements AWT utilisant le ClassLoader de l'application
		SwingUtilities.invokeAndWait(() -> {
			Thread.currentThread().setContextClassLoader(loader);
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue());
		});

		Class<?> cls = loader.loadClass(mainclass);
		// Calls the static main with a single null argument in place of a String array.
		cls.getMethod("main", String[].class).invoke(null, new Object[] { null });
	}

	/**
	 * ClassLoader par défaut, utilise tous les jars du répertoire lib pour l'installation déjà existante
	 */
	public ClassLoader getDefaultClassloader() {
		// The loader covers the JARs under lib, and its parent is the current thread's context
		// loader.
		return new DirectoryClassLoader(new File("lib"), Thread.currentThread().getContextClassLoader());
	}
}
