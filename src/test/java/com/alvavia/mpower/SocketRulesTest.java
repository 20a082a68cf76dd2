/*
 * Checks the rules behind the socket and device screens: how MPowerDevice reads socket states, how
 * SshPowerDevice parses indexed labels, how PreferenceStore removes a device, and how firmware
 * versions compare.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import stubs.PowerDevice;
import unnamed.MPowerDevice;
import unnamed.Port;
import unnamed.PreferenceStore;
import unnamed.ScheduleState;
import unnamed.SshPowerDevice;

/** The rules the socket and device screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SocketRulesTest {

    @Test
    public void outletsAreReadFromRelaysAfterTheOutputsAreMissing() throws Exception {
        PowerDevice standIn = new PowerDevice("127.0.5.2", "P3E", "00:27:22:00:05:02", "secret").start();
        try {
            standIn.files.put("/proc/power/relay2", "1");
            standIn.setLoad(2, 25.0, 0.11, 0.8);
            Hosts.store(standIn, "Strip", "secret");
            // The device comes back from PreferenceStore as Hosts.store saved it.
            MPowerDevice device = (MPowerDevice) new unnamed.PreferenceStore(
                    org.robolectric.RuntimeEnvironment.getApplication()).getDevices().get(0);
            assertNull("no output* entries: the device is switched to relays", device.fetchSocketStates());
            // The second fetch reads the relay files; ports are 1-based on the device, so relay2
            // and load 2 show up in states[1].
            ScheduleState[] states = device.fetchSocketStates();
            assertTrue(states[1].enabled);
            assertFalse(states[0].enabled);
            assertEquals(25.0, states[1].activePower, 0.001);
            assertEquals(0.8, states[1].powerFactor, 0.001);
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void socketNamesAreTakenByTheirIndex() {
        // Each label goes to the slot named by its index: "x" is not a number and 5 is past the 3
        // slots, so both are skipped, and index 1, never given, stays null.
        assertArrayEquals(new String[] {"Lamp", null, "Fan"},
                SshPowerDevice.parseIndexedLines(3, "port.0.label=Lamp\nport.x.label=Odd\nport.2.label=Fan\nport.5.label=Gone\n"));
        // Empty text gives null, not an array of nulls.
        assertNull(SshPowerDevice.parseIndexedLines(3, ""));
    }

    @Test
    public void removingADeviceKeepsTheOneWhoseHostItBegins() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        for (int port : new int[] {22, 222}) {
            MPowerDevice device = new MPowerDevice(RuntimeEnvironment.getApplication(), "127.0.5.3", port, "admin", "secret", false, null, true, null);
            device.deviceName = "Port " + port;
            device.sockets = new Port[] {new Port(device, "Lamp", 0, 0, true)};
            store.saveDevice(device);
        }
        // The key for port 22 is a prefix of the key for port 222, but only the exact key is
        // removed.
        store.removeDevice("127-0-5-3:22");
        assertEquals(1, store.getDevices().size());
        assertEquals("Port 222", ((MPowerDevice) store.getDevices().get(0)).deviceName);
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, so 11 beats 8. A leading v is ignored, a higher second part
        // beats a longer version, and equal versions are not newer.
        assertTrue(MPowerDevice.isVersionNewer("2.1.11", "2.1.8"));
        assertTrue(MPowerDevice.isVersionNewer("2.1", "v2.0.5"));
        assertFalse(MPowerDevice.isVersionNewer("2.1.8", "2.1.11"));
        assertFalse(MPowerDevice.isVersionNewer("2.1.8", "2.1.8"));
    }
}
