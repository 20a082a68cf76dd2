/*
 * Seek bar listener that labels the position as an offset centred on position 12. Position 10
 * passes -2 to formatDuration, so it receives a step count, not minutes.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavia.mpower.SchedulingScreen;

public final class SunOffsetSeekListener implements SeekBar.OnSeekBarChangeListener {

    final SchedulingScreen screen;

    final TextView label;

    public SunOffsetSeekListener(SchedulingScreen schedulingScreen, TextView textView) {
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
