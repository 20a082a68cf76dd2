/*
 * Finds devices on the local network by sending a UDP request to both a multicast group and the
 * broadcast address, then collecting replies for a caller-given time. probeDevices owns the
 * sockets and the Wi-Fi multicast lock, and it releases them on return or on failure. Each reply
 * goes through parsePacket, which picks a layout by the first byte, and then through
 * parseV1Packet, which walks typed fields; bytesToInt and formatMac decode numbers and byte
 * strings. The caller's map from id to IP persists across calls and suppresses devices already
 * reported at the same IP.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;

public final class DiscoveryProbe {
      /**
       * Renders bytes as lowercase two-digit hex joined by colons. Example: {0x0a, (byte) 0xff}
       * gives "0a:ff", since a negative Byte prints as its unsigned value. Empty input gives an
       * empty string.
       */
      private static String formatMac(byte[] bArr) {
            StringBuilder stringBuilder = new StringBuilder();
            if (bArr.length == 0) {
                  return stringBuilder.toString();
            }
            stringBuilder.append(String.format("%02x", new Object[]{Byte.valueOf(bArr[0])}));
            for (int i = 1; i < bArr.length; i++) {
                  stringBuilder.append(':');
                  stringBuilder.append(String.format("%02x", new Object[]{Byte.valueOf(bArr[i])}));
            }
            return stringBuilder.toString();
      }

      /**
       * The int is the listening time in milliseconds for each phase. The map, keyed by device id
       * with IP values, is updated in place and returned. Listener calls happen on the calling
       * thread.
       */
      public static HashMap probeDevices(Activity activity, int i, DiscoveryListener discoveryListener, HashMap hashMap) throws IOException, InterruptedException {
            DatagramSocket datagramSocket = null;
            MulticastSocket multicastSocket = null;
            WifiManager.MulticastLock multicastLock = null;
            try {
                  DatagramPacket datagramPacket;
                  DatagramPacket datagramPacket2;
                  DatagramPacket datagramPacket3;
                  Date date;
                  long time;
                  WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                  // The lock lets the Wi-Fi stack pass multicast replies to the app; without a
                  // Wi-Fi service, the probe still runs without it.
                  if (wifiManager != null) {
                        multicastLock = wifiManager.createMulticastLock("mpower");
                        multicastLock.acquire();
                  }
                  // System properties can override the target addresses; otherwise the defaults
                  // are used.
                  InetAddress byName = InetAddress.getByName(System.getProperty("mpower.discovery.group", "233.89.188.1"));
                  InetAddress byName2 = InetAddress.getByName(System.getProperty("mpower.discovery.broadcast", "255.255.255.255"));
                  datagramSocket = new DatagramSocket();
                  multicastSocket = new MulticastSocket();
                  multicastSocket.joinGroup(byName);
                  date = new Date();
                  time = date.getTime();

                  // The same four-byte request goes to both targets. Replies share one 1500-byte
                  // buffer, which is reused for every receive.
                  byte[] sendPayload = {1, 0, 0, 0};
                  byte[] responseBuffer = new byte[1500];

                  datagramPacket = new DatagramPacket(sendPayload, 4, byName, 10001);
                  datagramPacket2 = new DatagramPacket(sendPayload, 4, byName2, 10001);
                  datagramPacket3 = new DatagramPacket(responseBuffer, responseBuffer.length);
                  // A SocketException on either send is logged and followed by a one-second pause,
                  // and listening still goes ahead.
                  try {
                        multicastSocket.send(datagramPacket);
                  } catch (SocketException e) {
                        e.printStackTrace();
                        Thread.sleep(1000);
                  }

                  try {
                        datagramSocket.send(datagramPacket2);
                  } catch (SocketException e) {
                        e.printStackTrace();
                        Thread.sleep(1000);
                  }

                  date = new Date();
                  long time2 = date.getTime();
                  multicastSocket.setSoTimeout(i);

                  // Phase one listens on the multicast socket until i ms after the sends. The date
                  // is refreshed after every receive or timeout, so with i = 3000 this phase ends
                  // about 3 s after sending.
                  while (time2 > date.getTime() - ((long) i)) {
                        try {
                              DiscoveredDevice parsePacket;
                              multicastSocket.receive(datagramPacket3);
                              parsePacket = parsePacket(datagramPacket3);
                              // Reports a device only when it parsed and its id is new or its IP
                              // differs from the one in the map, so a repeated reply is dropped.
                              if (!(parsePacket == null || (hashMap.containsKey(parsePacket.id) && ((String) hashMap.get(parsePacket.id)).equals(parsePacket.ip)))) {
                                    // discoveredAt records the time the probe started, not the
                                    // time the reply arrived.
                                    parsePacket.discoveredAt = time;
                                    // A reply from the one address named here is reported only if
                                    // that host answers a reachability check within 1.5 s; all
                                    // other IPs skip the check.
                                    if (parsePacket == null || parsePacket.ip == null || !parsePacket.ip.equals("192.168.1.20") || InetAddress.getByName(parsePacket.ip).isReachable(1500)) {
                                          hashMap.put(parsePacket.id, parsePacket.ip);
                                          discoveryListener.onDeviceFound(parsePacket);
                                    }
                              }
                        } catch (SocketTimeoutException e2) {
                        }
                        date = new Date();
                  }
                  // Phase two reads the broadcast socket with a 1 ms timeout, so it drains only
                  // replies already queued. It stops at the first empty read or at 2i ms after
                  // sending, for example 6 s for i = 3000.
                  datagramSocket.setSoTimeout(1);
                  while (time2 > date.getTime() - ((long) i) * 2) {
                        try {
                              DiscoveredDevice parsePacket;
                              datagramSocket.receive(datagramPacket3);
                              parsePacket = parsePacket(datagramPacket3);
                              if (!(parsePacket == null || (hashMap.containsKey(parsePacket.id) && ((String) hashMap.get(parsePacket.id)).equals(parsePacket.ip)))) {
                                    parsePacket.discoveredAt = time;
                                    if (parsePacket == null || parsePacket.ip == null || !parsePacket.ip.equals("192.168.1.20") || InetAddress.getByName(parsePacket.ip).isReachable(1500)) {
                                          hashMap.put(parsePacket.id, parsePacket.ip);
                                          discoveryListener.onDeviceFound(parsePacket);
                                    }
                              }
                        } catch (SocketTimeoutException e3) {
                              break;
                        }
                        date = new Date();
                  }
                  if (!datagramSocket.isClosed()) {
                        datagramSocket.close();
                  }
                  if (!multicastSocket.isClosed()) {
                        multicastSocket.close();
                  }
                  if (multicastLock != null) {
                        multicastLock.release();
                  }
                  return hashMap;
            } catch (Exception e4) {
                  if (!(datagramSocket == null || datagramSocket.isClosed())) {
                        datagramSocket.close();
                  }
                  if (!(multicastSocket == null || multicastSocket.isClosed())) {
                        multicastSocket.close();
                  }
                  if (multicastLock != null) {
                        multicastLock.release();
                  }
                  throw e4;
            }
      }

      /**
       * Parses a type-1 reply: a 4-byte header whose bytes 2 and 3 hold the big-endian length of
       * the field area, followed by typed fields. A truncated header, field header or value
       * returns null rather than a partial device.
       */
      private static DiscoveredDevice parseV1Packet(DatagramPacket datagramPacket) {
            DiscoveredDevice discoveredDevice = new DiscoveredDevice();
            discoveredDevice.sourceType = DeviceSourceType.DISCOVERY_V1;
            discoveredDevice.ip = datagramPacket.getAddress().getHostAddress();
            byte[] data = datagramPacket.getData();
            // Bounds come from the received length rather than the buffer size, because the shared
            // buffer can still hold bytes from an earlier, longer packet.
            int limit = Math.min(data.length, datagramPacket.getLength());
            if (limit < 4) {
                  return null;
            }
            byte[] bArr = new byte[2];
            System.arraycopy(data, 2, bArr, 0, 2);
            int bytesToInt = bytesToInt(bArr);
            // Example: a declared length of 9 needs at least 13 received bytes, and a single
            // 6-byte field then ends the loop at i = 13.
            if (bytesToInt + 4 > limit) {
                  return null;
            }
            // Each field is a type byte, a two-byte length and the value.
            int fieldLength;
            // The fields follow the 4-byte header, so they end at bytesToInt + 4.
            for (int i = 4; i < bytesToInt + 4; i = i + 3 + fieldLength) {
                  if (i + 3 > limit) {
                        return null;
                  }
                  System.arraycopy(data, i + 1, bArr, 0, 2);
                  fieldLength = bytesToInt(bArr);
                  // Rejects a field whose value would run past the received bytes.
                  if (fieldLength > limit - (i + 3)) {
                        return null;
                  }
                  byte[] bArr2 = new byte[fieldLength];
                  System.arraycopy(data, i + 3, bArr2, 0, fieldLength);
                  // The type byte picks the target field; unknown types are skipped using their
                  // length, so parsing continues past them.
                  switch (data[i]) {
                        case 1:
                              discoveredDevice.id = formatMac(bArr2);
                              break;
                        case 2:
                              String mac = formatMac(bArr2);
                              // Caps the text at 17 characters, the length of six colon-joined
                              // octets.
                              discoveredDevice.macAddress = mac.length() > 17 ? mac.substring(0, 17) : mac;
                              break;
                        case 3:
                              String trim = new String(bArr2).trim();
                              // Strings with this prefix take the 10 characters after it as the
                              // model. Other strings drop their first two dot-separated segments
                              // and keep 10 characters, so "A.B.CDEFGHIJKLMN" gives "CDEFGHIJKL".
                              if (trim.startsWith("XM.ar7240.")) {
                                    discoveredDevice.sourceType = DeviceSourceType.XM_FIRMWARE;
                                    discoveredDevice.model = trim.length() >= 20 ? trim.substring(10, 20) : trim.substring(10);
                                    break;
                              }
                              try {
                                    trim = trim.substring(trim.indexOf(".") + 1);
                                    trim = trim.substring(trim.indexOf(".") + 1);
                                    discoveredDevice.model = trim.substring(0, 10);
                              } catch (Exception e) {
                                    discoveredDevice.model = trim;
                              }
                              break;
                        case 10:
                              // Numeric fields are read as unsigned big-endian integers and kept
                              // as decimal strings.
                              discoveredDevice.versionCode = String.valueOf(bytesToInt(bArr2)).trim();
                              break;
                        case 11:
                              discoveredDevice.name = new String(bArr2).trim();
                              break;
                        case 12:
                              discoveredDevice.productName = new String(bArr2).trim();
                              break;
                        case 13:
                              discoveredDevice.ssid = new String(bArr2).trim();
                              break;
                        case 14:
                              discoveredDevice.platformCode = String.valueOf(bytesToInt(bArr2)).trim();
                              break;
                        case 23:
                              discoveredDevice.supportsAdoption = true;
                              break;
                        case 24:
                              discoveredDevice.supportsFeature24 = true;
                              break;
                        case 25:
                              discoveredDevice.supportsFeature25 = true;
                              break;
                        default:
                              break;
                  }
            }
            return discoveredDevice;
      }

      /**
       * Reads bytes as an unsigned big-endian number. Example: {0x01, 0x02} gives 1*256 + 2 = 258.
       * Four bytes with the top bit set overflow to a negative int.
       */
      private static int bytesToInt(byte[] bArr) {
            int i = 0;
            int i2 = 1;
            for (int length = bArr.length - 1; length >= 0; length--) {
                  i += (bArr[length] & 255) * i2;
                  i2 *= 256;
            }
            return i;
      }

      /**
       * Dispatches on the first byte: 0 yields a device with only an IP and a name, 1 goes to
       * parseV1Packet, and anything else returns null.
       */
      private static DiscoveredDevice parsePacket(DatagramPacket datagramPacket) {
            byte[] data = datagramPacket.getData();
            switch (data[0]) {
                  case 0:
                        if (data.length < 15) {
                              return null;
                        }
                        DiscoveredDevice discoveredDevice = new DiscoveredDevice();
                        discoveredDevice.ip = datagramPacket.getAddress().getHostAddress();
                        byte[] data2 = datagramPacket.getData();
                        byte[] bArr = new byte[4];
                        // Bytes 11 to 14 hold the big-endian name length, and the name starts at
                        // byte 15. A zero, negative or too-large length leaves the name as
                        // "unknown".
                        System.arraycopy(data2, 11, bArr, 0, 4);
                        int bytesToInt = bytesToInt(bArr);
                        String str = "unknown";
                        if (bytesToInt > 0 && Math.min(data2.length, datagramPacket.getLength()) - 15 >= bytesToInt) {
                              byte[] nameBytes = new byte[bytesToInt];
                              System.arraycopy(data2, 15, nameBytes, 0, bytesToInt);
                              str = new String(nameBytes).trim();
                        }
                        discoveredDevice.name = str;
                        return discoveredDevice;
                  case 1:
                        return parseV1Packet(datagramPacket);
                  default:
                        return null;
            }
      }
}
