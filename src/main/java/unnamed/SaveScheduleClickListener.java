/*
 * Dialog OK handler that reads the vacation-schedule editor widgets and writes a start and an end
 * onto the given VacationSchedule, then refreshes the list. Each end's radio group, read through
 * getScheduleType, picks a clock time from a TimePicker (type 1) or a minute offset from a seek
 * bar. The port comes from the spinner, or stays 1 when there is no spinner.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.alvavia.mpower.SchedulingScreen;

public final class SaveScheduleClickListener implements DialogInterface.OnClickListener {

    final SchedulingScreen screen;

    final RadioGroup startTypeGroup;

    final RadioGroup endTypeGroup;

    final TimePicker startTimePicker;

    /**
     * When true, the pickers hold minute step indexes, so picker minute 7 is stored as 35.
     */
    final Boolean fiveMinuteSteps;

    final SeekBar startOffsetBar;

    final TimePicker endTimePicker;

    final SeekBar endOffsetBar;

    final Spinner portSpinner;

    final VacationSchedule schedule;

    public SaveScheduleClickListener(SchedulingScreen schedulingScreen, RadioGroup radioGroup, RadioGroup radioGroup2, TimePicker timePicker, Boolean bool, SeekBar seekBar, TimePicker timePicker2, SeekBar seekBar2, Spinner spinner, VacationSchedule vacationSchedule) {
        this.screen = schedulingScreen;
        this.startTypeGroup = radioGroup;
        this.endTypeGroup = radioGroup2;
        this.startTimePicker = timePicker;
        this.fiveMinuteSteps = bool;
        this.startOffsetBar = seekBar;
        this.endTimePicker = timePicker2;
        this.endOffsetBar = seekBar2;
        this.portSpinner = spinner;
        this.schedule = vacationSchedule;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // These defaults stay in place when the other branch runs: endOffset 0 for a clock-time
        // end, endMinute null for an offset end.
        int endOffset = 0;
        int port = 1;
        Integer endMinute = null;
        int startType = SchedulingScreen.getScheduleType(this.startTypeGroup);
        int endType = SchedulingScreen.getScheduleType(this.endTypeGroup);
        Integer startHour;
        Integer startMinute;
        int startOffset;
        // A clock-time start leaves the offset 0; an offset start leaves hour and minute null.
        if (startType == 1) {
            startHour = this.startTimePicker.getCurrentHour();
            if (this.fiveMinuteSteps.booleanValue()) {
                startMinute = Integer.valueOf(this.startTimePicker.getCurrentMinute().intValue() * 5);
            } else {
                startMinute = this.startTimePicker.getCurrentMinute();
            }
            startOffset = 0;
        } else {
            // slider positions are quarter hours, centred on 12
            startOffset = (this.startOffsetBar.getProgress() - 12) * 15;
            startMinute = null;
            startHour = null;
        }
        Integer endHour;
        if (endType == 1) {
            endHour = this.endTimePicker.getCurrentHour();
            endMinute = this.fiveMinuteSteps.booleanValue() ? Integer.valueOf(this.endTimePicker.getCurrentMinute().intValue() * 5) : this.endTimePicker.getCurrentMinute();
        } else {
            // Example: progress 20 gives (20 - 12) * 15 = 120 minutes, and progress 0 gives -180.
            endOffset = (this.endOffsetBar.getProgress() - 12) * 15;
            endHour = null;
        }
        if (this.portSpinner != null) {
            // Spinner positions are zero-based and ports one-based: position 0 is port 1.
            port = this.portSpinner.getSelectedItemPosition() + 1;
        }
        ScheduleAdapter adapter = SchedulingScreen.getAdapter(this.screen);
        VacationSchedule vacationSchedule = this.schedule;
        SchedulingScreen.getSocketNames(this.screen).get(port - 1);
        // The schedule is changed in place, so notifying the adapter is enough to redraw it.
        vacationSchedule.setSchedule(startType, startHour, startMinute, startOffset, endType, endHour, endMinute, endOffset, port);
        adapter.notifyDataSetChanged();
    }
}
