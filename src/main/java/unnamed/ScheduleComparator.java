/*
 * Comparator that orders schedule items by kind only, putting CronScheduleEntry before
 * VacationSchedule.
 */
package unnamed;

import java.util.Comparator;

final class ScheduleComparator implements Comparator {

    final ScheduleAdapter adapter;

    ScheduleComparator(ScheduleAdapter scheduleAdapter) {
        this.adapter = scheduleAdapter;
    }

    // Cron entries sort before vacation schedules; everything else keeps its order
    @Override
    public final int compare(Object obj, Object obj2) {
        ScheduleItem scheduleItem = (ScheduleItem) obj;
        ScheduleItem scheduleItem2 = (ScheduleItem) obj2;
        // Two cron entries, or any pair involving an item of neither kind, fall through to 0.
        if (!(scheduleItem instanceof CronScheduleEntry) || !(scheduleItem2 instanceof CronScheduleEntry)) {
            if ((scheduleItem instanceof CronScheduleEntry) && (scheduleItem2 instanceof VacationSchedule)) {
                return -1;
            }
            if ((scheduleItem instanceof VacationSchedule) && (scheduleItem2 instanceof CronScheduleEntry)) {
                return 1;
            }
        }
        return 0;
    }
}
