package com.garverel.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Processus fils des tests (serveur stand-in de stubs/, lanceur) dont la sortie est lue au fil de l'eau. */
public class ChildProcess implements AutoCloseable {

	public static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

	private final Process process;
	private final StringBuffer output = new StringBuffer();

	public ChildProcess(File directory, String... command) throws IOException {
		process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null)
					output.append(line).append('\n');
			} catch (IOException e) {
				output.append(e).append('\n');
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** le serveur de mise à jour de stubs/ sur un port libre, servant root (en HTTPS avec un key store et son mot de passe) */
	public static ChildProcess server(File root, String... keystore) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "stubs/UpdateServer.java", root.getPath(), "0"));
		command.addAll(Arrays.asList(keystore));
		ChildProcess server = new ChildProcess(new File("."), command.toArray(new String[0]));
		server.waitFor("UpdateServer port");
		return server;
	}

	/** un lanceur démarré comme dans le README, dans le répertoire d'installation */
	public static ChildProcess launcher(File directory, String... arguments) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(arguments));
		return new ChildProcess(directory, command.toArray(new String[0]));
	}

	public int port() throws InterruptedException {
		String line = waitFor("UpdateServer port");
		return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	/** attend une ligne de sortie contenant text et la retourne */
	public String waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			for (String line : output.toString().split("\n"))
				if (line.contains(text))
					return line;
			Thread.sleep(100);
		}
		throw new AssertionError("\"" + text + "\" attendu dans la sortie :\n" + output);
	}

	public String getOutput() {
		return output.toString();
	}

	public boolean isAlive() {
		return process.isAlive();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
