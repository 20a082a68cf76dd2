/*
 * Holds one latitude and longitude pair as boxed Doubles that may be null and that callers can
 * change directly.
 */
package unnamed;

public final class Coordinates {
	public Double latitude;
	public Double longitude;

	public Coordinates(final Double latitude, final Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
