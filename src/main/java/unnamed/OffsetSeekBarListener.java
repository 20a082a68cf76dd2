/*
 * Keeps the offset label in step with the offset seek bar while it moves. Progress is shifted down
 * by 12 before formatting, so progress 12 is passed as 0 and progress 14 as 2. Touch start and
 * stop need no handling.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavia.mpower.SchedulingScreen;

public final class OffsetSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final TextView offsetLabel;
    final com.alvavia.mpower.SchedulingScreen screen;
    
    public OffsetSeekBarListener(com.alvavia.mpower.SchedulingScreen screen, TextView offsetLabel) {
       super(); 
		this.screen = screen;
        this.offsetLabel = offsetLabel;
    }

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		this.offsetLabel.setText(com.alvavia.mpower.SchedulingScreen.formatDuration(progress - 12));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
