/*
 * Only static int constants, 0 to 2, compared by plain value.
 */
package unnamed;

/**
 * Where a DiscoveredDevice came from.
 */
public final class DeviceSourceType {
	public static final int DEFAULT = 0;
	public static final int DISCOVERY_V1 = 1;
	public static final int XM_FIRMWARE = 2;
}
