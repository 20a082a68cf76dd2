/*
 * Drives SchedulingScreen against a PowerDevice whose system.cfg is seeded with two cron jobs and
 * no latitude. Schedules are added, removed, edited, switched on and given a vacation time, then
 * saved, and the test checks the cron keys on the device and a fresh reload. The screen is opened
 * through the Devices list, and each open first shows a "Location not set" dialog that must be
 * dismissed. The second test uses a wrong password and passes the finished screen's result back to
 * MainActivity, which shows the login dialog.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.PowerDevice;

/** Scheduling, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

    PowerDevice strip;

    @Before
    public void startDevice() throws Exception {
        strip = new PowerDevice("127.0.7.2", "P3E", "00:27:22:00:07:02", "secret");
        // Removing system.latitude leaves the device without a location. Job 1 switches port 1 on
        // at 7:30 on days 1-5, and job 2, disabled, acts on port 2 at sunset plus 30 every day.
        strip.files.put("/tmp/system.cfg", strip.file("/tmp/system.cfg").replace("system.latitude=46.05\n", "")
                + "cron.status=enabled\ncron.9.status=enabled\n"
                + "cron.9.job.1.status=enabled\ncron.9.job.1.hours=7\ncron.9.job.1.minutes=30\ncron.9.job.1.days=1-5\n"
                + "cron.9.job.1.action=1\ncron.9.job.1.ports=1\n"
                + "cron.9.job.2.status=disabled\ncron.9.job.2.schedule=@sunset\ncron.9.job.2.offset=30\n"
                + "cron.9.job.2.days=*\ncron.9.job.2.action=0\ncron.9.job.2.ports=2\n");
        strip.start();
        Hosts.store(strip, "Strip", "secret");
    }

    @After
    public void stopDevice() throws Exception {
        Hosts.closeAll();
        strip.stop();
    }

    /**
     * Opens the screen the way a user does: the scheduling button on the first Devices row starts
     * an intent, which is launched here and waited on until the loaded frame shows.
     */
    SchedulingScreen open() {
        MainActivity main = DevicesTest.openDevices().get();
        DevicesTest.devices(main).getChildAt(0).findViewById(R.id.scheduling).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SchedulingScreen screen = Hosts.launch(SchedulingScreen.class, intent).get();
        Hosts.waitFor("the schedules", 15000, () -> screen.findViewById(R.id.loadedScheduleFrame).getVisibility() == View.VISIBLE);
        return screen;
    }

    static ListView list(SchedulingScreen screen) {
        return Hosts.laidOut((ListView) screen.findViewById(R.id.scheduleList));
    }

    /**
     * Each row is rendered as action, time and status text; the test finds rows by this text with
     * indexOf, not by a fixed position.
     */
    static List<String> rows(SchedulingScreen screen) {
        return Hosts.rows(list(screen), row -> ((TextView) row.findViewById(R.id.scheduleRowAction)).getText() + " | "
                + ((TextView) row.findViewById(R.id.scheduleRowTime)).getText() + " | "
                + ((TextView) row.findViewById(R.id.scheduleRowStatus)).getText());
    }

    static void tap(SchedulingScreen screen, int row) {
        ListView list = list(screen);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void schedulesAreListedEditedAndSavedToTheDevice() {
        SchedulingScreen screen = open();
        DiscoveryTest.press(DiscoveryTest.dialog("Location not set"), DialogInterface.BUTTON_POSITIVE);
        List<String> before = rows(screen);
        System.out.println("Schedules loaded: " + before);
        // The list holds the two seeded jobs plus the vacation entry, which the screen lists even
        // though no vacation is configured.
        assertEquals(3, before.size());

        shadowOf(screen).clickMenuItem(R.id.action_add_schedule);
        AlertDialog add = DiscoveryTest.dialog("Add a new schedule");
        ((RadioGroup) add.findViewById(R.id.scheduleType)).check(R.id.scheduleTypeSunrise);
        ((SeekBar) add.findViewById(R.id.offsetSeek)).setProgress(14);
        ((RadioGroup) add.findViewById(R.id.scheduleAction)).check(R.id.scheduleActionOff);
        ((android.widget.Spinner) add.findViewById(R.id.schedulePort)).setSelection(2);
        // A sunrise schedule with offset step 14 that switches spinner entry 2 off; its row names
        // socket "Strip - 3".
        DiscoveryTest.press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, rows(screen).size());

        shadowOf(screen).clickMenuItem(R.id.action_add_schedule);
        DiscoveryTest.press(DiscoveryTest.dialog("Add a new schedule"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, rows(screen).size());
        List<String> withExtra = rows(screen);
        int extra = 0;
        // Skips rows that were already there and the sunrise row on Strip - 3, so extra lands on
        // the row added with default values.
        while (before.contains(withExtra.get(extra)) || withExtra.get(extra).contains("Strip - 3")) {
            extra++;
        }
        list(screen).getChildAt(extra).findViewById(R.id.removeSchedule).performClick();
        assertEquals(4, rows(screen).size());

        // The weekday job is found by its old text and moved from hour 7 to 8.
        int weekday = rows(screen).indexOf(before.get(0));
        tap(screen, weekday);
        AlertDialog edit = DiscoveryTest.dialog("Update schedule");
        ((TimePicker) edit.findViewById(R.id.scheduleTime)).setCurrentHour(8);
        DiscoveryTest.press(edit, DialogInterface.BUTTON_POSITIVE);

        ListView list = list(screen);
        int sunset = rows(screen).indexOf(before.get(1));
        list.getChildAt(sunset).findViewById(R.id.scheduleEnabled).performClick();
        // The vacation row is looked up by its old text, which the edit and the toggle above left
        // unchanged.
        int vacation = rows(screen).indexOf(before.get(2));
        tap(screen, vacation);
        AlertDialog holiday = DiscoveryTest.dialog("Set Vacation Mode");
        ((RadioGroup) holiday.findViewById(R.id.scheduleTypeFrom)).check(R.id.scheduleTypeTime);
        ((TimePicker) holiday.findViewById(R.id.scheduleTimeFrom)).setCurrentHour(18);
        // The vacation start is set to a fixed time at hour 18.
        DiscoveryTest.press(holiday, DialogInterface.BUTTON_POSITIVE);
        List<String> after = rows(screen);
        System.out.println("Schedules before Save: " + after);

        shadowOf(screen).clickMenuItem(R.id.action_save);
        // The seeded config has no random-start, so its appearance shows that the save reached the
        // device.
        Hosts.waitFor("the saved cron keys", 15000, () -> strip.file("/tmp/system.cfg").contains("random-start"));
        StringBuilder cron = new StringBuilder();
        for (String line : strip.file("/tmp/system.cfg").split("\n")) {
            if (line.startsWith("cron.")) {
                cron.append(line).append(' ');
            }
        }
        System.out.println("Device cron keys: " + cron);
        // Four rows write five jobs because vacation takes a start and a stop; the stop is job 5
        // and nothing is written as job 6.
        assertEquals("random-stop", strip.config("cron.9.job.5.action"));
        assertEquals(null, strip.config("cron.9.job.6.status"));

        SchedulingScreen reloaded = open();
        DiscoveryTest.press(DiscoveryTest.dialog("Location not set"), DialogInterface.BUTTON_POSITIVE);
        List<String> reloadedRows = rows(reloaded);
        System.out.println("Schedules reloaded: " + reloadedRows);
        // Reloading from the device must give back the first three rows exactly as they stood
        // before saving.
        assertEquals(after.subList(0, 3), reloadedRows.subList(0, 3));
        // The placeholder vacation has no socket yet; once saved it names socket 1.
        assertEquals(after.get(3).replace("Vacation mode", "Vacation mode - Strip - 1"), reloadedRows.get(3));
    }

    @Test
    public void aWrongPasswordGoesBackToTheLoginDialog() {
        Hosts.store(strip, "Strip", "wrong");
        MainActivity main = DevicesTest.openDevices().get();
        DevicesTest.devices(main).getChildAt(0).findViewById(R.id.scheduling).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SchedulingScreen screen = Hosts.launch(SchedulingScreen.class, intent).get();
        // A refused login makes the screen finish itself; its result code and intent are then
        // handed to MainActivity as if it had returned, which brings up the login dialog.
        Hosts.waitFor("the login failure", 15000, screen::isFinishing);
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        DiscoveryTest.dialog("Login incorrect");
    }
}
