/*
 * Robolectric tests of what MainActivity shows first. With nothing stored it shows Devices. Once a
 * device is saved through PreferenceStore it shows Sockets, and the stored rooms follow the
 * drawer's three fixed entries. @After calls Hosts.closeAll so no launched activity reaches the
 * next test.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MPowerDevice;
import unnamed.Port;
import unnamed.PreferenceStore;

/** The start screen and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void close() {
        Hosts.closeAll();
    }

    @Test
    public void opensDevicesWhenNothingIsStored() {
        MainActivity activity = Hosts.launch(MainActivity.class, null).get();
        assertEquals("Devices", activity.getTitle().toString());
        assertDrawer(activity, "Sockets", "Devices", "Add a room");
    }

    @Test
    public void opensSocketsWithAStoredDeviceAndListsRooms() {
        MPowerDevice device = new MPowerDevice(RuntimeEnvironment.getApplication(), "127.0.0.2", 22,
                "ubnt", "secret", false, "00:27:22:00:00:01", true, null);
        device.platform = "P1E";
        device.sockets = new Port[] {new Port(device, "Lamp", 0, 0, true)};
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        // The device and the stage.2 room must be stored before launch, because the expected title
        // and drawer depend on what the store holds when the activity starts.
        store.saveDevice(device);
        store.prefs.edit().putString("stage.2", "Kitchen").commit();

        MainActivity activity = Hosts.launch(MainActivity.class, null).get();
        assertEquals("Sockets", activity.getTitle().toString());
        assertDrawer(activity, "Sockets", "Devices", "Add a room", "Kitchen");
    }

    static void assertDrawer(MainActivity activity, String... entries) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The count is checked first so that an extra or missing entry fails here. Then each item
        // must equal its string, in order.
        assertEquals(entries.length, drawer.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], drawer.getAdapter().getItem(i));
        }
    }
}
