/*
 * Represents one remote file, addressed by a base URL plus a relative path, and compares it with a
 * local copy before downloading it. The metadata comes from a single HEAD request. The getters,
 * isNewer and isContentChanged all cache it on first use. update() runs that check and calls
 * download(), which streams the body into a .part file, or unpacks a pack200-gzip body into a JAR,
 * and then swaps the file in. getContent() reads a small text resource fully into memory.
 */
package com.garverel.update;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.input.BoundedInputStream;

public class URLResource {

	/**
	 * Always ends with '/', so getURL resolves path inside it: base .../a/b/ plus x.jar gives
	 * .../a/b/x.jar, whereas without the slash the segment b would be replaced.
	 */
	private String context;
	private String path;
	/**
	 * Sent only with the HEAD request in init, as the x-timestamp header; download and getContent
	 * don't send it.
	 */
	private int timestamp;
	private long lastModified;
	private int contentLength;
	private String contentDigest;

	/**
	 * Set only after a HEAD request succeeds, so a failed init leaves it false and the next getter
	 * tries the request again.
	 */
	private boolean initialized;

	public URLResource(String context, String path, int timestamp) {
		this.context = context + "/";
		this.path = path;
		this.timestamp = timestamp;
	}

	/**
	 * Fills lastModified, contentLength and contentDigest from response headers at most once per
	 * instance. HttpURLConnection reports -1 for a missing length and 0 for a missing
	 * Last-Modified.
	 */
	private void init() throws IOException {
		if (!initialized) {
			HttpURLConnection conn = null;
			try {
				URL url = getURL();

				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("HEAD");
				conn.setRequestProperty("x-timestamp", "" + timestamp);
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(30000);

				// Any status of 400 or above becomes an HttpException, and the fields stay unset.
				int code = conn.getResponseCode();
				if (code >= 400)
					throw new HttpException(url, code, conn.getResponseMessage());

				lastModified = conn.getLastModified();
				contentLength = conn.getContentLength();
				contentDigest = conn.getHeaderField("Content-MD5-hex");
				initialized = true;

			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	}

	public String getContext() {
		return context;
	}

	public String getPath() {
		return path;
	}

	public URL getURL() {
		try {
			// Spaces are the only characters escaped, so a path like "my file.jar" becomes
			// "my%20file.jar". Other reserved characters pass through as they are.
			return new URL(new URL(context), path.replaceAll(" ", "%20"));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public long getLastModified() throws IOException {
		init();
		return lastModified;
	}

	public int getContentLength() throws IOException {
		init();
		return contentLength;
	}

	public String getContentDigest() throws IOException {
		init();
		return contentDigest;
	}

	/**
	 * A missing local file always counts as changed. If the server sent a digest header, the MD5
	 * of the file decides. Otherwise the code falls back to comparing timestamps.
	 */
	public boolean isContentChanged(File file) throws IOException {
		init();
		if (!file.exists())
			return true;
		if (contentDigest != null)
			return !contentDigest.equals(FileUtils.md5(file));
		else
			return isNewer(file);
	}

	public boolean isNewer(File file) throws IOException {
		init();
		// With no Last-Modified header, lastModified is 0, so an existing file with a normal
		// timestamp is never reported as newer.
		return file.lastModified() < lastModified;
	}

	public void update(File file, DownloadListener listener) throws IOException {
		if (isContentChanged(file))
			download(file, listener);
	}

	public void download(File dest, DownloadListener listener) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		dest.getAbsoluteFile().getParentFile().mkdirs();
		// The body goes to "<dest>.part" first, and dest is touched only by FileUtils.replace
		// after the whole body has been written.
		File temp = new File(dest.getPath() + ".part");

		try {
			URL url = getURL();

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);

			if (conn.getResponseCode() >= 400)
				throw new HttpException(url, conn.getResponseCode(), conn.getResponseMessage());

			int currentLength = 0, increment;
			int contentLength = conn.getContentLength();
			long lastModified = conn.getLastModified();

			if (listener != null)
				listener.update(new DownloadEvent(dest.getName(), 0, contentLength, 0));

			in = new BufferedInputStream(conn.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(temp));

			// For pack200-gzip, the body is gunzipped and unpacked into a JAR. The listener then
			// gets just two events, a start event and a final one reporting contentLength.
			if ("pack200-gzip".equals(conn.getHeaderField("Content-Encoding"))) {
				out = new JarOutputStream(out);

				Pack200.Unpacker unpacker = Pack200.newUnpacker();
				unpacker.unpack(BoundedInputStream.builder().setInputStream(new GZIPInputStream(in)).get(), (JarOutputStream) out);

				if (listener != null)
					listener.update(new DownloadEvent(dest.getName(), contentLength, contentLength, contentLength));

			} else {

				byte[] buffer = new byte[2048];

				// Plain copy in 2048-byte chunks. Each chunk sends the running total and the chunk
				// size to the listener.
				while ((increment = in.read(buffer)) != -1) {
					currentLength += increment;

					if (listener != null)
						listener.update(new DownloadEvent(dest.getName(), currentLength, contentLength, increment));

					out.write(buffer, 0, increment);
				}
			}

			out.flush();
			// The stream is closed before the timestamp is set, so no later write can overwrite
			// the server's Last-Modified value. That value is what later isNewer checks compare
			// against.
			out.close();
			temp.setLastModified(lastModified);
			FileUtils.replace(temp, dest);

		} finally {
			// Closes the streams again here so they are released when an exception ends the
			// transfer early.
			if (out != null)
				out.close();

			if (in != null)
				in.close();
		}
	}

	public String getContent() throws IOException {
		StringWriter out = new StringWriter();
		URL url = getURL();
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);

		if (conn.getResponseCode() >= 400)
			throw new HttpException(url, conn.getResponseCode(), conn.getResponseMessage());

		// Decoded as ISO-8859-1, and every line is rejoined with "\n". Line endings are therefore
		// normalized, and the result ends with a newline unless the body is empty.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.ISO_8859_1))) {
			String ligne;
			while ((ligne = in.readLine()) != null) {
				out.write(ligne);
				out.write("\n");
			}
		}
		out.flush();
		out.close();
		return out.getBuffer().toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof URLResource))
			return false;
		// Equality and hashCode depend only on the resolved URL, so resources with the same
		// context and path match whatever their timestamp.
		return getURL().equals(((URLResource) o).getURL());
	}

	@Override
	public int hashCode() {
		return getURL().hashCode();
	}

}
