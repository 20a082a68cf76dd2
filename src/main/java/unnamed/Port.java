/*
 * One outlet of an MPowerDevice, with its name, numbers, enabled and toggled state, dimmer value
 * and retry count held in fields. getDisplayName falls back to a label built from portNumber when
 * no name is set. toggle flips the toggled state and stamps the time while holding the owning
 * device's lock.
 */
package unnamed;

import android.os.Handler;

public final class Port {
    public Boolean toggled;
    public Boolean enabled;
    public Long lastToggleTime;
    Handler handler;
    boolean pending;
    public boolean selected;
    public String name;
    public int number;
    public int dimmerValue;
    public int retryCount;
    MPowerDevice owner;
    int portNumber;

    /**
     * The first int goes to number and the second to portNumber, which getDisplayName uses. The
     * enabled default of true is overwritten by the flag. new Handler() binds to the Looper of the
     * constructing thread.
     */
    public Port(MPowerDevice mpowerdevice, String s, int i, int j, boolean flag) {
        toggled = Boolean.valueOf(false);
        enabled = Boolean.valueOf(true);
        lastToggleTime = null;
        handler = new Handler();
        pending = false;
        selected = false;
        dimmerValue = 0;
        retryCount = 0;
        owner = mpowerdevice;
        name = s;
        number = i;
        portNumber = j;
        enabled = Boolean.valueOf(flag);
    }

    public final String getDisplayName() {
        String s;
        // A null or empty name with portNumber 3 gives "Port 3".
        if(name == null || name.length() == 0) {
            StringBuilder stringbuilder = new StringBuilder("Port ");
            int i = portNumber;
            s = stringbuilder.append(i).toString();
        } else {
            s = name;
        }
        return s;
    }

    public final boolean toggle() {
        // Locking on the owner serializes toggles of all of that device's ports with any other
        // code that synchronizes on the device.
        synchronized (owner) {
        Long long1 = Long.valueOf(System.currentTimeMillis());
        lastToggleTime = long1;
        boolean flag = !toggled.booleanValue();
        Boolean boolean1 = Boolean.valueOf(flag);
        toggled = boolean1;
        return toggled.booleanValue();
        }
    }

    /**
     * Returns the raw name, which may be null, unlike getDisplayName.
     */
    @Override
    public final String toString() {
        return name;
    }
}
