/*
 * Represents one networked power device in the app, holding its identity, credentials, socket list
 * and live readings, and drives the device over SSH through the SshPowerDevice kept in ssh. Static
 * helpers work on the device's key=value config text: parseConfig turns it into a map, the build
 * methods edit that map, and toSortedLines renders it back as sorted lines. Adoption reads system
 * info, checks the site survey, then stages new system and management config through chunked echo
 * commands before running apply or restart scripts. Runtime calls such as fetchSocketStates,
 * setSocketState and loadSocketNames all go through the same ssh instance, which setIp,
 * updateCredentials and changeNetwork replace when the address or login changes.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.JSchException;
import com.alvavia.mpower.R;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.digest.UnixCrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MPowerDevice {
  public String          platform;
  public String          deviceId;
  public String          deviceName           = null;
  public String          host;
  public String          mac                  = null;
  public String          ip;
  public int             port;
  /**
   * Starts at 2 and drops to 1 for good once fetchSocketStates sees a LegacyDeviceException; "mode
   * == 1" is then passed as the last argument to readOutletStates and setOutletState.
   */
  private int            mode                 = 2;
  public String          firmware;
  public Boolean         validated            = false;
  public boolean         controlled           = true;
  public boolean         upgradeAvailable     = true;
  public boolean         isLocalDevice        = true;
  public boolean         adoptionStarted      = false;
  public boolean         pending              = false;
  /**
   * Lowest stored socket position; the preferences constructor seeds it with 10000, so a device
   * with zero sockets keeps 10000.
   */
  public Integer         minPosition          = 0;
  public boolean         socketNamesLoaded    = false;
  public boolean         hasSecondSsid;
  public boolean         compatible;
  protected Context      context;
  public boolean         customPorts          = false;
  /**
   * Counts polls during adoption that produced no socket states.
   */
  public int             errorCount           = 0;
  public int             socketNameFailures   = 0;
  public Boolean         locked               = false;
  /**
   * Milliseconds since the epoch, set by changeNetwork; fetchSocketStates grants a 90000 ms grace
   * period after it.
   */
  public Long            adoptedTime          = 0l;
  public String          username             = null;
  public String          password             = null;
  public String          defaultPassword      = null;
  protected SshPowerDevice    ssh;
  /**
   * 1 after construction and after updateCredentials, -1 after a failed login in
   * fetchSocketStates; isConnected tests for a value above zero.
   */
  public int             connectionState      = 1;
  public int             retryCount           = 0;
  /**
   * One Port per socket, indexed from 0, while schedule and cron code numbers sockets from 1.
   */
  public Port[]          sockets; 
  public Integer         iconRes              = null;
  public ScheduleState[] socketStates         = null;
  public boolean         visibleToGUI         = false;
  public boolean         setupMode            = false;
  public Long            lastTime             = null;

  /**
   * The three model maps are keyed by platform code; modelNames only serves as the set of known
   * codes for isKnownModel.
   */
  private static final Map modelNames         = new HashMap();
  private static final Map modelPorts         = new HashMap();
  private static final Map modelImages        = new HashMap();
  /**
   * SecureRandom feeds randomPassword, which produces the management auth key and cloud password.
   */
  static Random            random             = new SecureRandom();

  static {
    modelNames.put("P1E", "mPower Mini");
    modelNames.put("P1U", "mPower Mini");
    modelNames.put("P3E", "mPower");
    modelNames.put("P3U", "mPower");
    modelNames.put("P6E", "mPower PRO");
    modelNames.put("P8U", "mPower PRO");
    modelNames.put("IWD1U", "InWall Switch");
    modelNames.put("IWO2U", "InWall Outlet");

    modelPorts.put("P1E", 1);
    modelPorts.put("P1U", 1);
    modelPorts.put("P3E", 3);
    modelPorts.put("P3U", 3);
    modelPorts.put("P6E", 6);
    modelPorts.put("P8U", 8);
    modelPorts.put("IWD1U", 1);
    modelPorts.put("IWO2U", 2);

    modelImages.put("P1E", R.drawable.mpower_mini_eu);
    modelImages.put("P1U", R.drawable.mpower_mini_us);
    modelImages.put("P3E", R.drawable.mpower_eu);
    modelImages.put("P3U", R.drawable.mpower_us);
    modelImages.put("P6E", R.drawable.mpower_pro_eu);
    modelImages.put("P8U", R.drawable.mpower_pro_us);
    modelImages.put("IWD1U", R.drawable.mpower_switch);
    modelImages.put("IWO2U", R.drawable.mpower_outlet);
  }

  /**
   * A null ip means the device is still in setup: it is reached at a fixed setup address, taken
   * from the "mpower.setup.host" system property when set, and the given defaultPassword is kept.
   */
  public MPowerDevice(Context context, String ip, int port, String username,
      String password, boolean isLocalDevice, String mac, boolean controlled, String defaultPassword) {
    deviceId = mac;
    this.mac = mac;
    this.username = username;
    this.password = password;
    this.ip = ip;
    deviceName = null;
    this.port = port;
    this.isLocalDevice = isLocalDevice;
    this.controlled = controlled;
    if (isLocalDevice)
      host = mac;
    else
      host = this.ip.replace(".", "-") + ":" + String.valueOf(port);
    if (ip == null) {
      ssh = new SshPowerDevice("ubnt", "ubnt", System.getProperty("mpower.setup.host", "192.168.2.20"), 22);
      // Every device in setup answers at this address, so its host key goes by its MAC
      ssh.hostKeyAlias = mac;
      this.defaultPassword = defaultPassword;
    } else {
      // A local device always uses the fixed setup login on port 22; a remote one uses the given
      // credentials and port.
      if (isLocalDevice)
        ssh = new SshPowerDevice("ubnt", "ubnt", this.ip, 22);
      else
        ssh = new SshPowerDevice(this.username, this.password, this.ip,
            this.port);
      this.defaultPassword = null;
    }
    this.context = context;
    // firmware is still null at this point, so compatible is always true after this constructor.
    compatible = isFirmwareCompatible("2.1");

  }

  /**
   * Sets up the device from a config HashMap obtained from stored preferences
   */
  public MPowerDevice(Context context, String preferencePath, HashMap config) {
    username = (String) config.get("username");
    password = (String) config.get("password");
    // A missing key means local; a present key counts as local only when it is exactly "y".
    isLocalDevice = config.get("isLocalDevice") == null ? true : ((String) config
        .get("isLocalDevice")).equals("y");
    deviceId = (String) config.get("mac");
    ip = (String) config.get("ip");
    platform = (String) config.get("platform");
    firmware = (String) config.get("firmware");
    // "port", "validated" and "sockets" must be present; a missing port or socket count makes
    // Integer.valueOf throw NumberFormatException and a missing "validated" throws
    // NullPointerException.
    port = Integer.valueOf((String) config.get("port"));
    host = preferencePath;

    deviceName = (String) config.get("name");
    String adoptedTimeString = (String) config.get("adoptedTime");
    adoptedTime = adoptedTimeString == null ? 0 : Long
        .valueOf(adoptedTimeString);
    validated = ((String) config.get("validated")).equals("y");
    int sock = Integer.valueOf((String) config.get("sockets"));
    sockets = new Port[sock];
    // Sentinel that the loop lowers to the smallest stored position, e.g. positions 3, 1 and 2
    // leave minPosition at 1.
    minPosition = 10000;
    String k;
    for (int i = 0; i < sock; i++) {
      // Each socket i is stored under "s<i>position", "s<i>name" and "s<i>visible", e.g.
      // "s0position".
      Integer position = Integer.valueOf((String) config
          .get("s" + String.valueOf(i) + "position"));
      if (position < minPosition) {
        minPosition = position;
      }
      k = "s" + String.valueOf(i) + "visible";
      boolean visibility = true;
      // Sockets without a stored visibility flag stay visible; with one, only "1" counts as
      // visible.
      if (config.containsKey(k))
        visibility = ((String) config.get(k)).equals("1");
      sockets[i] = new Port(this, (String) config.get("s" + String.valueOf(i)
          + "name"), position, i, visibility);
    }
    // Restored devices always connect with the stored credentials and port, whether local or
    // remote.
    ssh = new SshPowerDevice(username, password, ip, port);
    this.context = context;
    // Unknown platforms leave iconRes null, so getIconRes falls back to the launcher icon.
    if (MPowerDevice.modelImages.containsKey(platform))
      iconRes = (Integer) MPowerDevice.modelImages.get(platform);

    compatible = isFirmwareCompatible("2.1");
  }

  /**
   * Linear search of the timezone values array; returns the position of an exact match or null
   * when tz is absent.
   */
  public static Integer findTimezoneIndex(Context context, String tz) {
    String[] ids = context.getResources().getStringArray(
        R.array.settings_timezone_values);
    for (int i = 0; i < ids.length; i++)
      if (ids[i].equals(tz))
        return i;
    return null;
  }

  public static Integer getModelPorts(String platform) {
    return modelPorts.containsKey(platform) ? (Integer) modelPorts
        .get(platform) : null;
  }

  public static String getTypeName(Boolean isDimmer) {
    if (isDimmer == null)
      return null;
    return isDimmer ? "dimmer" : "switch";
  }

  /**
   * Starts from the device's current config, overwrites the NTP, location, timezone and LED keys,
   * and returns the whole map as sorted "key=value\n" lines.
   */
  public static String buildConfig(String currentConfig, String latitude,
                                   String longitude, String timezone, String password, int ledOn) {
    HashMap config = parseConfig(currentConfig);
    config.put("ntpclient.1.server", "pool.ntp.org");
    config.put("ntpclient.1.status", "enabled");
    config.put("ntpclient.status", "enabled");
    config.put("system.latitude", latitude);
    config.put("system.longitude", longitude);
    config.put("system.timezone", timezone);
    // An empty password keeps the existing hash; otherwise the new one is hashed with UnixCrypt
    // using the fixed salt "TR".
    if (!password.isEmpty())
      config.put("users.1.password", UnixCrypt.crypt(password, "TR"));
    config.put("system.led", String.valueOf(ledOn));
    StringBuilder sb = new StringBuilder();
    Iterator iter = toSortedLines(config).iterator();
    while (iter.hasNext())
      sb.append((String) iter.next());
    return sb.toString();
  }

  /**
   * Returns 1 when the upload and every command ran, 2 on AuthException, 3 on CommandException,
   * and 4 when the upload reports false or a JSchException is thrown.
   */
  public int applyConfig(Context context, String config, String dimmerMode) {
    int errorCode = 4;
    try {
      // The built config is written to /tmp/system.cfg first; nothing else runs unless that upload
      // returns true.
      if (ssh.uploadConfig(context, config, "/tmp/system.cfg")) {
        // The dimmer mode, when given, is written before the config is saved and services are
        // restarted; each command gets 3 attempts.
        if (dimmerMode != null) {
          ssh.execWithRetry("echo " + dimmerMode + " > /proc/power/dimmer_mode1",
              3);
        }
        ssh.execWithRetry("/sbin/syswrapper.sh save-config", 3);
        ssh.execWithRetry("/sbin/syswrapper.sh kill-mcad", 3);
        ssh.execWithRetry("echo default > /var/run/captive.state", 3);
        ssh.execWithRetry(
            "/usr/etc/rc.d/rc restart_except_network 2>&1 > /dev/null", 3);
        // Reached only after the last restart command, so a failure partway leaves the earlier
        // commands already applied.
        errorCode = 1;
      }
    } catch (AuthException ex) {
      errorCode = 2;
    } catch (JSchException ex) {
      ex.printStackTrace();
    } catch (CommandException ex) {
      ex.printStackTrace();
      errorCode = 3;
    }
    return errorCode;
  }

  /**
   * Edits current in place and returns it rendered as sorted lines.
   */
  public static String buildCronConfig(HashMap current, ArrayList scheduleItems) {
    // Remove existing cron config
    Iterator iter = current.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry item = (Map.Entry) iter.next();
      // Every "cron." key goes, including "cron.status", so an empty schedule list leaves no cron
      // keys at all.
      if (((String) item.getKey()).startsWith("cron.")) {
        iter.remove();
      }
    }

    if (scheduleItems.size() > 0) {
      current.put("cron.status", "enabled");
      current.put("cron.9.status", "enabled");
      // Job numbers start at 1; a VacationSchedule takes two numbers, e.g. items [plain, vacation,
      // plain] get jobs 1, 2 and 4.
      int n = 1;
      for (ScheduleItem item : (ArrayList<ScheduleItem>) scheduleItems) {
        current.putAll(item.cronMapForJob(n));
        n += item instanceof VacationSchedule ? 2 : 1;
      }
    }

    StringBuilder sb = new StringBuilder();
    Iterator iter2 = toSortedLines(current).iterator();
    while (iter2.hasNext())
      sb.append((String) iter2.next());

    return sb.toString();

  }

  /**
   * Turns the setup config into one that joins newNetwork as a managed client, and returns it as
   * sorted lines.
   */
  private static ArrayList buildSystemConfig(String currentConfig,
      WifiNetwork newNetwork) {
    HashMap config = parseConfig(currentConfig);
    // ebtables rules for the wireless interface
    config
        .put("ebtables.1.cmd",
            "-t nat -A PREROUTING --in-interface ath0 -j arpnat --arpnat-target ACCEPT");
    config
        .put("ebtables.2.cmd",
            "-t nat -A POSTROUTING --out-interface ath0 -j arpnat --arpnat-target ACCEPT");
    config
        .put("ebtables.3.cmd",
            "-t broute -A BROUTING --protocol 0x888e --in-interface ath0 -j DROP");
    config.put("ebtables.status", "enabled");
    // Disable the virtual interface
    config.put("radio.1.virtual.1.status", "disabled");
    // Drop the iptables rule and DHCP server bound to ath0, use a DHCP client instead
    if (config.containsKey("iptables.1.cmd")
        && ((String) config.get("iptables.1.cmd")).contains("ath0")) {
      config.put("iptables.status", "disabled");
      config.remove("iptables.1.status");
      config.remove("iptables.1.cmd");
      config.put("dnsmasq.status", "disabled");
      config.remove("dnsmasq.1.status");
      config.remove("dnsmasq.1.devname");
      config.remove("dhcpd.1.devname");
      config.remove("dhcpd.1.dns.1.server");
      config.remove("dhcpd.1.dns.1.status");
      config.remove("dhcpd.1.dns.2.server");
      config.remove("dhcpd.1.dns.2.status");
      config.remove("dhcpd.1.dnsproxy");
      config.remove("dhcpd.1.end");
      config.remove("dhcpd.1.lease_time");
      config.remove("dhcpd.1.netmask");
      config.remove("dhcpd.1.redirect");
      config.remove("dhcpd.1.start");
      config.remove("dhcpd.1.status");
      config.remove("dhcpd.status");
      config.put("dhcpc.1.devname", "ath0");
      config.put("dhcpc.1.fallback", "0.0.0.0");
      config.put("dhcpc.1.status", "enabled");
      config.put("dhcpc.status", "enabled");
    }

    if (config.containsKey("resolv.host.1"))
      config.remove("resolv.host.1");

    config.put("users.1.name", newNetwork.username);
    config.put("users.1.status", "enabled");
    // The user password is encoded from at most its first 8 characters.
    config.put("users.1.password", UnixCrypt.crypt(newNetwork.password
        .length() > 8 ? newNetwork.password.substring(0, 8) : newNetwork.password, "TR"));
    // The second wireless interface is disabled and the first is set to managed mode with
    // automatic channel selection ("0").
    config.put("wireless.1.ssid", newNetwork.ssid);
    config.put("wireless.2.status", "disabled");
    config.put("wireless.1.mode", "managed");
    config.put("radio.1.mode", "managed");
    config.put("radio.1.channel", "0");
    config.put("aaa.1.status", "disabled");
    config.put("netconf.1.ip", "192.168.1.20");

    // Open networks turn the supplicant off entirely.
    if (!newNetwork.isSecured()) {
      config.put("wpasupplicant.status", "disabled");
      config.put("wpasupplicant.device.1.status", "disabled");
      config.put("wireless.1.security", "none");
    } else if (newNetwork.security.equals("wep")) {
      // A hex psk is stored unchanged and an ASCII one with an "s:" prefix. A key length of 64
      // selects wep64 and any other length selects wep128.
      config.put("wireless.1.authmode", newNetwork.sharedAuth ? "2" : "1");
      config.put("wireless.1.security." + String.valueOf(newNetwork.keyIndex)
          + ".key", newNetwork.hexKey ? newNetwork.psk
          : "s:" + newNetwork.psk);
      config.put("wireless.1.security", newNetwork.keyLength == 64 ? "wep64"
          : "wep128");
      config.put("wireless.security.default_key",
          String.valueOf(newNetwork.keyIndex));
      // The supplicant device is only disabled when the current config already has that key.
      if (config.containsKey("wpasupplicant.device.1.status"))
        config.put("wpasupplicant.device.1.status", "disabled");
    } else if (newNetwork.security.equals("wpa")
        || newNetwork.security.equals("wpa2")) {
      config.put("wireless.1.security", "none");
      config.put("wpasupplicant.device.1.devname", "ath0");
      config.put("wpasupplicant.device.1.driver", "madwifi");
      config.put("wpasupplicant.device.1.status", "enabled");
      config.put("wpasupplicant.profile.1.network.1.eap.1.status", "disabled");
      config.put("wpasupplicant.profile.1.network.1.ssid",
          newNetwork.ssid);
      config.put("wpasupplicant.profile.1.status", "enabled");
      config.put("wpasupplicant.status", "enabled");
      config.put("wpasupplicant.profile.1.network.1.psk",
          newNetwork.psk);
      config.put("wpasupplicant.device.1.profile", "WPA-PSK");
      config.put("wpasupplicant.profile.1.name", "WPA-PSK");
      config.put("wpasupplicant.profile.1.network.1.key_mgmt.1.name", "WPA-PSK");
      if (newNetwork.security.equals("wpa"))
        config.put("wpasupplicant.profile.1.network.1.proto.1.name", "WPA");
      else
        config.put("wpasupplicant.profile.1.network.1.proto.1.name", "RSN");
      config.put("wpasupplicant.profile.1.network.1.pairwise.1.name",
          newNetwork.ciphers);
    }
    return toSortedLines(config);
  }

  /**
   * Packs quoted lines into echo commands of about 350 characters, the first writing with ">" and
   * later ones appending with ">>", e.g. lines of 200, 100 and 100 characters give one
   * 300-character chunk and one 100-character chunk.
   */
  private static ArrayList splitConfigCommands(ArrayList newSystemConfig,                                               ArrayList newManagementConfig) {
    boolean first = true;
    ArrayList lines = new ArrayList();
    StringBuilder sb = new StringBuilder();
    Iterator iter = newSystemConfig.iterator();
    while (iter.hasNext()) {
      String line = quoteForShell((String) iter.next());
      // The limit is checked before appending, so a single line longer than 350 characters is
      // never split and its chunk exceeds the limit.
      if (sb.length() + line.length() > 350) {
        if (first) {
          lines.add("echo -n '" + sb.toString() + "'>/tmp/system-new.cfg");
          first = false;
        } else
          lines.add("echo -n '" + sb.toString() + "'>>/tmp/system-new.cfg");
        sb = new StringBuilder();
      }
      sb.append(line);
    }
    if (sb.length() > 0)
      if (first)
        lines.add("echo -n '" + sb.toString() + "'>/tmp/system-new.cfg");
      else
        lines.add("echo -n '" + sb.toString() + "'>>/tmp/system-new.cfg");

    // The management lines are chunked the same way into their own staging file.
    first = true;
    sb = new StringBuilder();
    iter = newManagementConfig.iterator();
    while (iter.hasNext()) {
      String line = quoteForShell((String) iter.next());
      if (sb.length() + line.length() > 350) {
        if (first) {
          lines.add("echo -n '" + sb.toString() + "'>/tmp/mgmt-new.cfg");
          first = false;
        } else
          lines.add("echo -n '" + sb.toString() + "'>>/tmp/mgmt-new.cfg");
        sb = new StringBuilder();
      }
      sb.append(line);
    }
    if (sb.length() > 0)
      if (first)
        lines.add("echo -n '" + sb.toString() + "'>/tmp/mgmt-new.cfg");
      else
        lines.add("echo -n '" + sb.toString() + "'>>/tmp/mgmt-new.cfg");
    // Both files are staged under "-new" names and moved into place only at the end; the second
    // move runs only if the first succeeds.
    lines
        .add("mv -f /tmp/system-new.cfg /tmp/system.cfg && mv -f /tmp/mgmt-new.cfg /etc/persistent/cfg/mgmt");
    return lines;
  }

  /**
   * Inside single quotes a quote is closed, emitted in double quotes and reopened, e.g. it's
   * becomes it'"'"'s.
   */
  private static String quoteForShell(String line) {
    return line.replace("'", "'\"'\"'");
  }

  /**
   * Lines compare as whole strings, so "a.10=x" sorts before "a.1=y" because '0' comes before '='.
   */
  private static ArrayList toSortedLines(HashMap config) {
    ArrayList lines = new ArrayList();
    Iterator iter = config.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      lines.add(entry.getKey() + "=" + entry.getValue() + "\n");
    }
    Collections.sort(lines);
    return lines;
  }

  /**
   * True when firmware is unknown, equal to the required version, or not older than it, e.g.
   * "v2.1.3" against "2.1" is compatible and "2.0" is not.
   */
  private boolean isFirmwareCompatible(String requiredVersion) {
    return firmware == null 
        || firmware.equals(requiredVersion)
        || !isVersionNewer(requiredVersion, firmware);
  }

  /**
   * Reads jobs "cron.9.job.1" upward and stops at the first number without a ".status" key or at
   * 99.
   */
  public static ArrayList parseCronJobs(HashMap jobCfg,                                         ArrayList socketNames,                                         boolean isDimmer, boolean skipSocketName) {
    int n = 1;
    ArrayList jobs = new ArrayList();
    VacationSchedule vacation = null;
    while (n < 99) {
      String prefix = "cron.9.job." + String.valueOf(n);
      if (!jobCfg.containsKey(prefix + ".status"))
        break;

      // A job without ".ports" applies to socket 1; socketNames is looked up at socket - 1, so
      // ports "2" uses the second name.
      int socket = 1;
      if (jobCfg.containsKey(prefix + ".ports"))
        socket = Integer.valueOf((String) jobCfg.get(prefix + ".ports"));
      boolean enabled = ((String) jobCfg.get(prefix + ".status"))
          .equals("enabled");
      int mode;
      // No ".schedule" gives mode 1, "@sunrise" gives 2 and any other schedule gives 3.
      if (jobCfg.containsKey(prefix + ".schedule")) {
        if (((String) jobCfg.get(prefix + ".schedule")).equals("@sunrise"))
          mode = 2;
        else
          mode = 3;
      } else
        mode = 1;
      int offset = 0;
      if (jobCfg.containsKey(prefix + ".offset"))
        offset = Integer.valueOf((String) jobCfg.get(prefix + ".offset"));
      Integer hour = null;
      if (jobCfg.containsKey(prefix + ".hours"))
        hour = Integer.valueOf((String) jobCfg.get(prefix + ".hours"));
      Integer minute = null;
      if (jobCfg.containsKey(prefix + ".minutes"))
        minute = Integer.valueOf((String) jobCfg.get(prefix + ".minutes"));

      if (jobCfg.containsKey(prefix + ".action")) {
        String action = (String) jobCfg.get(prefix + ".action");
        if (action.equals("1") || action.equals("0")) {
          action.equals("0");
          // Days "1-5" become -2, "0,6" become -1, "*" or no days become -3, and any other value
          // must be a single number.
          int dayOfWeek = -3;
          if (jobCfg.containsKey(prefix + ".days")) {
            String days = (String) jobCfg.get(prefix + ".days");
            if (days.equals("1-5"))
              dayOfWeek = -2;
            else if (days.equals("0,6"))
              dayOfWeek = -1;
            else if (days.equals("*"))
              dayOfWeek = -3;
            else
              dayOfWeek = Integer.valueOf(days);
          }
          // Action "1" is passed on as 1 and "0" as 2; the dimmer value is read only for dimmer
          // devices.
          jobs.add(new CronScheduleEntry(enabled, mode, offset, hour, minute,
              dayOfWeek, socket, skipSocketName ? null : (String) socketNames
                  .get(socket - 1), jobCfg.containsKey(prefix + ".action") ? (Integer
                  .valueOf((String) jobCfg.get(prefix + ".action")) == 1 ? 1
                  : 2)
                  : 0, isDimmer
                  && jobCfg.containsKey(prefix + ".dimmer_value") ? Integer
                  .valueOf((String) jobCfg.get(prefix + ".dimmer_value")) : null));
        } else if (action.equals("random-start") || action.equals("random-stop")) {
          // A "random-start" job opens a vacation and a later "random-stop" closes and adds it; a
          // stop without a start is ignored, and a start never closed is not added.
          if (action.equals("random-start")) {
            vacation = new VacationSchedule(enabled, socket,
                (String) socketNames.get(socket - 1), mode, offset, hour,
                minute);
          } else if (vacation != null) {
            vacation.setEndTime(mode, offset, hour, minute);
            jobs.add(vacation);
          }
        }
      }
      n++;
    }

    // When no "random-start" was seen, a disabled default vacation is added so the result always
    // holds at least one vacation entry.
    if (vacation == null) {
      vacation = new VacationSchedule(false, 1, null,
          2, 0, null, null);
      vacation.setEndTime(3, 0, null, null);
      jobs.add(vacation);
    }

    return jobs;
  }

  public boolean isSwitchModel() {
    return platform != null && platform.equals("IWD1U");
  }

  public boolean isInWallSwitchModel() {
    return platform != null && platform.equals("IWD1U");
  }

  public boolean isProModel() {
    return platform != null
        && (platform.equals("P6E") || platform.equals("P8U"));
  }

  public boolean hasProFeatures() {
    return platform != null
        && (platform.equals("P6E") || platform.equals("P8U"));
  }

  /**
   * Returns an empty list when sockets have not been loaded yet.
   */
  public ArrayList getSocketNames() {
    ArrayList names = new ArrayList();
    if (sockets != null)
      for (Port p : sockets)
        names.add(p.getDisplayName());
    return names;
  }

  /**
   * Null entries keep the current name and names past the socket count are ignored; the device is
   * saved to preferences each time.
   */
  private void applySocketNames(String[] names) {
    for (int i = 0; i < names.length && i < sockets.length; i++) {
      if (names[i] != null)
        sockets[i].name = names[i];
    }
    PreferenceStore ps = new PreferenceStore(context);
    ps.saveDevice(this);
  }

  /**
   * Only the text after the first line is parsed as a JSON array; without any newline, indexOf
   * returns -1 and the whole response is parsed.
   */
  private static boolean isNetworkInSurvey(String surveyResponse,
      String networkSSID, String networkEncryption) {
    int start = surveyResponse.indexOf('\n');
    surveyResponse = surveyResponse.substring(start + 1);
    try {
      JSONArray json = new JSONArray(surveyResponse);
      // An empty survey cannot prove the network is absent, so it counts as found.
      if (json.length() == 0) {
        Log.v("MFI", "MPower device returned empty site survey results. ");
        return true;
      }
      Log.v("MFI", "" + "Searching for this network in MPower site survey results, "
              + "ssid: " + (networkSSID == null ? "null" : networkSSID) + ", encryption:"
              + (networkEncryption == null ? "null" : networkEncryption));
      Log.v("MFI", "MPower device returned " + String.valueOf(json.length()) + " networks from site survey");
      for (int i = 0; i < json.length(); i++) {

        JSONObject network = json.getJSONObject(i);

        String essid = network.getString("essid");
        if (essid != null && essid.equals(networkSSID)) {
          String encryption = network.getString("encryption");
          String pairwiseCiphers = network.getString("pairwise_ciphers");
          // A network reported as "wep" but with pairwise ciphers is compared as "wpa".
          if (encryption.equals("wep") && pairwiseCiphers.length() > 0)
            encryption = "wpa";

          if (encryption.equals(networkEncryption)) {
            Log.v("MFI",
                    "ACCEPTED SSID: " + essid + ", Encryption: " + encryption);
            return true;
          }

          Log.v("MFI",
                  "REJECTED SSID: " + essid + ", Encryption): " + encryption);
        } else {
          Log.v("MFI", "" +
                  "REJECTED SSID: " + essid + ", " + "Encryption(raw): "
                          + network.getString("encryption"));
        }
      }
      return false;
    } catch (NullPointerException ignored) {
    } catch (JSONException ignored) {
    }
    // Not able to deduce that the network is missing from the survey, return true
    return true;
  }

  public static boolean isKnownModel(String platform) {
    if (platform == null)
      return false;
    return modelNames.containsKey(platform);
  }

  /**
   * Only currentVersion loses a leading "v" and surrounding spaces; parts are compared numerically
   * from the left and the first difference decides.
   */
  public static boolean isVersionNewer(String newVersion, String currentVersion) {
    boolean isNewer = false;
    String[] newParts = newVersion.split("\\.");
    String[] currentParts = (currentVersion.startsWith("v") ? currentVersion
        .substring(1) : currentVersion).trim().split("\\.");
    for (int i = 0; i < newParts.length && i < currentParts.length; i++) {
      try {
        if (Integer.valueOf(newParts[i]) > Integer.valueOf(currentParts[i])) {
          isNewer = true;
          return isNewer;
        }
        if (Integer.valueOf(newParts[i]) < Integer.valueOf(currentParts[i]))
          return isNewer;
      } catch (NumberFormatException ignored) {
        return isNewer;
      }
    }
    // With all shared parts equal, newVersion is newer only when it has more parts, e.g. "2.1.1"
    // against "v2.1" is newer and "2.1" against "2.1.0" is not.
    if (currentParts.length < newParts.length)
      isNewer = true;
    return isNewer;
  }

  /**
   * Returns an empty map for null or empty text; lines split on LF or CRLF, empty keys are skipped
   * and a repeated key keeps its last value.
   */
  public static HashMap parseConfig(String config) {
    HashMap cm = new HashMap();
    if (config == null || config.length() == 0)
      return cm;
    String[] configLines = config.split("\\r?\\n");
    String key;
    String value;
    for (String l : configLines) {
      String[] p = l.split("=", 2);
      if (p[0] == null || p[0].length() == 0)
        continue;
      key = p[0];
      // A line without "=" has the value "". With "a=b=c" the value is "b=c".
      value = p.length == 1 ? "" : p[1];
      cm.put(key, value);
    }
    return cm;
  }

  private static String parseWlanIp(String response) {
    String wlanIp = null;
    int start = response.indexOf('\n');
    String json = response.substring(start + 1);
    try {
      JSONObject status = new JSONObject(json);
      if (status.has("host")) {
        JSONObject host = status.getJSONObject("host");
        host.getString("cp_state").equals("wifipending");
        if (status.has("wlan")) {
          JSONObject wlan = status.getJSONObject("wlan");
          if (wlan.getString("ip").equals("0.0.0.0"))
            Log.v("MFI", wlan.getString("ip"));
          else
            wlanIp = wlan.getString("ip");
        }
      }
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return wlanIp;
  }

  /**
   * Builds management configuration
   */
  private static ArrayList buildManagementConfig() {
    ArrayList mgmt = new ArrayList();
    mgmt.add("mgmt.is_default=false\n");
    mgmt.add("mgmt.led_enabled=true\n");
    mgmt.add("mgmt.cfgversion=6fc39cf13260ac11\n");
    mgmt.add("mgmt.portversion=b815ed43598eb0a5\n");
    // Auth key and cloud password are fresh random values on every call.
    mgmt.add("mgmt.authkey=" + randomPassword().toUpperCase() + "\n");
    mgmt.add("mgmt.cloud_name=ubnt\n");
    mgmt.add("mgmt.cloud_pass=" + randomPassword() + "\n");
    mgmt.add("mgmt.selfrun_guest_mode=pass\n");
    mgmt.add("mgmt.servers.1.url=http://192.168.118.1:6080/inform\n");

    return mgmt;
  }

  /**
   * Draws 32 characters from a 36-symbol alphabet, about 165 bits of randomness.
   */
  private static String randomPassword() {
    StringBuilder sb = new StringBuilder(32);
    for (int i = 0; i < 32; i++) {
      String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      sb.append(chars.charAt(random.nextInt(chars.length())));
    }
    return sb.toString();
  }

  public String readConfig() throws CommandException, AuthException {
    return ssh.readSystemConfig();
  }

  /**
   * Returns null when no states could be read; errors are counted only while adoption has started.
   */
  public ScheduleState[] fetchSocketStates() throws CommandException {
    ScheduleState[] schedule = null;
    try {
      schedule = ssh.readOutletStates(sockets.length, isInWallSwitchModel(),
          this.mode == 1);
    } catch (AuthException e) {
      // A failed login marks the device disconnected, except within 90000 ms of adoption while it
      // still has the address buildSystemConfig writes into netconf.1.ip; adoptedTime 0 never
      // qualifies for the grace period.
      if (ip == null || !ip.equals("192.168.1.20")
          || System.currentTimeMillis() - adoptedTime > 90000)
        connectionState = -1;
    } catch (LegacyDeviceException e) {
      // Switches to mode 1 for all later reads and writes and returns null without counting an
      // error.
      mode = 1;
      return schedule;
    } catch (CommandException e) {
      // Command errors are swallowed during adoption, where the resulting null counts toward
      // errorCount.
      if (!adoptionStarted)
        throw e;
    }
    if (schedule == null && adoptionStarted)
      errorCount++;

    return schedule;
  }

  /**
   * Mode 1 gives voltage, 2 current, 3 power factor, and anything else power. Returns null before any
   * states are loaded and 0.0 for a socket index past the end.
   */
  public Double getSocketValue(int socket, int mode) {
    Double value = 0.0;
    if (socketStates == null)
      return null;
    if (socketStates.length <= socket)
      return 0.0;
    switch (mode) {
    case 1:
      value = socketStates[socket].voltage;
      break;
    case 2:
      value = socketStates[socket].current;
      break;
    case 3:
      value = socketStates[socket].powerFactor;
      break;
    case 0:
    default:
      value = socketStates[socket].activePower;
      break;
    }
    return value;
  }

  /**
   * Two board fields mean platform and device id, and an unknown platform is rejected before
   * either is stored. One field is the factory-default flag, where "1" means not controlled.
   */
  public void refreshStatus() throws TimeoutException, AuthException,
      UnknownModelException {
    // Tells the board query whether the device id is already known.
    String[] board = ssh.fetchBoardInfo(deviceId == null ? false : true);
    if (board == null)
      throw new TimeoutException();
    // Board replies of any other length change nothing.
    if (board.length == 2) {
      if (!isKnownModel(board[0])) {
        throw new UnknownModelException();
      }
      platform = board[0];
      deviceId = board[1];
      updateIconRes();
    } else if (board.length == 1) {
      controlled = !board[0].equals("1");
    }
  }

  /**
   * The readSystemInfo fields are, in order: survey response, system config, platform, and the
   * MAC address returned to the caller. If the survey shows the target SSID missing,
   * DeflateException is thrown before anything is written.
   */
  public String adopt(WifiNetwork station) throws DeflateException,
      CommandException, MissingConfigException, AuthException {
    // readSystemInfo must return at least four entries.
    String[] info = ssh.readSystemInfo();
    String surveyResponse = info[0];
    String config = info[1];
    String boardName = info[2];
    String macAddress = info[3];
    hasSecondSsid = config != null && config.contains("wireless.2.ssid=");
    if (boardName != null)
      platform = boardName;
    // The survey check is skipped when there is no survey or the station has no SSID.
    if (surveyResponse != null
        && station.ssid != null
        && station.ssid.length() > 0
        && !isNetworkInSurvey(surveyResponse, station.ssid,
            station.security)) {
      throw new DeflateException();
    }

    // Without the current config no new one can be built.
    if (config == null || config.length() == 0)
      throw new MissingConfigException();
    try {

      if (!hasSecondSsid) {
        // mPower with one SSID
        ssh.runCommands(splitConfigCommands(
            buildSystemConfig(config, station), buildManagementConfig()));
        Log.v("MFI", ssh.execCommand("/usr/www/apply.cgi > /tmp/adoptionLog 2>&1 &"));
        // Pro models block the calling thread for 24 seconds after apply starts; an interrupt ends
        // the wait early and is otherwise ignored.
        if (isProModel()) {
          try {
            Thread.sleep(24000);
          } catch (InterruptedException ignored) {
          }
        }
      } else {
        ssh.runCommands(splitConfigCommands(buildSystemConfig(config, station),
            buildManagementConfig()));
        Log.v("MFI", ssh.execCommand("cfgmtd -w -p /etc/ > /tmp/adoptionLog 2>&1 &"));
        Log.v("MFI",ssh.execCommand("/usr/etc/rc.d/rc restart_captiveportal;pkill -f watch.sh"));
        Log.v("MFI",ssh.execCommand("/usr/etc/watch.sh > /tmp/adoptionLog 2>&1 &"));
        Log.v("MFI",ssh.execCommand("pkill -f captive-test.sh;/usr/etc/captive-test.sh > /tmp/adoptionLog 2>&1 &"));
      }
    } catch (JSchException e) {
      throw new CommandException();
    }
    return macAddress;
  }

  public boolean isConnected() {
    return connectionState > 0;
  }

  /**
   * Reconnects first when there is no live session, then parses the status output; returns null
   * when ssh is null.
   */
  public String fetchWlanIp() throws JSchException {
    String wlanIp = null;
    if (ssh != null) {
      try {
        if (ssh.session == null || !ssh.session.isConnected()) {
          Log.v("SSH", "Reconnecting " + ssh.host);
          ssh.connect();
        }
        String response = ssh.execCommand("/usr/www/status.cgi");
        wlanIp = parseWlanIp(response);
      } catch (JSchException e) {
        // On a login failure the SSH object takes this device's stored credentials and drops its
        // session, so the next call reconnects with them; the exception is still thrown.
        if (e.getMessage().startsWith("Auth fail")) {
          ssh.user = username;
          ssh.password = password;
          ssh.session = null;
        }
        throw e;
      }
    }
    return wlanIp;
  }

  /**
   * Resets the connection state and retry count and builds a fresh SSH object with the new login
   * on the current address and port.
   */
  public void updateCredentials(String username, String password) {
    this.username = username;
    this.password = password;
    connectionState = 1;
    retryCount = 0;
    if (ssh != null)
      ssh.disconnect();
    Log.v("MFI", "Creating new SSH instance.");
    ssh = new SshPowerDevice(this.username, this.password, ip, port);
  }

  /**
   * Builds a new SSH object for the new address with the current credentials and port.
   */
  public void setIp(String newIp) {
    ip = newIp;
    ssh = new SshPowerDevice(username, password, ip, port);
  }

  public void setFirmware(String firmware) {
    this.firmware = firmware;
    compatible = isFirmwareCompatible("2.1");
  }

  /**
   * An unknown platform leaves the current icon unchanged.
   */
  public void updateIconRes() {
    if (modelImages.containsKey(platform))
      iconRes = (Integer) modelImages.get(platform);
  }

  /**
   * Drops the old address and SSH object, ignoring disconnect errors; ssh stays null unless a new
   * ip is given.
   */
  public void changeNetwork(String mac, String ip, String username,
      String password) {
    this.ip = null;
    if (ssh != null) {
      try {
        ssh.disconnect();
      } catch (Exception e) {

      }
      ssh = null;
    }
    if (mac != null) {
      deviceId = mac;
      if (isLocalDevice)
        host = deviceId;
    }

    this.username = username;
    this.password = password;
    if (ip != null)
      setIp(ip);
    // Marks adoption as started and stamps adoptedTime, which fetchSocketStates uses for its 90000
    // ms grace period.
    adoptionStarted = true;
    updateIconRes();
    controlled = true;
    adoptedTime = System.currentTimeMillis();
  }

  public boolean hasIp() {
    return this.ip != null;
  }

  /**
   * True unless the device file contains "dimmer_mode=switch"; read failures return false.
   */
  public boolean isDimmerMode() {
    boolean isDimmerMode = false;
    String deviceFile;
    try {
      deviceFile = ssh.readDeviceFile();
      if (!deviceFile.contains("dimmer_mode=switch"))
        isDimmerMode = true;
    } catch (AuthException e) {
    } catch (CommandException e) {
    }
    return isDimmerMode;
  }

  public boolean setSocketState(int socket, boolean state) {
    return ssh.setOutletState(socket, state, this.mode == 1);
  }

  public boolean setDimmerValue(int socket, int value) {
    return ssh.setDimmerValue(socket, value);
  }

  public boolean loadSocketNames() {
    Log.v("MFI", "Loading socket names for: " + deviceId);
    try {
      Log.v("MFI", "SSH is executing grep port.[0-9].label= /etc/persistent/cfg/config_file");
      // The grep output is split into one label per socket; a null result counts as a failure.
      String[] names = SshPowerDevice.parseIndexedLines(sockets.length,
          ssh.execCommand("grep port.[0-9].label= /etc/persistent/cfg/config_file"));
      if (names != null) {
        applySocketNames(names);
        socketNamesLoaded = true;
        return true;
      }
    } catch (JSchException e) {
      Log.v("MFI", "Loading socket names failed: " + deviceId);
    }
    socketNameFailures++;
    return false;
  }

  /**
   * Without a name, falls back to deviceId from index 9, e.g. "AA:BB:CC:DD:EE:FF" gives
   * "DD:EE:FF".
   */
  public String getName() {
    return deviceName == null || deviceName.length() == 0 ? deviceId
        .substring(9) : deviceName;
  }

  public String getFirmwareVersion() throws JSchException, CommandException {
    return ssh.readFirmwareVersion();
  }

  public int getIconRes() {
    return iconRes == null ? R.drawable.ic_launcher : iconRes;
  }

  /**
   * Returns false without uploading when the current version cannot be read, and throws
   * FirmwareMismatchException when the offered version is not newer.
   */
  public boolean uploadFirmware(String source, String target,                               String version, FirmwareUpgradeTask task) throws JSchException,                                                               FirmwareMismatchException, CommandException {
    String versionCurrent = ssh.readFirmwareVersion();
    if (versionCurrent != null) {
      if (!isVersionNewer(version, versionCurrent))
        throw new FirmwareMismatchException();

      // Upload firmware, retrying on failure
      int retry = 4;
      // Up to 4 upload attempts, each after deleting the target; the CommandException from the
      // fourth failure is rethrown.
      while (retry > 0) {
        // Delete the file first if it exists.
        Log.v("MFI", "Deleting previous firmware file /tmp/fwupdate.bin");
        ssh.execWithRetry("rm " + target, 3);
        Log.v("MFI", "Starting firmware upload to /tmp/fwupdate.bin");
        try {
          ssh.uploadFirmware(source, target, task);
          break;
        } catch (CommandException ex) {
          retry--;
          if (retry == 0)
            throw ex;
        }
      }
      Log.v("MFI", "Firmware file uploaded.");

      // Do the actual upgrade
      String response = ssh
          .execWithRetry(
              "ls -la /var/tmp/ | grep fwupdate.bin;"
                  + "/sbin/fwupdate -c 2>&1; /sbin/syswrapper.sh upgrade2", 3);
      Log.v("MFI", "Upgrade command response:" + response);
      return true;
    }
    return false;
  }

}
