/*
 * List adapter for the schedule screen that binds each ScheduleItem's action, time and status text
 * into a recycled row. Status text is coloured by the item's enabled flag. Each bind attaches
 * fresh per-position listeners: ScheduleCheckListener toggles the flag and RemoveClickListener
 * deletes the item. Both call notifyDataSetChanged, which binds the rows again. items is the same
 * list handed to ArrayAdapter, so edits made through it show in the adapter.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavia.mpower.R;
import com.alvavia.mpower.SchedulingScreen;

import java.util.ArrayList;
import java.util.Comparator;

public final class ScheduleAdapter extends ArrayAdapter {

    public ArrayList items = null;

    /**
     * Exposed for callers that sort the items; nothing in this class uses it.
     */
    final Comparator comparator;

    private final SchedulingScreen screen;

    /**
     * Static colours, set again by every constructor from the screen's resources.
     */
    private static int disabledColor = 0;

    private static int enabledColor = 0;

    public ScheduleAdapter(SchedulingScreen schedulingScreen, ArrayList arrayList) {
        super(schedulingScreen, R.layout.schedule_list_row, arrayList);
        this.items = arrayList;
        this.screen = schedulingScreen;
        disabledColor = schedulingScreen.getResources().getColor(R.color.red);
        enabledColor = schedulingScreen.getResources().getColor(R.color.darkgreen);
        this.comparator = new ScheduleComparator(this);
    }

    @Override
    public final boolean isEnabled(int i) {
        return true;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder2 holder;
        // A new row inflates its views and caches them in a ViewHolder2 tag; a recycled row reads
        // the tag instead of calling findViewById again.
        if (view == null) {
            view = this.screen.getLayoutInflater().inflate(R.layout.schedule_list_row, viewGroup, false);
            holder = new ViewHolder2();
            holder.actionView = (TextView) view.findViewById(R.id.scheduleRowAction);
            holder.timeView = (TextView) view.findViewById(R.id.scheduleRowTime);
            holder.statusView = (TextView) view.findViewById(R.id.scheduleRowStatus);
            holder.removeButton = (ImageButton) view.findViewById(R.id.removeSchedule);
            holder.enabledCheckBox = (CheckBox) view.findViewById(R.id.scheduleEnabled);
            view.setTag(holder);
        } else {
            holder = (ViewHolder2) view.getTag();
        }
        ScheduleItem scheduleItem = (ScheduleItem) this.items.get(i);
        holder.actionView.setText(scheduleItem.getActionText());
        holder.statusView.setText(scheduleItem.getStatusText());
        holder.timeView.setText(scheduleItem.getTimeText());
        boolean isEnabled = scheduleItem.isEnabled();
        // The box is changed only when its state differs; the listener is attached again below
        // either way.
        if (holder.enabledCheckBox.isChecked() != isEnabled) {
            // detach the listener so the programmatic change is not reported back
            holder.enabledCheckBox.setOnCheckedChangeListener(null);
            holder.enabledCheckBox.setChecked(isEnabled);
        }
        if (isEnabled) {
            holder.statusView.setTextColor(enabledColor);
        } else {
            holder.statusView.setTextColor(disabledColor);
        }
        if (scheduleItem.isValid()) {
            // Only invalid items hide the remove button.
            if (holder.removeButton.getVisibility() != View.VISIBLE) {
                holder.removeButton.setVisibility(View.VISIBLE);
            }
            // A new listener on every bind keeps the captured position equal to the row's current
            // index.
            holder.removeButton.setOnClickListener(new RemoveClickListener(this, i));
        } else if (holder.removeButton.getVisibility() != View.GONE) {
            holder.removeButton.setVisibility(View.GONE);
        }
        holder.enabledCheckBox.setOnCheckedChangeListener(new ScheduleCheckListener(this, i));
        return view;
    }
}
