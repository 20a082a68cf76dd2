/*
 * Radio group listener that switches the schedule editor between a clock-time layout and an offset
 * layout by showing one and hiding the other.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alvavia.mpower.R;
import com.alvavia.mpower.SchedulingScreen;

public final class ScheduleTypeListener implements RadioGroup.OnCheckedChangeListener {

    final SchedulingScreen screen;

    final LinearLayout timeLayout;

    final LinearLayout offsetLayout;

    public ScheduleTypeListener(SchedulingScreen schedulingScreen, LinearLayout linearLayout, LinearLayout linearLayout2) {
        this.screen = schedulingScreen;
        this.timeLayout = linearLayout;
        this.offsetLayout = linearLayout2;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Any id but the time option shows the offset slider, including
        // -1 when the group is cleared.
        if (i == R.id.scheduleTypeTime) {
            // GONE rather than INVISIBLE, so the hidden layout takes no space and the shown one
            // moves into its place.
            this.timeLayout.setVisibility(LinearLayout.VISIBLE);
            this.offsetLayout.setVisibility(LinearLayout.GONE);
            return;
        }
        this.timeLayout.setVisibility(LinearLayout.GONE);
        this.offsetLayout.setVisibility(LinearLayout.VISIBLE);
    }
}
