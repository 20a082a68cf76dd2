/*
 * Base for a schedule entry: holds its type, clock time or offset, action, enabled flag and
 * display strings. cronMapForJob builds a key prefix for a job id and passes the fields to
 * buildCronMap. buildCronMap writes a status key, then either a sunrise or sunset schedule with
 * its offset, or an hour and a zero-padded minute. formatDuration renders a minute count as text.
 * Subclasses supply isValid and fill the text fields.
 */
package unnamed;

import java.util.HashMap;

public abstract class ScheduleItem {
    protected int type;
    protected int offset;
    protected int action;
    protected Integer hours;
    protected Integer minutes;
    protected Boolean enabled;
    protected String title = null;
    protected String timeText = null;
    protected String actionText = null;
    protected String statusText = null;

    /**
     * Type 2 maps to sunrise and type 3 to sunset, both with the offset; any other type writes
     * hours and minutes and ignores the offset. Example: prefix "p.", enabled, type 1, hours 7,
     * minutes 5 gives p.status=enabled, p.hours=7, p.minutes=05.
     */
    public static HashMap buildCronMap(String cronPrefix, boolean enabled, Integer type, Integer offset, Integer hours, Integer minutes) {
        HashMap m = new HashMap();
        if (enabled) {
            m.put(cronPrefix + "status", "enabled");
        } else {
            m.put(cronPrefix + "status", "disabled");
        }
        if (type == 2) {
            m.put(cronPrefix + "schedule", "@sunrise");
            m.put(cronPrefix + "offset", String.valueOf(offset));
        } else if (type == 3) {
            m.put(cronPrefix + "schedule", "@sunset");
            m.put(cronPrefix + "offset", String.valueOf(offset));
        } else {
            m.put(cronPrefix + "hours", String.valueOf(hours));
            m.put(cronPrefix + "minutes", String.format("%02d", minutes));
        }
        return m;
    }

    public abstract boolean isValid();

    /**
     * Values under 60 are shown as minutes, larger ones as hours plus minutes only when they are
     * non-zero. Examples: 45 gives "45 minutes", 90 gives "1:30 hour", 120 gives "2 hours"; a
     * negative value such as -30 takes the first branch, giving "-30 minutes".
     */
    protected static String formatDuration(int duration) {
        String durationText;
        if (duration < 60) {
            String minutesText = String.valueOf(duration);
            durationText = new StringBuilder().append(minutesText).append(" minutes").toString();
        } else {
            int hours = duration / 60;
            int minutes = duration % 60;
            StringBuilder sb = new StringBuilder();
            sb.append(hours);
            if (minutes > 0) {
                sb.append(":");
                sb.append(String.format("%02d", minutes));
            }
            sb.append(" hour");
            // The plural depends only on the hour count, so 90 minutes stays "1:30 hour".
            if (hours > 1) {
                sb.append("s");
            }
            durationText = sb.toString();
        }
        return durationText;
    }

    public HashMap cronMapForJob(int jobid) {
        // For job 4 the prefix is "cron.9.job.4."; enabled is unboxed here, so it must have been
        // set before this call.
        return ScheduleItem.buildCronMap(new StringBuilder().append("cron.9.job.").append(String.valueOf(jobid)).append(".").toString(), this.enabled.booleanValue(), Integer.valueOf(this.type), Integer.valueOf(this.offset), this.hours, this.minutes);
    }

    public final Integer getHours() {
        return this.hours;
    }

    public final int getType() {
        return this.type;
    }

    public final Integer getMinutes() {
        return this.minutes;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final int getAction() {
        return this.action;
    }

    public final boolean isEnabled() {
        return this.enabled.booleanValue();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The status text is derived from the flag here, so changing the flag through this setter
        // keeps both in step.
        this.statusText = this.enabled.booleanValue() ? "Active" : "Inactive";
    }

    public final String getTimeText() {
        return this.timeText;
    }

    public final String getActionText() {
        return this.actionText;
    }

    public final String getStatusText() {
        return this.statusText;
    }
}
