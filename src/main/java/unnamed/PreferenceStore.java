/*
 * Persists device records, socket layouts, login options, firmware data and stages in the app's
 * default SharedPreferences, using dotted key prefixes: "d.<host>.<field>" for device fields held
 * as strings, "s.<layout>.<host>.<socket>" for socket positions held as ints, and "stage.<n>" for
 * stages. saveDevice writes what getDevices reads back, grouping fields by host and building one
 * MPowerDevice per host. saveSockets and saveLayout write positions that loadSocketSettings maps
 * back onto the ports of devices already in a DeviceList. Each write method opens its own editor
 * and commits it synchronously before returning.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class PreferenceStore
{
    public SharedPreferences prefs;
    public static final Boolean debugEnabled = Boolean.valueOf(false);
    private Context context;

    public PreferenceStore(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * Returns null only when prefs is null. If the key holds an int, the ClassCastException path
     * rereads it with getInt and widens it, so a stored int 5 yields 5L; that path narrows the
     * default with intValue.
     */
    private Long getLong(String key, Long defaultValue)
    {
        Long value = null;
        if(prefs != null)
        {
            try
            {
                value = Long.valueOf(prefs.getLong(key, defaultValue.longValue()));
            }
            catch(ClassCastException e)
            {
                // the value may have been stored as an int
                value = Long.valueOf(prefs.getInt(key, defaultValue.intValue()));
            }
        }
        return value;
    }

    /**
     * Returns (key, value) Pairs for every entry whose key starts with prefix, in the map's
     * iteration order; the list is empty when nothing matches.
     */
    private ArrayList getEntriesWithPrefix(String prefix)
    {
        Map map = prefs.getAll();
        ArrayList arraylist = new ArrayList();
        
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            if(key.startsWith(prefix))
            {
                arraylist.add(new Pair(key, entry.getValue()));
            }
        }
        return arraylist;
    }

    private void removeWithPrefix(String prefix)
    {
        SharedPreferences.Editor editor = prefs.edit();
        Pair pair;
        // The remove runs in the loop's update clause after each pair is fetched. All removals go
        // into one editor and are committed together, so they are applied before any later writes
        // by the caller.
        for(Iterator iterator = getEntriesWithPrefix(prefix).iterator(); iterator.hasNext(); editor.remove((String)pair.first))
        {
            pair = (Pair)iterator.next();
        }

        editor.commit();
    }

    /**
     * Each typed getter returns null instead of the default when prefs is null; otherwise it
     * returns the stored value or defaultValue, which must be non-null because it is unboxed.
     */
    public final Boolean getBoolean(String key, Boolean defaultValue)
    {
        Boolean value;
        if(prefs != null)
        {
            value = Boolean.valueOf(prefs.getBoolean(key, defaultValue.booleanValue()));
        } else
        {
            value = null;
        }
        return value;
    }

    public final Integer getInt(String key, Integer defaultValue)
    {
        Integer value;
        if(prefs != null)
        {
            value = Integer.valueOf(prefs.getInt(key, defaultValue.intValue()));
        } else
        {
            value = null;
        }
        return value;
    }

    public final String getString(String key, String defaultValue)
    {
        String value;
        if(prefs != null)
        {
            value = prefs.getString(key, defaultValue);
        } else
        {
            value = null;
        }
        return value;
    }

    /**
     * Groups every "d." entry by host into a field map, turning values into strings and keeping
     * null as null, then builds one MPowerDevice per host. For example "d.h1.name" and "d.h1.ip"
     * give a single device for h1 with the fields name and ip. The order of the result follows
     * HashMap iteration, not storage order.
     */
    public final ArrayList getDevices()
    {
        ArrayList arraylist = new ArrayList();
        HashMap hashmap = new HashMap();
        for(Iterator iterator = prefs.getAll().entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            if(!key.startsWith("d."))
            {
                continue;
            }
            // keys have the form "d.<host>.<field>"
            String parts[] = key.split("\\.");
            String host = parts[1];
            String field = parts[2];
            HashMap fields;
            if(!hashmap.containsKey(host))
            {
                fields = new HashMap();
                hashmap.put(host, fields);
            } else
            {
                fields = (HashMap)hashmap.get(host);
            }
            fields.put(field, entry.getValue() != null ? entry.getValue().toString() : null);
        }

        java.util.Map.Entry entry1;
        // The device is created in the update clause, after the body has read entry1.
        for(Iterator iterator1 = ((Set<Map.Entry>)hashmap.entrySet()).iterator(); iterator1.hasNext(); arraylist.add(new MPowerDevice(context, (String)entry1.getKey(), (HashMap)entry1.getValue())))
        {
            entry1 = (java.util.Map.Entry)iterator1.next();
        }

        return arraylist;
    }

    /**
     * Reads keys "s.<i>.<host>.<socketIndex>" whose int value is the socket's position; for
     * example "s.1.h1.2" = 4 sets sockets[2] of device h1 to number 4 and marks it enabled.
     * Entries are skipped when the host is not in deviceList, the device is null, or the port slot
     * is null. Matching ports are changed in place and returned sorted by deviceList.comparator.
     */
    public final ArrayList loadSocketSettings(int i, DeviceList deviceList)
    {
        ArrayList arraylist = new ArrayList();
        java.util.Map map = prefs.getAll();
        String s = "s." + String.valueOf(i) + ".";
        java.util.Map.Entry entry;
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            entry = (java.util.Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            if(!key.startsWith(s))
            {
                continue;
            }
            String parts[] = key.split("\\.");
            String host = parts[2];
            int socketIndex = Integer.valueOf(parts[3]).intValue();
            // The Integer cast relies on these entries being written with putInt, as saveSockets
            // does.
            int position = ((Integer)entry.getValue()).intValue();
            Integer index = deviceList.indexOfId(host);
            if(index == null)
            {
                continue;
            }
            MPowerDevice mpowerdevice = deviceList.getDevice(index);
            if(mpowerdevice == null)
            {
                continue;
            }
            Port port = mpowerdevice.sockets[socketIndex];
            if(port == null)
            {
                continue;
            }
            port.number = position;
            port.enabled = true;
            arraylist.add(port);
        }

        Collections.sort(arraylist, deviceList.comparator);
        return arraylist;
    
    }

    /**
     * Sorts the ports from collectEntries by ascending number, rewrites layout 1 from scratch
     * through saveSockets, then records the given appVersion in a separate commit.
     */
    public final void saveLayout(Integer integer, DeviceList deviceList)
    {
        ArrayList arraylist = deviceList.collectEntries();
        SocketOrderComparator ordercomparator = new SocketOrderComparator(this);
        Collections.sort(arraylist, ordercomparator);
        saveSockets(arraylist, 1, true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appVersion", integer.intValue());
        editor.commit();
    }

    /**
     * Deletes every field that saveDevice stored for host s; the trailing dot in the prefix keeps
     * host "h1" from matching the keys of "h10".
     */
    public final void removeDevice(String s)
    {
        SharedPreferences.Editor editor = prefs.edit();
        java.util.Map map = prefs.getAll();
        String s1 = "d." + s + ".";
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            if(key.startsWith(s1))
            {
                editor.remove(key);
            }
        }

        editor.commit();
    }

    /**
     * When clearExisting is set, removeWithPrefix commits the deletion of the layout before this
     * method's own editor writes the new entries. Only enabled ports get a key, so
     * loadSocketSettings never re-enables a disabled port.
     */
    public final void saveSockets(ArrayList arraylist, int deviceIndex, boolean clearExisting)
    {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if(clearExisting)
        {
            removeWithPrefix("s." + String.valueOf(deviceIndex) + ".");
        }
        for(int i = 0; i < arraylist.size(); i++)
        {
            Port port = (Port)arraylist.get(i);
            if(port.enabled)
            {
                editor.putInt("s." + String.valueOf(deviceIndex) + "." + port.owner.host + "." + port.portNumber, port.number);
            }
        }

        editor.commit();
    }

    /**
     * Every field is written as a string under "d.<host>.", which is why getDevices can call
     * toString on every value. Booleans become "y" or "n" and socket visibility becomes "1" or
     * "0". Each socket i adds s<i>name, s<i>position and s<i>visible next to the socket count.
     */
    public final void saveDevice(MPowerDevice mpowerdevice)
    {
        HashMap hashmap = new HashMap();
        hashmap.put("username", mpowerdevice.username);
        hashmap.put("password", mpowerdevice.password);
        hashmap.put("ip", mpowerdevice.ip);
        hashmap.put("mac", mpowerdevice.deviceId);
        hashmap.put("platform", mpowerdevice.platform);
        hashmap.put("port", String.valueOf(mpowerdevice.port));
        hashmap.put("adoptedTime", String.valueOf(mpowerdevice.adoptedTime));
        hashmap.put("firmware", mpowerdevice.firmware);
        hashmap.put("name", mpowerdevice.deviceName);
        String s;
        if(mpowerdevice.validated.booleanValue())
        {
            s = "y";
        } else
        {
            s = "n";
        }
        hashmap.put("validated", s);
        String s1;
        if(mpowerdevice.isLocalDevice)
        {
            s1 = "y";
        } else
        {
            s1 = "n";
        }
        hashmap.put("isLocalDevice", s1);
        hashmap.put("sockets", String.valueOf(mpowerdevice.sockets.length));
        for(int i = 0; i < mpowerdevice.sockets.length; i++)
        {
            hashmap.put("s" + String.valueOf(i) + "name", mpowerdevice.sockets[i].name);
            hashmap.put("s" + String.valueOf(i) + "position", String.valueOf(mpowerdevice.sockets[i].number));
            String s2;
            if(mpowerdevice.sockets[i].enabled.booleanValue())
            {
                s2 = "1";
            } else
            {
                s2 = "0";
            }
            hashmap.put("s" + String.valueOf(i) + "visible", s2);
        }

        android.content.SharedPreferences.Editor editor = prefs.edit();
        String s3 = "d." + mpowerdevice.host + ".";
        java.util.Map.Entry entry;
        // putString runs in the update clause after entry is read, and all fields land in one
        // commit.
        for(Iterator iterator = hashmap.entrySet().iterator(); iterator.hasNext(); editor.putString(s3 + (String)entry.getKey(), (String)entry.getValue()))
        {
            entry = (java.util.Map.Entry)iterator.next();
        }

        editor.commit();
    }

    /**
     * When rememberEncryption is true, the credentials are stored if customLogin is null or true,
     * and the customLogin flag is stored only when it is non-null. When it is false, the stored
     * credentials are removed. The rememberEncryption flag is written in both cases.
     */
    public final void saveCustomLogin(boolean rememberEncryption, Boolean customLogin, 
            String username, String password)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if(rememberEncryption)
        {
            if(customLogin == null || customLogin.booleanValue())
            {
                editor.putString("customUsername", username);
                editor.putString("customPassword", password);
            }
            if(customLogin != null)
            {
                editor.putBoolean("customLogin", customLogin.booleanValue());
            }
        } else
        {
            editor.remove("customUsername");
            editor.remove("customPassword");
        }
        editor.putBoolean("rememberEncryption", rememberEncryption);
        editor.commit();
    }

    /**
     * Reads the key "e.<s>.key"; a null prefs gives the same fallback as an entry that was never
     * stored.
     */
    public final CharSequence getStoredKey(String s)
    {
        String key;
        if(prefs != null)
        {
            key = prefs.getString("e." + s + ".key", "");
        } else
        {
            key = "";
        }
        return key;
    }

    /**
     * Produces one "key: value" line per entry, with null values shown as NULL, in getAll's
     * iteration order.
     */
    public final String dump()
    {
        java.util.Map map = prefs.getAll();
        StringBuilder stringbuilder = new StringBuilder();
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            String value;
            if(entry.getValue() != null)
            {
                value = entry.getValue().toString();
            } else
            {
                value = "NULL";
            }
            stringbuilder.append(key).append(": ").append(value).append("\n");
        }

        return stringbuilder.toString();
    }

    /**
     * The default is 0L when no check date was stored; an int-stored value is widened by getLong.
     */
    public final Long getFirmwareCheckDate()
    {
        return getLong("latestFirmwareCheckDate", Long.valueOf(0L));
    }

    public final void setLatestFirmwareVersion(String s)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("latestFirmwareVersion", s);
        editor.commit();
    }

    /**
     * Turns each "stage.<n>" entry into a Pair of its value and n, so "stage.3" gives (value, 3),
     * then sorts by n in ascending order. The String cast requires stage values to be stored as
     * strings, and 6 is the length of "stage.".
     */
    public final ArrayList getStages()
    {
        ArrayList arraylist = new ArrayList();
        for (Iterator itr = getEntriesWithPrefix("stage.").iterator(); itr.hasNext();)
        {
            Pair pair = (Pair)itr.next();
            // the stage number follows the "stage." prefix
            arraylist.add(new Pair((String)pair.second, Integer.valueOf(((String)pair.first).substring(6))));
        }

        StageOrderComparator comparator = new StageOrderComparator(this);
        Collections.sort(arraylist, comparator);
        return arraylist;
    }
}
