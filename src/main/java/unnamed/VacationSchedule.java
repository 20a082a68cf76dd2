/*
 * Vacation-mode schedule item with a start and an end, each either a clock time or a
 * sunrise/sunset offset. The constructor sets the start fields, the action text and the status
 * text. setEndTime or setSchedule must then fill the end fields, since describe and cronMapForJob
 * unbox them. Both methods rebuild timeText through describe, which formats each end with
 * formatTime. cronMapForJob emits two consecutive cron jobs on the same ports, one starting random
 * mode and one stopping it.
 */
package unnamed;

import java.util.HashMap;

public final class VacationSchedule extends ScheduleItem
{
	public Integer endHour = null;
	public Integer endMinute = null;
	public Integer endType = null;
	public Integer endOffset = null;

	public VacationSchedule(boolean enabled, int action, String title, int type, int offset, Integer hours, Integer minutes)
	{
		this.enabled = enabled;
		this.type = type;
		this.offset = offset;
		this.hours = hours;
		this.minutes = minutes;
		this.action = action;

		this.title = title;
		// A null title gives just "Vacation mode"; otherwise the title is appended after a dash.
		actionText = "Vacation mode" + ((this.title != null) ? " - " + this.title : "");
		statusText = (this.enabled) ? "Active" : "Inactive";
	}

	/**
	 * Formats the given time for display
	 *
	 * @param type    Schedule type (1 = time of day, 2 = sunrise, 3 = sunset)
	 * @param hour    Hour of the schedule
	 * @param minute  Minute of the schedule
	 * @param offset  Offset of the schedule
	 */
	private static String formatTime(int type, Integer hour, Integer minute, Integer offset)
	{
		StringBuilder timeText = new StringBuilder();

		if (type == 1)
		{
			// Converts 24-hour values to a padded 12-hour clock; for example, hour 13 and minute 5
			// give "01:05 PM", and hour 0 gives "12:00 AM".
			timeText.append(String.format("%02d", ((hour % 12) == 0) ? 12 : hour % 12));
			timeText.append(":");
			timeText.append(String.format("%02d", minute));
			timeText.append(" ");
			timeText.append((hour >= 12) ? "PM" : "AM");
		}
		else if (type == 2)
		{
			// A negative offset means before the event, and only its absolute value is formatted;
			// a type other than 1, 2 or 3 yields an empty string.
			if (offset == 0)
				timeText.append("sunrise");
			else if (offset < 0)
				timeText.append(formatDuration(Math.abs(offset)) + " before sunrise");
			else
				timeText.append(formatDuration(Math.abs(offset)) + " after sunrise");
		}
		else if (type == 3)
		{
			if (offset == 0)
				timeText.append("sunset");
			else if (offset < 0)
				timeText.append(formatDuration(Math.abs(offset)) + " before sunset");
			else
				timeText.append(formatDuration(Math.abs(offset)) + " after sunset");
		}

		return timeText.toString();
	}

	private String describe()
	{
		// Both ends go through formatTime, so the end fields must be set before this runs.
		return "From " + formatTime(type, hours, minutes, offset) + " to "
			+ formatTime(endType, endHour, endMinute, endOffset);
	}

	@Override
	public final HashMap cronMapForJob(int job)
	{
		// For example, job 3 gives the prefix "cron.9.job.3."; the shared start fields come from
		// the superclass map.
		String cronPrefix = "cron.9.job." + job + ".";
		HashMap cronMap = super.cronMapForJob(job);
		// Only clock-time starts get the every-day field.
		if (type == 1)
			cronMap.put(cronPrefix + "days", "*");
		cronMap.put(cronPrefix + "ports", "" + action);
		cronMap.put(cronPrefix + "action", "" + "random-start");
		// The stop job takes the next number, so callers must leave job+1 free; job 3 puts the
		// stop under "cron.9.job.4.".
		cronPrefix = "cron.9.job." + String.valueOf(job + 1) + ".";
		// Builds the stop job from the end fields, reusing the start's enabled flag.
		cronMap.putAll(buildCronMap(cronPrefix, enabled, endType, endOffset, endHour, endMinute));
		if (endType == 1)
			cronMap.put(cronPrefix + "days", "*");
		cronMap.put(cronPrefix + "ports", "" + action);
		cronMap.put(cronPrefix + "action", "" + "random-stop");
		return cronMap;
	}

	@Override
	public final boolean isValid()
	{
		return false;
	}

	public final void setEndTime(int endType, int endOffset, Integer endHour, Integer endMinute)
	{
		this.endType = endType;
		this.endOffset = endOffset;
		this.endHour = endHour;
		this.endMinute = endMinute;
		// Refreshes the display text so it includes the new end; the start fields must already
		// hold usable values.
		timeText = describe();
	}

	public final void setSchedule(int type, Integer hours, Integer minutes, int offset, int endType, Integer endHour, Integer endMinute, int endOffset, int action)
	{
		this.type = type;
		this.hours = hours;
		this.minutes = minutes;
		this.offset = offset;
		this.endType = endType;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.endOffset = endOffset;
		this.action = action;
		timeText = describe();
	}
}
