/*
 * Opens MainActivity on its Devices screen with two stub devices on loopback addresses, then
 * drives the list through its rows, context menu and options menu, reading results back from
 * PreferenceStore. Only the moved device answers discovery, and its stored address is wrong, so
 * the screen has to find the new one itself.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.DiscoveryResponder;
import stubs.PowerDevice;
import unnamed.MPowerDevice;
import unnamed.PreferenceStore;

/** The Devices screen, its menu, and feedback. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    PowerDevice strip;
    PowerDevice moved;
    DiscoveryResponder responder;

    @Before
    public void startDevices() throws Exception {
        // Strip ends up with three sockets and moved with one, as the expected row texts below
        // show.
        strip = new PowerDevice("127.0.4.2", "P3E", "00:27:22:00:04:02", "secret").start();
        moved = new PowerDevice("127.0.4.3", "P1E", "00:27:22:00:04:03", "secret").start();
        responder = new DiscoveryResponder();
        responder.devices.add(moved);
        Hosts.store(strip, "Strip", "secret");
        MPowerDevice old = Hosts.store(moved, "Moved", "secret");
        old.setIp("127.0.4.99");
        new PreferenceStore(RuntimeEnvironment.getApplication()).saveDevice(old);
    }

    @After
    public void stopDevices() throws Exception {
        // Screens are closed before the stub servers stop, so no refresh reaches a device that is
        // already gone.
        Hosts.closeAll();
        responder.close();
        strip.stop();
        moved.stop();
    }

    /**
     * viewId 1 selects the Devices screen, which the title check confirms; refreshThread is read
     * by its field name through reflection, so renaming that field breaks this helper.
     */
    static org.robolectric.android.controller.ActivityController<MainActivity> openDevices() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("viewId", 1);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Hosts.launch(MainActivity.class, intent);
        assertEquals("Devices", controller.get().getTitle().toString());
        // The screen reads each device's firmware on its refresh thread, over the device's one SSH
        // session; a test's own action on a device waits for that read to end, as it would race it.
        Thread refresh = ReflectionHelpers.getField(
                controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame), "refreshThread");
        Hosts.waitFor("the screen's firmware read", 30000, () -> !refresh.isAlive());
        return controller;
    }

    /**
     * The " (" suffix stops Strip from matching a longer name that starts with it; the result is a
     * child index, which equals the adapter position only while the list is unscrolled.
     */
    static int position(MainActivity main, String name) {
        List<String> rows = rows(main);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(name + " (")) {
                return i;
            }
        }
        throw new AssertionError("no " + name + " in " + rows);
    }

    static ListView devices(MainActivity main) {
        return Hosts.laidOut((ListView) main.findViewById(R.id.deviceList));
    }

    /**
     * A row reads as label (socket descriptions), with [Upgrade] when the upgrade button shows,
     * e.g. Strip (Strip - 1,Strip - 2,Strip - 3) [Upgrade].
     */
    static List<String> rows(MainActivity main) {
        return Hosts.rows(devices(main), row -> ((TextView) row.findViewById(R.id.label)).getText() + " ("
                + ((TextView) row.findViewById(R.id.socketDesc)).getText() + ")"
                + (row.findViewById(R.id.upgradeFirmware).getVisibility() == View.VISIBLE ? " [Upgrade]" : ""));
    }

    /**
     * Reads the store afresh on each call, so it sees what the app saved; it returns null when no
     * device has the name, which is how removal is proved.
     */
    static MPowerDevice stored(String name) {
        for (Object d : new PreferenceStore(RuntimeEnvironment.getApplication()).getDevices()) {
            if (name.equals(((MPowerDevice) d).deviceName)) {
                return (MPowerDevice) d;
            }
        }
        return null;
    }

    @Test
    public void devicesShowSocketsFirmwareUpgradeAndNewAddresses() {
        // With 2.1.11 as the latest known version, the strip's 2.1.8 gets [Upgrade], while moved,
        // which reports 2.1.11 in /etc/version, does not.
        new PreferenceStore(RuntimeEnvironment.getApplication()).prefs.edit().putString("latestFirmwareVersion", "2.1.11").commit();
        moved.files.put("/etc/version", "MF.v2.1.11\n");
        org.robolectric.android.controller.ActivityController<MainActivity> controller = openDevices();
        MainActivity main = controller.get();
        Hosts.waitFor("firmware versions", 15000, () -> "2.1.8".equals(stored("Strip").firmware));
        assertTrue(rows(main).toString(), rows(main).contains("Strip (Strip - 1,Strip - 2,Strip - 3) [Upgrade]"));
        Hosts.waitFor("the new address", 15000, () -> "127.0.4.3".equals(stored("Moved").ip));
        // Moved's row is awaited only after a pause and resume; its single socket is named just
        // Moved, and no [Upgrade] follows because the versions match.
        controller.pause().resume();
        Hosts.waitFor("the moved device's firmware", 15000, () -> rows(main).contains("Moved (Moved)"));
        System.out.println("Devices: " + rows(main));
    }

    @Test
    public void deviceMenuRenamesShowsAddressAndRemoves() {
        MainActivity main = openDevices().get();
        ListView list = devices(main);
        int position = position(main, "Strip");
        android.support.v4.app.Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // Context item 0 opens the rename dialog, 4 toasts the address and 1 removes the device,
        // as the asserts below show.
        screen.onContextItemSelected(Hosts.contextItem(0, list.getChildAt(position), position));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rename device", shadowOf(rename).getTitle().toString());
        ((EditText) shadowOf(rename).getView()).setText("Desk");
        DiscoveryTest.press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Desk", stored("Desk").deviceName);

        // The position is looked up again by the new name, because rows are matched by their text.
        position = position(main, "Desk");
        screen.onContextItemSelected(Hosts.contextItem(4, list.getChildAt(position), position));
        assertEquals("Device IP:127.0.4.2", ShadowToast.getTextOfLatestToast());

        screen.onContextItemSelected(Hosts.contextItem(1, list.getChildAt(position), position));
        assertEquals(null, stored("Desk"));
        // Only moved remains, as a single adapter item.
        assertEquals(1, devices(main).getAdapter().getCount());
    }

    @Test
    public void feedbackLeadsToTheStoreOrAnEmailWithLogAndSettings() {
        MainActivity main = openDevices().get();
        // Pressing positive on the feedback question and then on the next dialog opens the store
        // page; pressing negative on the question builds an email inside a chooser instead.
        shadowOf(main).clickMenuItem(R.id.send_debug_log);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        DiscoveryTest.press(question, DialogInterface.BUTTON_POSITIVE);
        DiscoveryTest.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.alvavia.mpower", store.getDataString());

        // One error line and one verbose line: the warning section must hold the E/ line but no V/
        // line, and the text also carries the stored MAC and its d.<mac>.name preference key.
        Log.e("MFI", "Test exception");
        Log.v("MFI", "After the exception");
        shadowOf(main).clickMenuItem(R.id.send_debug_log);
        DiscoveryTest.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Device list from memory"));
        assertTrue(text, text.contains("00:27:22:00:04:02"));
        assertTrue(text, text.contains("d.00:27:22:00:04:02.name"));
        assertTrue(text, text.contains("/MFI"));
        String warnings = text.substring(text.indexOf("Warning log:"), text.indexOf("Network interfaces"));
        assertTrue(warnings, warnings.contains("E/MFI: Test exception") && !warnings.contains("V/"));
    }
}
