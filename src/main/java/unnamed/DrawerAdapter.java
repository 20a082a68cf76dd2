/*
 * Backs the navigation drawer list with three fixed rows followed by one row per entry pair. Each
 * pair's first element is the row label and its second is an Integer value. The items list is the
 * ArrayAdapter's own data, and reload rebuilds it, so reload must run after entries change.
 */
package unnamed;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvavia.mpower.MainActivity;
import com.alvavia.mpower.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class DrawerAdapter extends ArrayAdapter {

    private final ArrayList items;
    private final MainActivity activity;
    public final ArrayList entries;

    public DrawerAdapter(MainActivity activity, ArrayList items, ArrayList entries) {
        super(activity, R.layout.drawer_list_item, items);

        this.items = items;
        this.activity = activity;
        this.entries = entries;
        this.reload();
    }

    /**
     * Positions 0 to 2 are the fixed rows and all return 1. Later rows are shifted by three, so
     * position 5 returns the second element of entries[2].
     */
    public final Integer getItemValue(int position) {
        if (position < 3) {
            return 1;
        } else {
            return (Integer) ((Pair)this.entries.get(position - 3)).second;
        }
    }

    public final void reload() {
        // Refilling the same list the ArrayAdapter was built on keeps the adapter's count and
        // items in step with entries.
        this.items.clear();
        this.items.add("Sockets");
        this.items.add("Devices");
        this.items.add("Add a room");

        Iterator iterator = this.entries.iterator();

        while (iterator.hasNext()) {
            final Pair entry = (Pair)iterator.next();
            this.items.add(entry.first);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;

        // Recycled rows reuse the TextView cached in their tag, and only new rows inflate the
        // layout and look it up.
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.label.setText((CharSequence) this.items.get(position));
        return convertView;
    }
}
