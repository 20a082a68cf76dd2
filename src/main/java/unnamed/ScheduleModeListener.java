/*
 * Switches the schedule dialog between its two input panels as the type radio changes. Choosing
 * the time option shows the time layout and hides the offset layout; any other checked id does the
 * reverse. GONE is used rather than INVISIBLE, so the hidden panel takes no space.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alvavia.mpower.R;
import com.alvavia.mpower.SchedulingScreen;

public final class ScheduleModeListener
implements RadioGroup.OnCheckedChangeListener {
    final LinearLayout offsetLayout;
    final LinearLayout timeLayout;
    final SchedulingScreen screen;

    public ScheduleModeListener(SchedulingScreen screen, LinearLayout time, LinearLayout offset) {
        this.screen = screen;
        this.timeLayout = time;
        this.offsetLayout = offset;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.scheduleTypeTime) {
            this.timeLayout.setVisibility(LinearLayout.VISIBLE);
            this.offsetLayout.setVisibility(LinearLayout.GONE);
            return;
        }
        // Every id other than the time option, including -1 when the group is cleared, falls
        // through to the offset panel.
        this.timeLayout.setVisibility(LinearLayout.GONE);
        this.offsetLayout.setVisibility(LinearLayout.VISIBLE);
    }
}
