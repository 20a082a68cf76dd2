/*
 * Removes the item at the position captured when the row was bound. notifyDataSetChanged then
 * rebinds the rows with fresh positions.
 */
package unnamed;

import android.view.View;

final class RemoveClickListener implements View.OnClickListener {

    final ScheduleAdapter adapter;

    final int position;

    RemoveClickListener(ScheduleAdapter scheduleAdapter, int i) {
        this.adapter = scheduleAdapter;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.items.remove(this.position);
        this.adapter.notifyDataSetChanged();
    }
}
