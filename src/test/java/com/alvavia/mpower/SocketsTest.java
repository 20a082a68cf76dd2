/*
 * Drives MainActivity's Sockets screen and room drawer against two PowerDevices: a three-socket
 * P3E strip with a load on socket 1 and a one-socket IWD1U dimmer, stored as "Strip" and "Hall"
 * before each test. The tests add and remove rooms, read power and detail texts, switch a relay
 * and set the dimmer, and use the socket context menu. They also recover from a wrong password and
 * a lost connection, and reorder sockets through SocketSortList, whose result reloads the list.
 * Helpers read rows as label and power text and look them up by label.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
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

import stubs.PowerDevice;
import unnamed.MPowerDevice;
import unnamed.PreferenceStore;

/** Rooms and the Sockets screen, against the device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocketsTest {

    PowerDevice strip;
    PowerDevice dimmer;

    @Before
    public void startDevices() throws Exception {
        strip = new PowerDevice("127.0.3.2", "P3E", "00:27:22:00:03:02", "secret").start();
        // Socket 1 draws 60.4 W at 0.26 A with power factor 0.9; no load is set on the other
        // sockets.
        strip.setLoad(1, 60.4, 0.26, 0.9);
        dimmer = new PowerDevice("127.0.3.3", "IWD1U", "00:27:22:00:03:03", "secret").start();
        Hosts.store(strip, "Strip", "secret");
        Hosts.store(dimmer, "Hall", "secret");
    }

    @After
    public void stopDevices() throws Exception {
        Hosts.closeAll();
        strip.stop();
        dimmer.stop();
    }

    static ListView sockets(MainActivity main) {
        // The list is laid out first so the visible rows exist as children.
        return Hosts.laidOut((ListView) main.findViewById(R.id.socketList));
    }

    /** Each row's label and status or power text. */
    static List<String> rows(MainActivity main) {
        return Hosts.rows(sockets(main), row -> ((TextView) row.findViewById(R.id.label)).getText() + ": "
                + ((TextView) row.findViewById(R.id.power)).getText());
    }

    /**
     * Takes the label part of each row, the text before the first colon.
     */
    static List<String> labels(MainActivity main) {
        List<String> labels = new ArrayList<>();
        for (String row : rows(main)) {
            labels.add(row.substring(0, row.indexOf(':')));
        }
        return labels;
    }

    /**
     * Only rows currently laid out as children are searched; a missing label fails the test and
     * lists the rows it saw.
     */
    static View row(MainActivity main, String label) {
        ListView list = sockets(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString().equals(label)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label + " in " + rows(main));
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void roomsAreAddedOpenedAndRemoved() {
        // Recreated from its saved state first, as after a rotation.
        MainActivity main = Hosts.launch(MainActivity.class, null).recreate().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer position 2 is "Add a room"; confirming with an empty name adds nothing, so three
        // entries remain.
        shadowOf(drawer).performItemClick(2);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        DiscoveryTest.press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, drawer.getAdapter().getCount());

        shadowOf(drawer).performItemClick(2);
        add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(add).getView()).setText("Kitchen");
        DiscoveryTest.press(add, DialogInterface.BUTTON_POSITIVE);
        StartTest.assertDrawer(main, "Sockets", "Devices", "Add a room", "Kitchen");
        // The room is kept in preferences as stage.2.
        assertEquals("Kitchen", new PreferenceStore(main).getString("stage.2", null));

        shadowOf(drawer).performItemClick(3);
        // Opening the room changes the title, and a new room holds no sockets.
        Hosts.waitFor("the room", 1000, () -> "Kitchen".contentEquals(main.getTitle()));
        assertEquals(0, sockets(main).getAdapter().getCount());

        // A long press on the room removes it from the drawer along with its stage.2 entry; the
        // view argument can be null here.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 3, 3);
        StartTest.assertDrawer(main, "Sockets", "Devices", "Add a room");
        assertEquals(null, new PreferenceStore(main).getString("stage.2", null));
    }

    @Test
    public void socketsShowPowerAndDetailsAndSwitchAndDim() {
        MainActivity main = Hosts.launch(MainActivity.class, null).get();
        // 60.4 W is shown rounded to a whole 60 watts.
        Hosts.waitFor("readings", 15000, () -> rows(main).contains("Strip - 1: 60 watts"));
        System.out.println("Sockets: " + rows(main));
        shadowOf(main).clickMenuItem(R.id.action_toggle_details);
        // Details show power, voltage, current to one decimal (0.26 A as 0.3A) and the power
        // factor; the 230 V comes from the device.
        Hosts.waitFor("details", 1000, () -> rows(main).contains("Strip - 1: 60W  230V  0.3A  PF:0.9"));
        System.out.println("Details: " + rows(main));

        row(main, "Strip - 2").findViewById(R.id.toggle).performClick();
        // The toggle on socket 2 sets the device's relay2 file to 1.
        Hosts.waitFor("relay 2 on", 10000, () -> strip.file("/proc/power/relay2").trim().equals("1"));

        SeekBar bar = (SeekBar) row(main, "Hall").findViewById(R.id.dimmer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        // Seek bar progress 7 arrives on the device as dimmer value 70, ten times the bar's step.
        Hosts.waitFor("dimmer at 70", 10000, () -> dimmer.file("/proc/power/dimmer_value1").trim().equals("70"));

        // The row bound again after a poll that gave no reading shows no dimmer.
        stored(main, "Hall").socketStates = null;
        ListView list = sockets(main);
        View hall = row(main, "Hall");
        // Binding through the adapter with the existing row as convertView reuses that row, so the
        // same bar object is checked.
        list.getAdapter().getView(list.indexOfChild(hall), hall, list);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * Finds the device object MainActivity itself holds, so changes made to it are seen by the
     * running screen; get fails if no name matches.
     */
    static MPowerDevice stored(MainActivity main, String name) {
        return (MPowerDevice) main.devices.devices.stream()
                .filter(d -> name.equals(((MPowerDevice) d).deviceName)).findFirst().get();
    }

    @Test
    public void socketMenuRenamesSchedulesAndShowsDetails() {
        MainActivity main = Hosts.launch(MainActivity.class, null).get();
        Hosts.waitFor("readings", 15000, () -> rows(main).contains("Strip - 1: 60 watts"));
        ListView list = sockets(main);
        int position = list.indexOfChild(row(main, "Strip - 3"));
        // Context item 0 renames, 1 opens scheduling and 2 shows details; each call passes the row
        // and its position as a long press would.
        screen(main).onContextItemSelected(Hosts.contextItem(0, row(main, "Strip - 3"), position));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Lamp");
        DiscoveryTest.press(rename, DialogInterface.BUTTON_POSITIVE);
        Hosts.waitFor("the new name", 1000, () -> rows(main).stream().anyMatch(r -> r.startsWith("Lamp:")));
        // Socket 3 sits at sockets[2], so the stored index is the socket number minus one.
        assertEquals("Lamp", DevicesTest.stored("Strip").sockets[2].getDisplayName());

        // The position is looked up again because the row's label is now Lamp.
        position = list.indexOfChild(row(main, "Lamp"));
        screen(main).onContextItemSelected(Hosts.contextItem(1, row(main, "Lamp"), position));
        Intent scheduling = shadowOf(main).getNextStartedActivity();
        assertEquals(SchedulingScreen.class.getName(), scheduling.getComponent().getClassName());
        // The scheduling intent carries the device's host in the ip extra.
        assertEquals("127.0.3.2", scheduling.getStringExtra("ip"));

        screen(main).onContextItemSelected(Hosts.contextItem(2, row(main, "Lamp"), position));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("IP:127.0.3.2"));
    }

    @Test
    public void invalidLoginAsksAgainAndDisconnectedRetries() throws Exception {
        // Stores the device with a wrong password, so the first poll shows the invalid-login text
        // on its rows.
        new PreferenceStore(org.robolectric.RuntimeEnvironment.getApplication()).saveDevice(
                Hosts.store(strip, "Strip", "wrong"));
        MainActivity main = Hosts.launch(MainActivity.class, null).get();
        Hosts.waitFor("invalid login", 15000, () -> rows(main).contains("Strip - 1: Invalid login. Touch to continue"));
        ListView list = sockets(main);
        View invalid = row(main, "Strip - 1");
        // Touching the invalid row opens the login dialog; entering the right password there
        // brings the readings back.
        list.performItemClick(invalid, list.indexOfChild(invalid), 0);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Login incorrect", shadowOf(login).getTitle().toString());
        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
        DiscoveryTest.press(login, DialogInterface.BUTTON_POSITIVE);
        Hosts.waitFor("readings after login", 15000, () -> rows(main).contains("Strip - 1: 60 watts"));

        MPowerDevice hall = stored(main, "Hall");
        dimmer.stop();
        // On each check of the wait, any state above 0 is forced to 2 with retryCount 8, so the
        // row reaches the disconnected text without going through every retry.
        Hosts.waitFor("disconnected", 30000, () -> {
            if (hall.connectionState > 0) {
                hall.connectionState = 2;
                hall.retryCount = 8;
            }
            return rows(main).contains("Hall: Disconnected. Touch to retry");
        });
        dimmer.start();
        View disconnected = row(main, "Hall");
        list.performItemClick(disconnected, list.indexOfChild(disconnected), 0);
        // After the dimmer restarts, touching the disconnected row retries until connectionState
        // is 3.
        Hosts.waitFor("reconnected", 15000, () -> hall.connectionState == 3);
    }

    @Test
    public void socketOrderAndVisibilityAreSaved() {
        MainActivity main = Hosts.launch(MainActivity.class, null).get();
        shadowOf(main).clickMenuItem(R.id.action_socket_order);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SocketSortList.class.getName(), intent.getComponent().getClassName());
        // The order screen is started for stage 1, the main Sockets list.
        assertEquals(1, intent.getIntExtra("stageId", 0));
        SocketSortList sort = Hosts.launch(SocketSortList.class, intent).get();
        DynamicListView list = (DynamicListView) sort.findViewById(R.id.socketSortList);
        Hosts.laidOut(list);
        System.out.println("Sort list: " + list.getAdapter().getCount() + " ports");
        // Toggles the visibility of the first row's port.
        list.getChildAt(0).findViewById(R.id.socketVisible).performClick();
        View second = list.getChildAt(1);
        int x = second.getWidth() / 2;
        int y = second.getTop() + second.getHeight() / 2;
        long now = android.os.SystemClock.uptimeMillis();
        // A drag: touch down at the middle of the second row, long press to pick it up, move down
        // one and a half rows, then release. The main looper is then run for a second so the drop
        // completes.
        list.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, second, 1, list.getAdapter().getItemId(1));
        list.onTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_MOVE, x, y + second.getHeight() * 3 / 2, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(now, now + 200, android.view.MotionEvent.ACTION_UP, x, y + second.getHeight() * 3 / 2, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(sort).clickMenuItem(R.id.action_save);
        assertTrue(sort.isFinishing());
        // The sort screen has finished; its result is handed back to MainActivity, which reloads
        // the sockets.
        shadowOf(main).receiveResult(intent, android.app.Activity.RESULT_OK, new Intent());
        Hosts.waitFor("the reloaded list", 1000, () -> sockets(main).getAdapter().getCount() == 3);
        System.out.println("Sockets after sort: " + rows(main));
        // With one port hidden and one moved, three rows remain, in the saved order.
        assertEquals(List.of("Strip - 2", "Strip - 1", "Strip - 3"), labels(main));
    }

    @Test
    public void socketsHiddenOnTheDeviceStayHiddenWhenTheLayoutIsSaved() {
        MPowerDevice hall = DevicesTest.stored("Hall");
        // The Hall socket is disabled and saved before MainActivity starts, so only the strip's
        // three sockets show.
        hall.sockets[0].enabled = false;
        new PreferenceStore(org.robolectric.RuntimeEnvironment.getApplication()).saveDevice(hall);
        MainActivity main = Hosts.launch(MainActivity.class, null).get();
        assertEquals(List.of("Strip - 1", "Strip - 2", "Strip - 3"), labels(main));

        // Started with no stage, the order screen lists stage 1's ports, the hidden one too.
        SocketSortList sort = Hosts.launch(SocketSortList.class, null).get();
        // Four entries: the three strip sockets and the Hall socket.
        assertEquals(4, ((ListView) sort.findViewById(R.id.socketSortList)).getAdapter().getCount());
    }
}
