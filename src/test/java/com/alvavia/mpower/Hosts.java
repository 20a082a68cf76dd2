/*
 * Gives tests one place for host state and timing. It launches activities and tears them all down
 * together, sets the Wi-Fi connection and scan results through Robolectric's shadows, stores
 * devices the way the app does, and drives the main looper while polling for background work.
 * launch records every controller in a shared list that closeAll empties, so each test should end
 * with closeAll.
 */
package com.alvavia.mpower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubs.PowerDevice;
import unnamed.MPowerDevice;
import unnamed.Port;
import unnamed.PreferenceStore;

/** The host's part in tests: Wi-Fi state through Robolectric's shadows, and waiting on the app's tasks. */
final class Hosts {

    /**
     * Static, so it outlives a single test until closeAll empties it.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Starts an activity as the launcher or an intent does; closeAll leaves it as a user leaves the app. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /** Pauses and destroys what the test opened, so no screen keeps polling into the next test. */
    static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            // Controllers a test already destroyed are skipped, so no lifecycle is driven past its
            // end.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        OPENED.clear();
        // Runs the callbacks posted during teardown now, rather than in the next test.
        ShadowLooper.idleMainLooper();
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi on, connected to "Home" (network id of the configured Home network), with these scan results. */
    static int homeWifi(ScanResult... scan) {
        WifiManager wifi = wifi();
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration stores SSIDs in double quotes, while the shadowed connection info
        // below uses the bare name.
        home.SSID = "\"Home\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int homeId = wifi.addNetwork(home);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // This is the same BSSID as the Home scan result the tests build, so the connection and
        // its scan entry agree.
        shadowOf(info).setBSSID("0a:00:00:00:00:01");
        shadowOf(info).setNetworkId(homeId);
        shadowOf(wifi).setConnectionInfo(info);
        // Replaces any earlier list; with no arguments the scan is empty.
        shadowOf(wifi).setScanResults(Arrays.asList(scan));
        return homeId;
    }

    static ScanResult network(String ssid, String bssid, String capabilities) {
        // The signal is -50 dBm at 2437 MHz, a 2.4 GHz channel, so networks built here pass the
        // band rule.
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, 2437);
    }

    /** The scan-results broadcast the host sends when a Wi-Fi scan ends. */
    static void scanDone() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Receivers run on the main looper, so the looper is idled to deliver the broadcast before
        // this returns.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is idled before each check, and the timeout is tested only after a failed
            // check, so a condition that is true at once returns whatever the timeout; press
            // relies on that.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // Sleeping lets the app's background threads make progress between checks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stores a device as the app does when it is added (DeviceList.putDevice): its sockets in stage 1, then the device. */
    static MPowerDevice store(PowerDevice standIn, String name, String password) {
        // Port 22, user admin, and the stub's address and MAC.
        MPowerDevice device = new MPowerDevice(RuntimeEnvironment.getApplication(), standIn.address, 22, "admin", password,
                true, standIn.mac, true, null);
        device.platform = standIn.model;
        device.deviceName = name;
        device.sockets = new Port[standIn.ports()];
        ArrayList<Port> ports = new ArrayList<>();
        for (int i = 0; i < device.sockets.length; i++) {
            // One socket takes the bare name, and more take name - n counting from 1, so three
            // sockets give Strip - 1 to Strip - 3; number stays 0-based.
            device.sockets[i] = new Port(device, device.sockets.length == 1 ? name : name + " - " + (i + 1), 0, i, true);
            device.sockets[i].number = i;
            ports.add(device.sockets[i]);
        }
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        store.saveSockets(ports, 1, false);
        store.saveDevice(device);
        return device;
    }

    /** Each shown row of the list, as text. */
    static List<String> rows(ListView list, Function<View, String> text) {
        List<String> rows = new ArrayList<>();
        // Only children are read, so the list must be laid out first, and rows beyond its height
        // are absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text.apply(list.getChildAt(i)));
        }
        return rows;
    }

    /** Lays the list out so its rows are child views, as on a screen. */
    static ListView laidOut(ListView list) {
        // An exact 480 by 1600 pixels is tall enough for the few rows these tests show.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The menu item a long press's context menu hands over for the row at position. */
    static MenuItem contextItem(int itemId, View row, int position) {
        // The row's id is set to its position, since the tests have no other id.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
        // The proxy answers only getItemId and getMenuInfo; every other call returns null, which
        // throws on methods with primitive results such as isChecked.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? (Object) itemId
                        : method.getName().equals("getMenuInfo") ? info : null);
    }
}
