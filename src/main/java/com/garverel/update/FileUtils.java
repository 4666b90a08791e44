package com.garverel.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.SystemUtils;

/** Opérations sur les fichiers locaux. */
public class FileUtils {

	private static Logger log = Logger.getLogger(FileUtils.class.getName());

	/** Change les droits d'un fichier (Unix et macOS uniquement). */
	public static void chmod(String mode, String path) {
		if (!SystemUtils.IS_OS_UNIX)
			return;
		try {
			int code = Runtime.getRuntime().exec(new String[] { "chmod", mode, path }).waitFor();
			if (code != 0)
				log.warning("chmod " + mode + " " + path + " a échoué (code " + code + ")");
		} catch (Exception e) {
			log.log(Level.WARNING, "chmod " + mode + " " + path + " a échoué", e);
		}
	}

	/** Déplace source à la place de target. */
	public static void replace(File source, File target) throws IOException {
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Premier fichier, par ordre de nom, correspondant au motif (* pour n'importe quels caractères). */
	public static File findFile(File directory, String pattern) {
		File[] files = directory.listFiles();
		if (files == null)
			return null;
		Arrays.sort(files);
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("\\*", -1))
			regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
		for (File file : files)
			if (file.getName().matches(regex.toString()))
				return file;
		return null;
	}

	/** Empreinte MD5 du fichier, en hexadécimal minuscule. */
	public static String md5(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
			byte[] buffer = new byte[8192];
			while (in.read(buffer) != -1)
				;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** Extrait une archive ZIP dans un répertoire, en rendant les fichiers exécutables si demandé. */
	public static void unzip(String zipfile, File directory, boolean executable) throws IOException {
		try (ZipFile zip = new ZipFile(zipfile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if (executable)
					file.setExecutable(true, false);
			}
		}
	}

	/** Supprime un fichier, ou un répertoire et tout son contenu. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
