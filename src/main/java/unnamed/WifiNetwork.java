package unnamed;

import android.net.wifi.ScanResult;

public final class WifiNetwork
{
	public String bssid;
	public boolean hexKey;
	public int keyIndex;
	public int keyLength;
	public boolean sharedAuth;
	public String security;
	public String ssid;
	public String psk = null;
	public String ciphers;
	/**
	 * Both credentials default to "admin" in either constructor.
	 */
	public String username = "admin";
	public String password = "admin";

	public WifiNetwork()
	{
		security = "none";
		ssid = "";
		ciphers = "CCMP TKIP";
	}

	public WifiNetwork(ScanResult result)
	{
		bssid = result.BSSID;
		ssid = result.SSID;
		security = securityFrom(result);
		// Ciphers are set only for WPA types, so they stay null for scanned open or WEP networks.
		if(security.startsWith("wpa")) ciphers = "CCMP TKIP";
	}

	public static String securityFrom(ScanResult result)
	{
		// Order matters: WEP wins first, EAP yields null, and WPA2 is tested before WPA because a
		// WPA2 capability string also contains "WPA".
		return result.capabilities.contains("WEP") ? "wep" : result.capabilities.contains("EAP") ? null : result.capabilities.contains("WPA2") ? "wpa2" : result.capabilities.contains("WPA") ? "wpa" : "none";
	}

	public final boolean isSecured()
	{
		return !security.equals("none");
	}

	public final boolean isWep()
	{
		return security.equals("wep");
	}

	public final boolean isWpa()
	{
		return security.startsWith("wpa");
	}
}
