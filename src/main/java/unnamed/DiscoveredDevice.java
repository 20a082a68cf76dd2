/*
 * Plain holder for one device found on the LAN or in a Wi-Fi scan; the parsers fill it field by
 * field, and entries are compared by name and IP.
 */
package unnamed;

public final class DiscoveredDevice {
      public String model;
      public String productName;
      public String versionCode;
      public String macAddress;
      public String platformCode;
      public Boolean isWifiNetwork = Boolean.valueOf(false);
      public String id;
      public String ip;
      public String name;
      public boolean supportsAdoption = false;
      public boolean supportsFeature24 = true;
      public boolean supportsFeature25 = true;
      public String ssid;
      public int sourceType;
      public long discoveredAt;

      public DiscoveredDevice() {
            this.name = "";
            this.ip = "";
            this.sourceType = DeviceSourceType.DEFAULT;
      }

      /**
       * Wi-Fi scan entry: id holds the BSSID and name holds the SSID, while ip stays null.
       */
      public DiscoveredDevice(String bssid, String ssid) {
            this.id = bssid;
            this.ssid = ssid;
            this.isWifiNetwork = Boolean.valueOf(true);
            this.name = ssid;
      }

      /**
       * Two entries are equal when their names match and their IPs match, with two null IPs
       * counting as equal; all other fields are ignored.
       */
      @Override
      public final boolean equals(Object obj) {
            if (obj == null) {
                  return false;
            }
            return !(obj instanceof DiscoveredDevice) ? false : this.name.equals(((DiscoveredDevice) obj).name) && java.util.Objects.equals(this.ip, ((DiscoveredDevice) obj).ip);
      }
}
