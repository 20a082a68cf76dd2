/*
 * Labels a seek bar position as an offset around position 12. Position 15 passes 3 to
 * formatDuration, which gets step counts rather than minutes.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavia.mpower.SchedulingScreen;

public final class TimeOffsetSeekListener implements SeekBar.OnSeekBarChangeListener {

    final SchedulingScreen screen;

    final TextView label;

    public TimeOffsetSeekListener(SchedulingScreen schedulingScreen, TextView textView) {
        this.screen = schedulingScreen;
        this.label = textView;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        this.label.setText(SchedulingScreen.formatDuration(i - 12));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
