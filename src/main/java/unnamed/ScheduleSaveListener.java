/*
 * Reads the schedule dialog's widgets when its button is clicked and builds a CronScheduleEntry
 * from them. A null schedule means a new entry: it is appended to the screen's list, and the list
 * is re-sorted. Otherwise the entry at position is replaced, so position must point at the edited
 * row. The dimmer bar and target spinner may be null, and defaults are then used.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.alvavia.mpower.R;
import com.alvavia.mpower.SchedulingScreen;

import java.util.Collections;

public final class ScheduleSaveListener implements DialogInterface.OnClickListener {
    final RadioGroup typeGroup;
    final TimePicker timePicker;
    final boolean fiveMinuteSteps;
    final Spinner daySpinner;
    final SeekBar offsetBar;
    final RadioGroup actionGroup;
    final SeekBar dimmerBar;
    final Spinner targetSpinner;
    final CronScheduleEntry schedule;
    final Integer position;
    final SchedulingScreen screen;

    public ScheduleSaveListener(SchedulingScreen screen, RadioGroup typeGroup, TimePicker timePicker, boolean fiveMinuteSteps, Spinner daySpinner, SeekBar offsetBar, RadioGroup actionGroup, SeekBar dimmerBar, Spinner targetSpinner, CronScheduleEntry schedule, Integer position) {
        this.screen = screen;
        this.typeGroup = typeGroup;
        this.timePicker = timePicker;
        this.fiveMinuteSteps = fiveMinuteSteps;
        this.daySpinner = daySpinner;
        this.offsetBar = offsetBar;
        this.actionGroup = actionGroup;
        this.dimmerBar = dimmerBar;
        this.targetSpinner = targetSpinner;
        this.schedule = schedule;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Integer hour = null;
        Integer minute = null;
        int dayOfWeek = 0;
        int offset = 0;
        int scheduleType = SchedulingScreen.getScheduleType(this.typeGroup);
        // Only type 1 reads the clock and day fields; every other type leaves hour and minute null
        // and uses the offset alone.
        if (scheduleType == 1) {
            hour = this.timePicker.getCurrentHour();
            // With five-minute steps the picker's minute is a step index, so index 3 becomes 15
            // minutes.
            minute = this.fiveMinuteSteps ? Integer.valueOf(this.timePicker.getCurrentMinute() * 5) : this.timePicker.getCurrentMinute();
            // The spinner position is shifted by 3, so position 3 gives 0.
            dayOfWeek = this.daySpinner.getSelectedItemPosition() - 3;
        } else {
            // Offset in minutes, in steps of 15 around the bar's middle: progress 12 gives 0, 16
            // gives 60 and 8 gives -60.
            offset = (this.offsetBar.getProgress() - 12) * 15;
        }
        // Any checked button other than the on button, including none, becomes action 2.
        int action = this.actionGroup.getCheckedRadioButtonId() == R.id.scheduleActionOn ? 1 : 2;
        Integer onProperties = null;
        if (this.dimmerBar != null) {
            // Example: dimmer progress 7 becomes 70; with no dimmer bar the value stays null.
            onProperties = Integer.valueOf(this.dimmerBar.getProgress() * 10);
        }
        // Outlet numbers are 1-based: with no spinner the outlet is 1, and spinner position 0 also
        // maps to outlet 1.
        int outletIndex = this.targetSpinner == null ? 1 : this.targetSpinner.getSelectedItemPosition() + 1;
        // New entries start enabled, while edits keep the old entry's flag. The socket name is
        // looked up at outletIndex - 1 only when the screen is not single-port; otherwise it is
        // null.
        CronScheduleEntry entry = new CronScheduleEntry(this.schedule == null ? true : this.schedule.isEnabled(), scheduleType, offset, hour, minute, dayOfWeek, outletIndex, !SchedulingScreen.isSinglePort(this.screen) ? (String) SchedulingScreen.getSocketNames(this.screen).get(outletIndex - 1) : null, action, onProperties);
        if (this.schedule == null) {
            ScheduleAdapter adapter = SchedulingScreen.getAdapter(this.screen);
            adapter.items.add(entry);
            // Sorting after the add puts the new entry in the comparator's order; the edit path
            // below replaces in place without re-sorting.
            Collections.sort(adapter.items, adapter.comparator);
            adapter.notifyDataSetChanged();
            return;
        }
        ScheduleAdapter adapter = SchedulingScreen.getAdapter(this.screen);
        adapter.items.set(this.position.intValue(), entry);
        adapter.notifyDataSetChanged();
    }
}
