/*
 * Schedule entry that fires at a clock time on chosen days, or at a minute offset from sunrise or
 * sunset. It switches a port on, optionally with a dimmer level, or off. The constructor fills the
 * inherited ScheduleItem fields and builds the timeText, actionText and statusText strings once.
 * cronMapForJob adds days, ports, action and dimmer keys to the base map for one job index.
 */
package unnamed;

import java.util.HashMap;

public final class CronScheduleEntry extends ScheduleItem {

    /**
     * null means no dimmer level: the action text omits it and no dimmer_value key is written.
     */
    public Integer dimmerValue = null;

    /**
     * -3 daily, -2 weekdays, -1 weekend, 0 to 6 Sunday to Saturday; the same codes drive the text
     * and the cron days field.
     */
    public int day;

    /**
     * Text shows "Switch on" only for 1; the cron map writes "0" only for 2 and "1" for anything
     * else.
     */
    private int switchAction;

    public CronScheduleEntry(boolean enabled, int type, int offset, Integer hours, Integer minutes, int day, int action, String title, int switchAction, Integer dimmerValue) {
        String formatDuration;
        this.enabled = Boolean.valueOf(enabled);
        this.type = type;
        this.offset = offset;
        this.hours = hours;
        this.minutes = minutes;
        this.day = day;
        this.action = action;
        this.switchAction = switchAction;
        this.dimmerValue = dimmerValue;
        this.title = title;
        StringBuilder sb = new StringBuilder();
        // Type 1 is a clock time, 2 is sunrise and 3 is sunset; any other type leaves timeText
        // empty.
        if (this.type == 1) {
            switch (this.day) {
                case -3:
                    sb.append("daily");
                    break;
                case -2:
                    sb.append("on weekdays");
                    break;
                case -1:
                    sb.append("on the weekend");
                    break;
                case 0:
                    sb.append("on Sunday");
                    break;
                case 1:
                    sb.append("on Monday");
                    break;
                case 2:
                    sb.append("on Tuesday");
                    break;
                case 3:
                    sb.append("on Wednesday");
                    break;
                case 4:
                    sb.append("on Thursday");
                    break;
                case 5:
                    sb.append("on Friday");
                    break;
                case 6:
                    sb.append("on Saturday");
                    break;
            }
            sb.append(" at ");
            // Converts 24-hour to 12-hour: hours 0 gives 12 AM, 12 gives 12 PM, and 13 with
            // minutes 5 gives "01:05 PM".
            sb.append(String.format("%02d", Integer.valueOf(this.hours.intValue() % 12 == 0 ? 12 : this.hours.intValue() % 12)));
            sb.append(":");
            sb.append(String.format("%02d", this.minutes));
            sb.append(" ");
            sb.append(this.hours.intValue() >= 12 ? "PM" : "AM");
        } else if (this.type == 2) {
            // The offset's sign picks before or after and its magnitude is formatted; an offset of
            // 0 reads "at".
            if (this.offset == 0) {
                sb.append("daily at sunrise");
            } else if (this.offset < 0) {
                sb.append("daily " + formatDuration(Math.abs(this.offset)) + " before sunrise");
            } else {
                StringBuilder append = new StringBuilder().append("daily ");
                formatDuration = formatDuration(Math.abs(this.offset));
                sb.append(append.append(formatDuration).append(" after sunrise").toString());
            }
        } else if (this.type == 3) {
            if (this.offset == 0) {
                sb.append("daily at sunset");
            } else if (this.offset < 0) {
                sb.append("daily " + formatDuration(Math.abs(this.offset)) + " before sunset");
            } else {
                sb.append("daily " + formatDuration(Math.abs(this.offset)) + " after sunset");
            }
        }
        this.timeText = sb.toString();
        StringBuilder sb2 = new StringBuilder();
        // Example: switchAction 1, dimmerValue 50, title "Lamp" gives "Switch on (50 %) Lamp".
        if (this.switchAction == 1) {
            sb2.append("Switch on");
            if (this.dimmerValue != null) {
                sb2.append(" (");
                sb2.append(this.dimmerValue);
                sb2.append(" %)");
            }
        } else {
            sb2.append("Switch off");
        }
        if (this.title != null) {
            sb2.append(" ");
            sb2.append(this.title);
        }
        this.actionText = sb2.toString();
        this.statusText = this.enabled.booleanValue() ? "Active" : "Inactive";
    }

    @Override
    public final HashMap cronMapForJob(int i) {
        // Every key shares the prefix for this job index, e.g. index 2 gives "cron.9.job.2.days".
        String str = "cron.9.job." + String.valueOf(i) + ".";
        HashMap cronMapForJob = super.cronMapForJob(i);
        // Day codes become cron day lists with Sunday as 0: -2 becomes "1-5" and -1 becomes "0,6".
        if (this.day == -3) {
            cronMapForJob.put(str + "days", "*");
        } else if (this.day == -2) {
            cronMapForJob.put(str + "days", "1-5");
        } else if (this.day == -1) {
            cronMapForJob.put(str + "days", "0,6");
        } else {
            cronMapForJob.put(str + "days", String.valueOf(this.day));
        }
        cronMapForJob.put(str + "ports", String.valueOf(this.action));
        cronMapForJob.put(str + "action", this.switchAction == 2 ? "0" : "1");
        if (this.dimmerValue != null) {
            cronMapForJob.put(str + "dimmer_value", String.valueOf(this.dimmerValue));
        }
        return cronMapForJob;
    }

    @Override
    public final boolean isValid() {
        // Always valid, so the adapter always shows this entry's remove button.
        return true;
    }
}
