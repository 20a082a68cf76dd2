/*
 * Runs the add-devices flow end to end: MainActivity's menu opens DiscoveryScreen, which lists
 * devices found on the LAN and setup networks from the Wi-Fi scan, then adds, logs into or adopts
 * them. Hosts supplies the host's Wi-Fi state, stub devices answer on 127.0.1.x addresses, and
 * results are read back from PreferenceStore and the stubs' config. The press, dialog and renameTo
 * helpers idle the main looper, so the work each click posts runs before the next assert.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.MPowerDevice;
import unnamed.PreferenceStore;

import stubs.DiscoveryResponder;
import stubs.PowerDevice;

/** Discovery, adding and adopting devices, against the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    PowerDevice strip;
    DiscoveryResponder responder;

    @Before
    public void startDevices() throws Exception {
        // Only the strip answers discovery here; tests that need more devices add them to
        // responder.devices themselves.
        strip = new PowerDevice("127.0.1.2", "P3E", "00:27:22:00:01:02", "secret").start();
        responder = new DiscoveryResponder();
        responder.devices.add(strip);
    }

    @After
    public void stopDevices() throws Exception {
        Hosts.closeAll();
        responder.close();
        strip.stop();
    }

    /**
     * Robolectric records the intent the menu starts instead of opening the screen, so the helper
     * checks the intent's target and then launches DiscoveryScreen with that same intent.
     */
    DiscoveryScreen openDiscovery() {
        MainActivity main = Hosts.launch(MainActivity.class, null).get();
        shadowOf(main).clickMenuItem(R.id.action_add_devices);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscoveryScreen.class.getName(), intent.getComponent().getClassName());
        return Hosts.launch(DiscoveryScreen.class, intent).get();
    }

    /**
     * Builds every row through the adapter rather than from laid-out children, so all rows count
     * even without a layout; each text is the label plus [Add] and/or [Adopt] for the buttons that
     * show.
     */
    static List<String> rows(DiscoveryScreen screen) {
        ListView list = (ListView) screen.findViewById(R.id.discoveryList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String buttons = row.findViewById(R.id.add).getVisibility() == View.VISIBLE ? " [Add]" : "";
            buttons += row.findViewById(R.id.adopt).getVisibility() == View.VISIBLE ? " [Adopt]" : "";
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + buttons);
        }
        return rows;
    }

    @Test
    public void discoveryListsLanAndFactoryDevicesAndFilters() {
        // A stored device's own network is not offered again, also when its MAC's fourth octet is ff.
        Hosts.store(new PowerDevice("127.0.1.4", "P1E", "00:27:22:ff:01:04", "secret"), "Stored", "secret");
        // Stored is only saved, never started, so hiding mFi2000104 rests on the stored record
        // alone.
        Hosts.homeWifi(Hosts.network("mFi2000103", "02:27:22:01:01:03", "[ESS]"),
                Hosts.network("mFi2000104", "02:27:22:00:01:04", "[ESS]"),
                Hosts.network("Home", "0a:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"));
        DiscoveryScreen screen = openDiscovery();
        Hosts.scanDone();
        // Two rows are awaited: the strip answering on the LAN and one setup network, since Home
        // is not a device and mFi2000104 belongs to Stored.
        Hosts.waitFor("both devices", 10000, () -> rows(screen).size() == 2);
        System.out.println("Discovery rows: " + rows(screen));

        shadowOf(screen).clickMenuItem(R.id.action_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // Filter item 3 narrows the list to one row, and item 0 later restores both.
        shadowOf(filter).clickOnItem(3);
        System.out.println("Filtered to mPower mini: " + rows(screen));
        assertEquals(1, rows(screen).size());

        // Waiting until the scanning indicator is gone lets the VISIBLE check after refresh prove
        // that refresh started a new scan.
        Hosts.waitFor("the scan's end", 15000, () -> screen.findViewById(R.id.scanningList).getVisibility() == View.GONE);
        shadowOf(screen).clickMenuItem(R.id.action_filter);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(2, rows(screen).size());
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scanningList).getVisibility());
        // A new scan needs its own results broadcast before the rows come back.
        Hosts.scanDone();
        Hosts.waitFor("both devices again", 10000, () -> rows(screen).size() == 2);
    }

    /**
     * The waitFor with an always-true condition only idles the main looper once, so the work the
     * click posted runs; its 100 ms never elapses.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Hosts.waitFor("the dialog's work", 100, () -> true);
    }

    /**
     * String.valueOf turns a missing title into "null" instead of throwing, so the wait keeps
     * polling until the dialog with this title appears.
     */
    static AlertDialog dialog(String title) {
        Hosts.waitFor(title, 15000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Assumes the latest dialog is the Device Name prompt, whose view is the name field, and
     * confirms it with the positive button.
     */
    static AlertDialog renameTo(String name) {
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Device Name", shadowOf(rename).getTitle().toString());
        ((EditText) shadowOf(rename).getView()).setText(name);
        press(rename, DialogInterface.BUTTON_POSITIVE);
        return rename;
    }

    @Test
    public void addingAFoundDeviceStoresItWithItsSockets() {
        // There are no scan results, so the strip found on the LAN is the only row.
        Hosts.homeWifi();
        DiscoveryScreen screen = openDiscovery();
        Hosts.waitFor("the strip", 10000, () -> rows(screen).size() == 1);
        ListView list = (ListView) screen.findViewById(R.id.discoveryList);
        list.getAdapter().getView(0, null, list).findViewById(R.id.add).performClick();
        renameTo("Desk");
        assertEquals("Device added", ShadowToast.getTextOfLatestToast());

        MPowerDevice stored = (MPowerDevice) new PreferenceStore(screen).getDevices().get(0);
        assertEquals("Desk", stored.deviceName);
        assertEquals("127.0.1.2", stored.ip);
        // A fresh MainActivity shows the stored sockets; the three sockets take the device name
        // plus a number counted from 1, the same naming Hosts.store uses.
        MainActivity main = Hosts.launch(MainActivity.class, null).get();
        ListView sockets = (ListView) main.findViewById(R.id.socketList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sockets.getAdapter().getCount(); i++) {
            names.add(((unnamed.Port) sockets.getAdapter().getItem(i)).getDisplayName());
        }
        System.out.println("Sockets after Add: " + names);
        assertEquals(List.of("Desk - 1", "Desk - 2", "Desk - 3"), names);
    }

    AlertDialog remoteForm(DiscoveryScreen screen, String host, String port, String user, String password) {
        shadowOf(screen).clickMenuItem(R.id.action_add_remote);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add a new Remote Device", shadowOf(form).getTitle().toString());
        ((EditText) form.findViewById(R.id.loginHostname)).setText(host);
        ((EditText) form.findViewById(R.id.loginPort)).setText(port);
        ((EditText) form.findViewById(R.id.loginUsername)).setText(user);
        ((EditText) form.findViewById(R.id.loginPassword)).setText(password);
        press(form, DialogInterface.BUTTON_POSITIVE);
        return form;
    }

    @Test
    public void remoteDeviceConnectsOrAsksForTheLoginAgain() throws Exception {
        Hosts.homeWifi();
        DiscoveryScreen screen = openDiscovery();
        remoteForm(screen, "127.0.1.2", "22", "admin", "wrong");
        // A wrong password brings up an error dialog whose positive button reopens the same form.
        AlertDialog error = dialog("Invalid username or password");
        press(error, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add a new Remote Device", shadowOf(again).getTitle().toString());

        // An empty port is port 22
        remoteForm(screen, "127.0.1.2", "", "admin", "secret");
        // The right login ends in the Device Name prompt; the stored record then carries platform
        // P3E and three sockets.
        dialog("Device Name");
        renameTo("Garage");
        MPowerDevice stored = (MPowerDevice) new PreferenceStore(screen).getDevices().get(0);
        assertEquals("P3E", stored.platform);
        assertEquals(3, stored.sockets.length);

        // X9Z is a model the app does not accept; the device is stopped in finally, so its server
        // ends even when an assert fails.
        PowerDevice unknown = new PowerDevice("127.0.1.9", "X9Z", "00:27:22:00:01:09", "secret").start();
        try {
            remoteForm(screen, "127.0.1.9", "22", "admin", "secret");
            Hosts.waitFor("the refusal", 15000, () -> "Device is not MPower compatible".equals(ShadowToast.getTextOfLatestToast()));
            // With /etc/board.info holding only the key board.shortname and no value, the same
            // login ends in the generic failure toast instead.
            unknown.files.put("/etc/board.info", "board.shortname\n");
            remoteForm(screen, "127.0.1.9", "22", "admin", "secret");
            Hosts.waitFor("the failure", 15000, () -> "Connection failed.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            unknown.stop();
        }
    }

    @Test
    public void adoptingAFactoryDeviceChecksKeysAndMovesItToTheHomeNetwork() throws Exception {
        PowerDevice factory = PowerDevice.factoryMode("127.0.1.3", "P1E", "00:27:22:00:01:03").start();
        responder.devices.add(factory);
        try {
            // homeId is kept so the end of the test can check that the host returns to the Home
            // network.
            int homeId = Hosts.homeWifi(Hosts.network("mFi2000103", "02:27:22:01:01:03", "[ESS]"),
                    Hosts.network("Home", "0a:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"));
            DiscoveryScreen screen = openDiscovery();
            Hosts.scanDone();
            Hosts.waitFor("the factory device", 10000, () -> rows(screen).contains("01:01:03 [Adopt]"));
            ListView list = (ListView) screen.findViewById(R.id.discoveryList);
            int row = rows(screen).indexOf("01:01:03 [Adopt]");
            list.getAdapter().getView(row, null, list).findViewById(R.id.adopt).performClick();
            AlertDialog picker = dialog(screen.getString(R.string.select_a_wi_fi_network));
            // Clicking Adopt has already added the setup network to the configured list;
            // configured SSIDs are stored in double quotes, as WifiConfiguration expects.
            assertEquals(true, Hosts.wifi().getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"mFi2000103\"")));

            Spinner networks = (Spinner) picker.findViewById(R.id.select_wifi);
            assertEquals("Home", networks.getItemAtPosition(0));
            ((EditText) picker.findViewById(R.id.passwordWpa)).setText("1234567");
            press(picker, DialogInterface.BUTTON_POSITIVE);
            // 1234567 has seven characters, below the eight a WPA passphrase needs, so the key is
            // refused.
            assertEquals(screen.getString(R.string.invalid_wpa_key), ShadowToast.getTextOfLatestToast());

            // The last spinner entry asks for another SSID; idling lets the selection show that
            // field, and an empty SSID is then refused.
            networks.setSelection(networks.getCount() - 1);
            Hosts.waitFor("other network", 100, () -> true);
            ((EditText) picker.findViewById(R.id.other_network_ssid)).setText("");
            press(picker, DialogInterface.BUTTON_POSITIVE);
            assertEquals(screen.getString(R.string.invalid_ssid), ShadowToast.getTextOfLatestToast());

            networks.setSelection(0);
            Hosts.waitFor("Home", 100, () -> true);
            ((EditText) picker.findViewById(R.id.passwordWpa)).setText("homepass1");
            // homepass1 has nine characters and passes; the device's config then holds the Home
            // SSID, this key and the admin user.
            press(picker, DialogInterface.BUTTON_POSITIVE);
            dialog("Device Name");
            System.out.println("Adopted config: ssid=" + factory.config("wireless.1.ssid") + " psk="
                    + factory.config("wpasupplicant.profile.1.network.1.psk") + " user=" + factory.config("users.1.name")
                    + " " + factory.file("/etc/persistent/cfg/mgmt").split("\n")[0]);
            assertEquals("Home", factory.config("wireless.1.ssid"));
            assertEquals("homepass1", factory.config("wpasupplicant.profile.1.network.1.psk"));
            assertEquals("admin", factory.config("users.1.name"));
            // After adoption the setup network is gone from the configured list, and Home, found
            // by homeId, was the last network enabled.
            assertEquals(false, Hosts.wifi().getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"mFi2000103\"")));
            assertEquals(homeId, (int) shadowOf(Hosts.wifi()).getLastEnabledNetwork().first);
            renameTo("Porch");

            MainActivity main = Hosts.launch(MainActivity.class, null).get();
            Hosts.waitFor("the adopted device's new address", 20000,
                    () -> "127.0.1.3".equals(((MPowerDevice) main.devices.devices.get(0)).ip));
            System.out.println("Adopted device found at " + ((MPowerDevice) main.devices.devices.get(0)).ip);
        } finally {
            factory.stop();
        }
    }
}
