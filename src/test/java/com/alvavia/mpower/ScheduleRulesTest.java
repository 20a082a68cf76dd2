/*
 * Checks scheduling rules of MPowerDevice and SchedulingScreen without a device: cron keys are
 * parsed from config text into schedule entries and rebuilt, a disabled vacation entry is given
 * when none is configured, and offsets are formatted for display.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.CronScheduleEntry;
import unnamed.MPowerDevice;
import unnamed.ScheduleItem;

/** The rules scheduling rests on: cron keys both ways, day and offset codes, display texts. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    static final ArrayList<String> SOCKETS = new ArrayList<>(List.of("A", "B"));

    @Test
    public void cronJobsSurviveBuildingAndParsing() {
        // Job 1 runs at a fixed time on days 0 and 6, jobs 2 and 3 are a random start and stop
        // pair, job 4 is absent, and system.led lies outside cron.
        HashMap config = MPowerDevice.parseConfig("cron.9.job.1.status=enabled\ncron.9.job.1.hours=6\ncron.9.job.1.minutes=5\n"
                + "cron.9.job.1.days=0,6\ncron.9.job.1.action=1\ncron.9.job.1.ports=2\n"
                + "cron.9.job.2.status=enabled\ncron.9.job.2.schedule=@sunrise\ncron.9.job.2.offset=-45\ncron.9.job.2.action=random-start\n"
                + "cron.9.job.3.status=enabled\ncron.9.job.3.hours=23\ncron.9.job.3.minutes=0\ncron.9.job.3.action=random-stop\n"
                + "cron.9.job.5.status=enabled\ncron.9.job.5.action=1\nsystem.led=100\n");
        ArrayList jobs = MPowerDevice.parseCronJobs(config, SOCKETS, false, false);
        // Jobs 1 to 3 give two entries because the random start and stop pair becomes one item
        // spanning both times.
        assertEquals("job 5 follows a gap and is not read", 2, jobs.size());
        CronScheduleEntry weekend = (CronScheduleEntry) jobs.get(0);
        assertEquals(-1, weekend.day);
        assertEquals("on the weekend at 06:05 AM", weekend.getTimeText());
        assertEquals("From 45 minutes before sunrise to 11:00 PM", ((ScheduleItem) jobs.get(1)).getTimeText());

        // buildCronConfig starts from the whole config, so system.led survives, while job 5, never
        // parsed, is not written back.
        HashMap rebuilt = MPowerDevice.parseConfig(MPowerDevice.buildCronConfig(config, jobs));
        assertEquals("100", rebuilt.get("system.led"));
        assertEquals("0,6", rebuilt.get("cron.9.job.1.days"));
        assertEquals("random-start", rebuilt.get("cron.9.job.2.action"));
        assertEquals("random-stop", rebuilt.get("cron.9.job.3.action"));
        assertEquals(null, rebuilt.get("cron.9.job.5.status"));
        assertEquals(jobs.size(), MPowerDevice.parseCronJobs(rebuilt, SOCKETS, false, false).size());
    }

    @Test
    public void noVacationGivesADisabledPlaceholderAndNoJobsNoCronKeys() {
        ArrayList jobs = MPowerDevice.parseCronJobs(new HashMap(), SOCKETS, false, true);
        assertEquals(1, jobs.size());
        assertEquals(false, ((ScheduleItem) jobs.get(0)).isEnabled());
        HashMap config = MPowerDevice.parseConfig("cron.status=enabled\ncron.9.job.1.status=enabled\nother=1\n");
        // With no entries every cron key, cron.status included, is dropped and only the other line
        // remains.
        assertEquals("other=1\n", MPowerDevice.buildCronConfig(config, new ArrayList()));
    }

    @Test
    public void offsetsShowAsHoursAndMinutes() {
        // Each offset step is 15 minutes: 10 steps make 150 minutes, shown as +2:30, and -5 steps
        // make -75 minutes, shown as -1:15.
        assertEquals("+2:30 hours", SchedulingScreen.formatDuration(10));
        assertEquals("-1:15 hour", SchedulingScreen.formatDuration(-5));
        assertEquals("+0:00 hour", SchedulingScreen.formatDuration(0));
    }
}
