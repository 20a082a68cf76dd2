/*
 * Sends an address to the geocoding service and turns its JSON reply into Coordinates. The request
 * and the parsing are separate static steps, so parseCoordinates can run on a saved reply without
 * any network.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks an address up with a geocoding web service, whose address is the setting
 * mpower.geocode.url. Its JSON reply lists results, each with geometry.location.lat and lng.
 */
public final class GeocodeHelper {

	public static String requestGeocode(final String address) throws IOException {
		// URLEncoder applies form encoding, so "Main St 1" is sent as address=Main+St+1.
		final URL url = new URL(System.getProperty("mpower.geocode.url") + "?sensor=false&address=" + URLEncoder.encode(address, "UTF-8"));
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			return FirmwareDownloader.readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The first result's location; (0, 0) when the reply holds none.
	 */
	public static Coordinates parseCoordinates(final String response) {
		// Any JSONException, from bad JSON or a missing key, is printed and falls through to (0,
		// 0), which a caller cannot tell apart from a real result at that point.
		try {
			final JSONArray results = new JSONObject(response).getJSONArray("results");
			if (results.length() > 0) {
				final JSONObject location = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
				return new Coordinates(location.getDouble("lat"), location.getDouble("lng"));
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return new Coordinates(0.0, 0.0);
	}
}
