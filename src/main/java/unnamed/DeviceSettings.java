/*
 * A mutable holder: the constructor assigns its arguments unchecked, so any field may be null, the
 * two Integers included, and readers must handle that.
 */
package unnamed;

/**
 * The values the settings dialog starts with, read from the device's config.
 */
public final class DeviceSettings {
	public String latitude;
	public String longitude;
	public Integer ledLevel;
	public Integer timezoneIndex;

	public DeviceSettings(String latitude, String longitude, Integer ledLevel, Integer timezoneIndex) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.ledLevel = ledLevel;
		this.timezoneIndex = timezoneIndex;
	}
}
