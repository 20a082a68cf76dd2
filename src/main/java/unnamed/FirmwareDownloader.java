/*
 * Fetches the firmware server's JSON answer over HTTP and returns its version, leaving the file's
 * address in url for the caller to read next. getLatestVersion turns every failure into null, so
 * callers need only a null check.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the firmware server for the latest firmware: its answer is a JSON object with the
 * version and the address of the file ({"version": "...", "url": "..."}). The server's address
 * is the setting mpower.firmware.url; with none set there is nothing to ask.
 */
public final class FirmwareDownloader {

	/**
	 * Set by fetchLatestVersion before the version is read, so it keeps its previous value when a
	 * reply lacks url.
	 */
	public String url = null;

	public final String fetchLatestVersion() throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mpower.firmware.url")).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			final JSONObject latest = new JSONObject(readAll(connection.getInputStream()));
			this.url = latest.getString("url");
			return latest.getString("version");
		} catch (final JSONException e) {
			// Wrapping the JSON failure lets getLatestVersion's single IOException catch cover bad
			// replies as well as network errors.
			throw new IOException(e);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * null when the server could not be asked.
	 */
	public final String getLatestVersion() {
		try {
			return fetchLatestVersion();
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads until read returns -1, closes the stream and decodes the bytes as UTF-8; GeocodeHelper
	 * reuses it for its replies.
	 */
	static String readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
