/*
 * Exercises the device settings dialog and the firmware upgrade, both reached from the Devices
 * screen's context menu, against a PowerDevice, a FirmwareServer offering 2.1.11 and a
 * GeocodingService that knows a single address. The settings test logs in after a refused
 * password, fills the location by address lookup and then from GPS, opens a map, and saves. The
 * firmware test waits for the version check at start, upgrades the device, and then finds the
 * cached file no newer. @Before deletes the cached firmware file so every run downloads it.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import stubs.FirmwareServer;
import stubs.GeocodingService;
import stubs.PowerDevice;
import unnamed.PreferenceStore;

/** Device settings and firmware, against the device, firmware and geocoding stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    PowerDevice strip;
    FirmwareServer firmware;
    GeocodingService geocoding;

    @Before
    public void startHosts() throws Exception {
        strip = new PowerDevice("127.0.6.2", "P3E", "00:27:22:00:06:02", "secret").start();
        firmware = new FirmwareServer("2.1.11");
        geocoding = new GeocodingService(Map.of("Presernov trg 1, Ljubljana", new double[] {46.0514263, 14.5060052}));
        new File("/data/data/com.alvavia.mpower/firmware.bin").delete();
    }

    @After
    public void stopHosts() throws Exception {
        Hosts.closeAll();
        strip.stop();
        firmware.stop();
        geocoding.stop();
    }

    /**
     * Calls the content fragment's context handler the way a long press on the named row would; in
     * these tests item 2 opens settings and item 3 starts the firmware upgrade.
     */
    static void deviceMenu(MainActivity main, int item, String name) {
        ListView list = DevicesTest.devices(main);
        int position = DevicesTest.position(main, name);
        main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .onContextItemSelected(Hosts.contextItem(item, list.getChildAt(position), position));
    }

    @Test
    public void settingsShowLocateAndSaveTheDeviceConfig() {
        // With a wrong stored password the first settings attempt stops at the login dialog;
        // entering the right password there carries on to settings.
        Hosts.store(strip, "Strip", "wrong");
        MainActivity main = DevicesTest.openDevices().get();
        deviceMenu(main, 2, "Strip");
        AlertDialog login = DiscoveryTest.dialog("Login incorrect");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
        DiscoveryTest.press(login, DialogInterface.BUTTON_POSITIVE);

        AlertDialog settings = DiscoveryTest.dialog("Settings - 127.0.6.2");
        Spinner timezone = (Spinner) settings.findViewById(R.id.settingsTimezone);
        Spinner led = (Spinner) settings.findViewById(R.id.settingsLed);
        EditText lat = (EditText) settings.findViewById(R.id.settingsLat);
        EditText lon = (EditText) settings.findViewById(R.id.settingsLon);
        // The dialog opens filled from the device's config.
        assertEquals("GMT-1GDT", timezone.getSelectedItem());
        assertEquals(0, led.getSelectedItemPosition());
        assertEquals("46.05", lat.getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.settingsModeFrame).getVisibility());

        settings.findViewById(R.id.locateMe).performClick();
        AlertDialog address = DiscoveryTest.dialog("Location");
        ((EditText) shadowOf(address).getView()).setText("Nowhere");
        DiscoveryTest.press(address, DialogInterface.BUTTON_POSITIVE);
        // An address the lookup service does not know ends in this toast.
        Hosts.waitFor("the lookup", 10000, () -> "Address not found.".equals(ShadowToast.getTextOfLatestToast()));
        settings.findViewById(R.id.locateMe).performClick();
        address = DiscoveryTest.dialog("Location");
        ((EditText) shadowOf(address).getView()).setText("Presernov trg 1, Ljubljana");
        DiscoveryTest.press(address, DialogInterface.BUTTON_POSITIVE);
        // A found address is written with six decimals, so the seventh digit of each coordinate is
        // dropped.
        Hosts.waitFor("the address's location", 10000, () -> lat.getText().toString().equals("46.051426"));
        assertEquals("14.506005", lon.getText().toString());

        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(13.6);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        settings.findViewById(R.id.locateMe).performClick();
        // With GPS enabled and a last known location, the fields are filled at once, with no wait.
        assertEquals("45.5", lat.getText().toString());

        settings.findViewById(R.id.showMe).performClick();
        // The map intent uses the coordinates both as the geo location and as the query.
        assertEquals("geo:45.5,13.6?q=45.5,13.6", shadowOf(main).getNextStartedActivity().getDataString());
        lon.setText("");
        settings.findViewById(R.id.showMe).performClick();
        // Without both coordinates no map is started, and a toast asks for them.
        assertEquals("Please enter latitude and longitude first.", ShadowToast.getTextOfLatestToast());

        lon.setText("13.6");
        led.setSelection(1);
        ((EditText) settings.findViewById(R.id.settingsPassword)).setText("newpass");
        DiscoveryTest.press(settings, DialogInterface.BUTTON_POSITIVE);
        Hosts.waitFor("the saved config", 15000, () -> "45.5".equals(strip.config("system.latitude")));
        System.out.println("Saved config: latitude=" + strip.config("system.latitude") + " longitude="
                + strip.config("system.longitude") + " led=" + strip.config("system.led") + " timezone=" + strip.config("system.timezone"));
        // Spinner position 1 is saved as "0", so LED positions are not the stored values.
        assertEquals("0", strip.config("system.led"));
        // The new password is also written to the device record kept in the app.
        Hosts.waitFor("the new password", 5000, () -> "newpass".equals(DevicesTest.stored("Strip").password));
    }

    @Test
    public void firmwareIsFetchedAtStartDownloadedAndUpgraded() {
        Hosts.store(strip, "Strip", "secret");
        MainActivity main = DevicesTest.openDevices().get();
        Hosts.waitFor("the latest version", 10000,
                () -> "2.1.11".equals(new PreferenceStore(main).getString("latestFirmwareVersion", null)));
        // The row shows [Upgrade] once the latest version has been fetched.
        Hosts.waitFor("the upgrade button", 15000, () -> DevicesTest.rows(main).contains("Strip (Strip - 1,Strip - 2,Strip - 3) [Upgrade]"));

        deviceMenu(main, 3, "Strip");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        DiscoveryTest.press(prompt, DialogInterface.BUTTON_POSITIVE);
        // Accepting the prompt ends with the device's version file at 2.1.11 and the downloaded
        // file kept in the app's data directory.
        Hosts.waitFor("the upgrade", 30000, () -> strip.file("/etc/version").equals("MF.v2.1.11\n"));
        assertTrue(new File("/data/data/com.alvavia.mpower/firmware.bin").exists());
        // The row loses its Upgrade mark once the device is back after restarting, which can take
        // minutes; hence the long wait.
        Hosts.waitFor("the restart wait", 200000, () -> DevicesTest.rows(main).contains("Strip (Strip - 1,Strip - 2,Strip - 3)"));

        // With no check on record the app asks again; Yes finds the cached file already the latest.
        new PreferenceStore(main).prefs.edit().putLong("latestFirmwareCheckDate", 0L).commit();
        deviceMenu(main, 3, "Strip");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(prompt, again);
        DiscoveryTest.press(again, DialogInterface.BUTTON_POSITIVE);
        // Yes compares the cached file with the device's version and cancels rather than upgrading
        // again.
        Hosts.waitFor("already latest", 30000,
                () -> "Device has already latest firmware. Upgrade cancelled.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
