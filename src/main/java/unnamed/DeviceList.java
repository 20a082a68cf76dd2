/*
 * Keeps the in-memory list of saved MPowerDevice objects, loaded from a PreferenceStore built on
 * the caller and re-sorted with DeviceComparator after every insertion, and writes changes back
 * through that store. Devices are looked up by their host field, while Wi-Fi scan results are
 * matched against the tail of deviceId. The discovery tasks feed it: LAN results go through
 * indexOfId and updateDeviceIp, and Wi-Fi scans go through filterScanResults. The sockets of all
 * devices can be flattened, numbered, saved and reloaded through the store.
 */
package unnamed;

import android.net.wifi.ScanResult;
import android.util.Log;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.MainActivity;
import com.alvavia.mpower.SocketSortList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DeviceList {
      MainActivity activity;
      /**
       * Set to 1 only by the MainActivity constructor; it stays null for the other two callers.
       */
      Integer mode;
      /**
       * Orders Port entries by number and then name; sortDevices does not use it, since devices
       * are sorted with DeviceComparator.
       */
      public Comparator comparator;
      /**
       * Holds MPowerDevice elements; an index returned by indexOfId stays valid only until the
       * next add, replace or sort.
       */
      public ArrayList devices;
      private DiscoveryScreen screen;
      public PreferenceStore store;

      {
          this.mode = null;
          this.comparator = new EntryOrderComparator(this);
      }

      /**
       * Each constructor builds the store on its own caller and sorts the loaded list at once, so
       * lookups start from sorted order.
       */
      public DeviceList(DiscoveryScreen discoveryScreen) {
            this.screen = discoveryScreen;
            this.store = new PreferenceStore(discoveryScreen);
            this.devices = this.store.getDevices();
            sortDevices();
      }

      public DeviceList(MainActivity mainActivity) {
            this.mode = 1;
            this.activity = mainActivity;
            this.store = new PreferenceStore(mainActivity);
            this.devices = this.store.getDevices();
            sortDevices();
      }

      public DeviceList(SocketSortList socketSortList) {
            this.store = new PreferenceStore(socketSortList);
            this.devices = this.store.getDevices();
            sortDevices();
      }

      /**
       * Suffix match on deviceId, so a three-octet tail such as "77:9a:bc" hits any stored id
       * ending with it; each compared id is logged.
       */
      private boolean hasDeviceWithMac(String str) {
            int i = 0;
            while (i < this.devices.size()) {
                  Log.v("MFI", "Comparing with " + ((MPowerDevice) this.devices.get(i)).deviceId);
                  if (((MPowerDevice) this.devices.get(i)).deviceId.endsWith(str)) {
                        return true;
                  }
                  i++;
            }
            return false;
      }

      private void sortDevices() {
            Collections.sort(this.devices, new DeviceComparator());
      }

      /**
       * Linear search on the host field, not on deviceId; it returns the first matching position
       * or null, never -1, so callers must test for null before unboxing.
       */
      public final Integer indexOfId(String str) {
            int i = 0;
            while (i < this.devices.size()) {
                  if (((MPowerDevice) this.devices.get(i)).host.equals(str)) {
                        return i;
                  }
                  i++;
            }
            return null;
      }

      /**
       * Flattens the sockets array of every device into one new list, device by device in the
       * current sorted order.
       */
      public final ArrayList collectEntries() {
            ArrayList arrayList = new ArrayList();
            int i = 0;
            while (i < this.devices.size()) {
                  arrayList.addAll(Arrays.asList(((MPowerDevice) this.devices.get(i)).sockets));
                  i++;
            }
            return arrayList;
      }

      /**
       * Turns raw Wi-Fi scan results into DiscoveredDevice entries for devices that are neither
       * stored nor already found on the LAN; a null scan list gives an empty result, and the
       * second list is only read.
       */
      public final ArrayList filterScanResults(List list, ArrayList arrayList) {
            ArrayList arrayList2 = new ArrayList();
            if (list != null) {
                  Log.v("MFI", "Last scan result: " + list.size() + " networks found");
                  Iterator it = list.iterator();
                  while (true) {
                        if (!it.hasNext()) {
                              break;
                        }
                        ScanResult scanResult = (ScanResult) it.next();
                        // In a 17-character colon-separated BSSID, index 9 onward is the last
                        // three octets.
                        String str = scanResult.BSSID.substring(9);

                        // The device MAC tail is the BSSID tail with its first octet lowered by one.
                        String bssid;
                        if (str == null || str.length() < 2) {
                            bssid = null;
                        } else {
                            // Worked numbers: "78:9a:bc" becomes "77:9a:bc", "0a:9a:bc" becomes
                            // "09:9a:bc" through the zero pad below, and "00:9a:bc" wraps to "ff:9a:bc".
                            bssid = Integer.toHexString((Integer.decode("0x" + str.substring(0, 2)).intValue() - 1) & 255);
                            if (bssid.length() == 1) {
                                bssid = "0" + bssid;
                            }
                            bssid = bssid + str.substring(2);
                        }

                        Log.v("MFI", "Wifi BSSID " + scanResult.BSSID.substring(9) + " has MAC:" + bssid);

                        // Checks run in order: first a match against stored devices, then the SSID
                        // pattern, then duplicates among the LAN results.
                        if (hasDeviceWithMac(bssid)) {
                            Log.v("MFI", "Wifi BSSID " + scanResult.BSSID.substring(9) + " has MAC:" + bssid + " which is duplicite");
                        } else if (scanResult.SSID == null || scanResult.SSID.length() != 10 || !scanResult.SSID.startsWith("mFi") || !Utils.isHex(scanResult.SSID.substring(4))) {
                            Log.v("MFI", "FILTERED - SSID: " + (scanResult.SSID == null ? "null" : scanResult.SSID) + ", Capabilities: " + (scanResult.capabilities == null ? "null" : scanResult.capabilities) + "(Ubnt equivalent: " + WifiNetwork.securityFrom(scanResult) + "), Frequency: " + String.valueOf(scanResult.frequency));
                        } else {
                            Iterator arrayListIt = arrayList.iterator();
                            boolean duplicate = false;

                            while (true) {
                                if (!arrayListIt.hasNext()) {
                                    break;
                                }
                                MPowerDevice existingDevice = (MPowerDevice) arrayListIt.next();
                                String deviceId = existingDevice.deviceId;
                                // Compares the LAN result's deviceId from index 9 with the derived
                                // tail, so a device seen both over the LAN and over Wi-Fi is
                                // listed once.
                                if (deviceId != null && deviceId.substring(9).equals(bssid)) {
                                    Log.v("MFI", "Wifi BSSID " + scanResult.BSSID.substring(9) + " has MAC:" + bssid + " which is duplicite to other LAN scan result");
                                    duplicate = true;
                                    break;
                                }
                            }

                            if (!duplicate) {
                                StringBuilder logMessage = new StringBuilder();
                                logMessage.append("ACCEPTED - SSID: ");
                                logMessage.append(scanResult.SSID == null ? "null" : scanResult.SSID);
                                logMessage.append(", Capabilities: ");
                                logMessage.append(scanResult.capabilities == null ? "null" : scanResult.capabilities);
                                logMessage.append("(Ubnt equivalent: ");
                                logMessage.append(WifiNetwork.securityFrom(scanResult));
                                logMessage.append("), Frequency: ");
                                logMessage.append(String.valueOf(scanResult.frequency));
                                Log.v("MFI", logMessage.toString());

                                // The entry keeps the raw BSSID as its id and the SSID as its
                                // name, and it has no IP.
                                DiscoveredDevice discoveredDevice = new DiscoveredDevice(scanResult.BSSID, scanResult.SSID);
                                arrayList2.add(discoveredDevice);
                            }
                        }
                  }
            }
            return arrayList2;
      }

      public final MPowerDevice getDevice(int i) {
            return (MPowerDevice) this.devices.get(i);
      }

      public final void storeEntries(ArrayList entryList, int entryType) {
            this.store.saveSockets(entryList, entryType, true);
      }

      /**
       * Appends and re-sorts only when no device has the same host; a known host is not replaced
       * in the list, but the given object is still saved to the store.
       */
      public final void addOrUpdateDevice(MPowerDevice powerDevice) {
            if (indexOfId(powerDevice.host) == null) {
                  this.devices.add(powerDevice);
                  sortDevices();
            }
            this.store.saveDevice(powerDevice);
      }

      /**
       * Matches the discovered id against host; returns true only when a new IP was written and
       * saved.
       */
      public final boolean updateDeviceIp(DiscoveredDevice discoveredDevice) {
            Integer deviceIndex = indexOfId(discoveredDevice.id);
            if (deviceIndex != null) {
                  MPowerDevice device = (MPowerDevice) this.devices.get(deviceIndex.intValue());
                  // An IP equal to the stored one changes nothing and returns false.
                  if (device.ip == null || !device.ip.equals(discoveredDevice.ip)) {
                        if (device.ip == null) {
                              Log.v("MFI", "Updating device " + device.deviceId + " from ip NULL to ip " + discoveredDevice.ip);
                        } else if (device.retryCount > 3 || !device.isProModel()) {
                              Log.v("MFI", "Updating device " + device.deviceId + " from ip " + device.ip + " to ip " + discoveredDevice.ip);
                        } else {
                              return false;
                        }
                        device.setIp(discoveredDevice.ip);
                        this.store.saveDevice(device);
                        return true;
                  }
            }
            return false;
      }

      /**
       * Builds several lines of diagnostic text for each device, including the stored username and
       * password, with a dashed line between devices.
       */
      public final String dumpDevices() {
            Object str;
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < this.devices.size(); i++) {
                  MPowerDevice mPowerDevice = (MPowerDevice) this.devices.get(i);
                  stringBuilder.append("MAC:" + mPowerDevice.deviceId + "\n");
                  stringBuilder.append("Id:" + mPowerDevice.host + "\n");
                  stringBuilder.append("IP-port:" + mPowerDevice.ip + ":" + mPowerDevice.port + "\n");
                  stringBuilder.append("Username:" + mPowerDevice.username + "\n");
                  stringBuilder.append("Password:" + mPowerDevice.password + "\n");
                  stringBuilder.append("Platform:" + mPowerDevice.platform + "\n");
                  stringBuilder.append("Firmware:" + mPowerDevice.firmware + "\n");
                  stringBuilder.append("isLocalDevice:" + mPowerDevice.isLocalDevice + "\n");
                  stringBuilder.append("adoptionInProgress:" + mPowerDevice.adoptionStarted + "\n");
                  stringBuilder.append("validLogin:" + mPowerDevice.controlled + "\n");
                  StringBuilder append = stringBuilder.append("Last connection attempt before ms:");
                  // Shows the milliseconds elapsed since lastTime, or NEVER when no attempt has
                  // been recorded.
                  if (mPowerDevice.lastTime != null) {
                        str = Long.valueOf(System.currentTimeMillis() - mPowerDevice.lastTime.longValue());
                  } else {
                        str = "NEVER";
                  }
                  append.append(str).append("\n");
                  stringBuilder.append("adoptionTimeoutCount:" + mPowerDevice.errorCount + "\n");
                  stringBuilder.append("timeoutCount:" + mPowerDevice.retryCount + "\n");
                  stringBuilder.append("isUpdating:" + mPowerDevice.pending + "\n");
                  stringBuilder.append("deviceStatus:" + mPowerDevice.connectionState + "\n");
                  stringBuilder.append("stats == NULL:" + (mPowerDevice.socketStates == null ? "true" : "false") + "\n");
                  stringBuilder.append("------------------------------------\n\n");
            }
            return stringBuilder.toString();
      }

      public final ArrayList loadEntries(int i) {
            return this.store.loadSocketSettings(i, this);
      }

      /**
       * Replaces the device that has the same host, or appends it, then numbers its sockets after
       * the highest number already saved under keys starting with "s.1." and stores the sockets
       * and the device.
       */
      public final void putDevice(MPowerDevice mPowerDevice) {
            Integer indexOfId = indexOfId(mPowerDevice.host);
            if (indexOfId != null) {
                  this.devices.set(indexOfId.intValue(), mPowerDevice);
            } else {
                  this.devices.add(mPowerDevice);
            }
            sortDevices();
            Map all = this.store.prefs.getAll();
            // Starts at -1 so that with no saved entries the numbering begins at 0; every matching
            // preference must hold an Integer, or the cast throws.
            int i2 = -1;

            for (Map.Entry entry : (java.util.Set<Map.Entry>) all.entrySet()) {
                  if (((String) entry.getKey()).startsWith("s" + '.' + 1 + ".") && i2 < ((Integer) entry.getValue()).intValue()) {
                        i2 = ((Integer) entry.getValue()).intValue();
                  }
            }
            // Example: a highest saved number of 7 and three sockets give the numbers 8, 9 and 10,
            // all enabled.
            int i3 = i2 + 1;
            for (Port port : mPowerDevice.sockets) {
                  port.number = i3;
                  port.enabled = true;
                  i3++;
            }
            this.store.saveSockets(new ArrayList(Arrays.asList(mPowerDevice.sockets)), 1, false);
            this.store.saveDevice(mPowerDevice);
      }

      /**
       * Reloads the stored list and merges it in: unknown hosts are appended, and a host whose
       * adoptedTime differs is replaced by the stored copy. Returns whether anything changed.
       */
      public final boolean mergeStoredDevices() {
            boolean changed = false;
            Iterator it = this.store.getDevices().iterator();

            // The outer loop body runs once and always returns.
            while (true) {
                  Integer deviceIndex;
                  while (it.hasNext()) {
                        MPowerDevice device = (MPowerDevice) it.next();
                        deviceIndex = indexOfId(device.host);
                        if (deviceIndex == null) {
                              this.devices.add(device);
                              changed = true;
                        } else {
                              MPowerDevice currentDevice = (MPowerDevice) this.devices.get(deviceIndex);
                              long currentAdoptTime = currentDevice.adoptedTime;
                              long loadedAdoptTime = device.adoptedTime;
                              if (currentAdoptTime != loadedAdoptTime) {
                                  // Removing and then appending shifts later indexes, so indexOfId
                                  // is recomputed for each stored device rather than cached.
                                  this.devices.remove(deviceIndex.intValue());
                                  this.devices.add(device);
                                  changed = true;
                              }
                        }
                  }

                  // A single sort after the merge restores the order that the appended devices
                  // broke.
                  if (changed) {
                      sortDevices();
                  }

                  return changed;
            }
      }
}
