/*
 * Seek bar listener that writes the position into a label as a percentage in steps of 10, so
 * position 5 reads "50 %"; touch start and stop are ignored.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavia.mpower.SchedulingScreen;

public final class PercentSeekListener implements SeekBar.OnSeekBarChangeListener {

    final SchedulingScreen screen;

    final TextView label;

    public PercentSeekListener(SchedulingScreen schedulingScreen, TextView textView) {
        this.screen = schedulingScreen;
        this.label = textView;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        this.label.setText(String.valueOf(i * 10) + " %");
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
