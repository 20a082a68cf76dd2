/*
 * Switches the schedule dialog between the time panel and the offset panel as the type radio
 * changes. The time option shows the time panel and hides the offset panel; every other checked id
 * does the reverse.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alvavia.mpower.R;
import com.alvavia.mpower.SchedulingScreen;

public final class ScheduleTypeListener2 implements RadioGroup.OnCheckedChangeListener {
   final LinearLayout timeLayout;
   final LinearLayout offsetLayout;
   final SchedulingScreen screen;

   public ScheduleTypeListener2(SchedulingScreen screen, LinearLayout time, LinearLayout offset) {
      this.screen = screen;
      this.timeLayout = time;
      this.offsetLayout = offset;
   }

   @Override
   public final void onCheckedChanged(RadioGroup group, int checkedId) {
		if(checkedId == R.id.scheduleTypeTime) {
			this.timeLayout.setVisibility(LinearLayout.VISIBLE);
			this.offsetLayout.setVisibility(LinearLayout.GONE);
		} else {
			this.timeLayout.setVisibility(LinearLayout.GONE);
			this.offsetLayout.setVisibility(LinearLayout.VISIBLE);
		}

   }
}
