/*
 * Opens the edit dialog for a tapped schedule row, passing its position and the item taken from
 * the screen's adapter at that position.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.alvavia.mpower.SchedulingScreen;

public final class ScheduleItemClickListener implements AdapterView.OnItemClickListener {

    final SchedulingScreen screen;

    public ScheduleItemClickListener(SchedulingScreen schedulingScreen) {
        this.screen = schedulingScreen;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        SchedulingScreen.showEditDialog(this.screen, i, (ScheduleItem) SchedulingScreen.getAdapter(this.screen).getItem(i));
    }
}
