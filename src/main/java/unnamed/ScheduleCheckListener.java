/*
 * Checkbox listener that sets the enabled flag of the item at its bound position and refreshes the
 * list. The size check skips a position past the end, as after a removal.
 */
package unnamed;

import android.widget.CompoundButton;

final class ScheduleCheckListener implements CompoundButton.OnCheckedChangeListener {

    final ScheduleAdapter adapter;

    final int position;

    ScheduleCheckListener(ScheduleAdapter scheduleAdapter, int i) {
        this.adapter = scheduleAdapter;
        this.position = i;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        if (this.adapter.items.size() > this.position) {
            ((ScheduleItem) this.adapter.items.get(this.position)).setEnabled(z);
            this.adapter.notifyDataSetChanged();
        }
    }
}
