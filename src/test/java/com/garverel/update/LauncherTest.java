/*
 * Runs both launchers in child JVMs against local servers and checks what they leave in a
 * temporary install directory and in its updater.log. One site server is started for the whole
 * class. The first test also copies a codebase into its own directory, rewrites the served
 * descriptor to the new server's URL and serves it itself. Each run waits for the launched
 * application to print its jnlp.codebase line before closing the child, so later checks see a
 * finished installation. Tests chain runs in order: a first install, an update that downloads
 * nothing, a resumed install after a jar is deleted, and a run with the no-update flag.
 */
package com.garverel.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Les deux lanceurs, lancés dans un JVM fils contre le serveur stand-in de stubs/. */
class LauncherTest {

	/** stubs/site, dont serve.sh construit les jars */
	private static ChildProcess site;

	@TempDir
	File install;

	@BeforeAll
	static void serveSite() throws Exception {
		site = new ChildProcess(new File("."), "bash", "stubs/serve.sh", "0");
	}

	@AfterAll
	static void stopSite() throws Exception {
		site.close();
	}

	/**
	 * Reaching the application's jnlp.codebase line means the launcher got through updating to
	 * launching; the closed process is returned so its output can still be read.
	 */
	private ChildProcess run(String... arguments) throws Exception {
		ChildProcess launcher = ChildProcess.launcher(install, arguments);
		launcher.waitFor("jnlp.codebase=");
		launcher.close();
		return launcher;
	}

	/**
	 * Later checks rely on this file holding only the latest run: "codebase" logged by earlier
	 * runs must be absent after a no-update run.
	 */
	private String log() throws IOException {
		return new String(Files.readAllBytes(new File(install, "updater.log").toPath()), StandardCharsets.UTF_8);
	}

	/** le répertoire d'installation ne doit pas devenir modifiable par les autres utilisateurs */
	private void assertNotWritableByOthers() throws IOException {
		assertFalse(Files.getPosixFilePermissions(install.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}

	private void write(String path, String text) throws IOException {
		File file = new File(install, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void updaterInstallsUpdatesResumesAndLaunches(@TempDir Path root) throws Exception {
		site.port();
		Path codebase = root.resolve("webupdate/beta/pro");
		Path source = Paths.get("stubs/site/webupdate/beta/pro");
		Files.createDirectories(codebase.getParent());
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields a directory before its contents, so each directory is copied, as
			// an empty one, before the files inside it.
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, codebase.resolve(source.relativize(file).toString()));
		}
		try (ChildProcess server = ChildProcess.server(root.toFile())) {
			String url = "http://localhost:" + server.port() + "/webupdate/beta/pro";
			Path jnlp = codebase.resolve("axialfinance-pro.jnlp");
			// The served descriptor names a fixed codebase on port 8080; it is rewritten to this
			// server's chosen port so downloads come from here.
			Files.write(jnlp, new String(Files.readAllBytes(jnlp), StandardCharsets.UTF_8).replace("http://localhost:8080/webupdate/beta/pro", url).getBytes(StandardCharsets.UTF_8));
			write("axialfinance-pro.jnlp", "<jnlp codebase=\"" + url + "\"/>");
			// A jar the server does not list; the update must delete it.
			write("lib/obsolete.jar", "");

			run(Updater.class.getName());
			assertTrue(new File(install, "lib/axialfinance-pro.jar").exists() && new File(install, "lib/help.jar").exists());
			assertTrue(new File(install, "axialfinance.sh").exists());
			assertFalse(new File(install, "lib/obsolete.jar").exists());
			assertTrue(log().contains("Lancement de l'application..."), log());
			assertNotWritableByOthers();

			// Second run with nothing changed: only the up-to-date message, no download.
			run(Updater.class.getName());
			assertTrue(log().contains("L'application est à jour") && !log().contains("Téléchargement de"), log());

			// installation interrompue : un jar manque
			new File(install, "lib/help.jar").delete();
			run(Updater.class.getName());
			assertTrue(log().contains("reprise de l'installation"), log());
			assertTrue(new File(install, "lib/help.jar").exists());

			// Updater takes --noupdate, while LiveTraderUpdater below takes --no-update; neither
			// may contact the codebase.
			run(Updater.class.getName(), "--noupdate");
			assertFalse(log().contains("codebase"), log());
		}
	}

	@Test
	void liveTraderUpdaterInstallsUpdatesAndLaunches() throws Exception {
		String codebase = "http://localhost:" + site.port() + "/livetrader/";
		write("lib/obsolete.jar", "");

		// The codebase reaches the child as a system property, and the application echoes it in
		// its output.
		ChildProcess launcher = run("-Djnlp.codebase=" + codebase, LiveTraderUpdater.class.getName());
		assertTrue(launcher.getOutput().contains("jnlp.codebase=" + codebase), launcher.getOutput());
		assertTrue(new File(install, "lib/livetrader.jar").exists() && new File(install, "livetrader.sh").exists());
		assertFalse(new File(install, "lib/obsolete.jar").exists());
		assertTrue(log().contains("Lancement de l'application..."), log());
		assertNotWritableByOthers();

		run("-Djnlp.codebase=" + codebase, LiveTraderUpdater.class.getName());
		assertTrue(log().contains("L'application est à jour") && !log().contains("Téléchargement de"), log());

		run("-Djnlp.codebase=" + codebase, LiveTraderUpdater.class.getName(), "--no-update");
		assertFalse(log().contains("codebase"), log());
	}

	@Test
	void runtimeUpgradeWithoutDescriptorIsLoggedNotThrown() throws Exception {
		site.port();
		File lib = new File(install, "lib");
		lib.mkdirs();
		Files.copy(Paths.get("stubs/site/livetrader/lib/livetrader.jar"), new File(lib, "livetrader.jar").toPath());

		// Only the application jar is installed, with no descriptor; with os.name forced to
		// Windows 10, headless mode and no update, the run must reach the message about an
		// unspecified runtime package without a NullPointerException.
		try (ChildProcess launcher = ChildProcess.launcher(install, "-Dos.name=Windows 10", "-Djava.awt.headless=true", LiveTraderUpdater.class.getName(), "--noupdate")) {
			launcher.waitFor("Package d'installation du JRE non sp");
			assertFalse(launcher.getOutput().contains("NullPointerException"), launcher.getOutput());
		}
	}

	@Test
	void failedLaunchShowsTheErrorDialog() throws Exception {
		// Against an empty install directory the launch fails, and the error must surface as a
		// dialog, not as an uncaught exception.
		try (ChildProcess launcher = ChildProcess.launcher(install, Updater.class.getName())) {
			launcher.waitFor("Erreur au lancement de l'application");
			Thread.sleep(1000);
			// la boîte de dialogue modale retient le lanceur
			assertTrue(launcher.isAlive() && !launcher.getOutput().contains("Exception in thread"), launcher.getOutput());
		}
	}
}
