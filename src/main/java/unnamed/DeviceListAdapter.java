/*
 * Binds each MPowerDevice in the supplied list to a list row showing its name, a comma-joined list
 * of its socket names, an icon, a scheduling button and an upgrade button. The same list object is
 * passed to ArrayAdapter and kept in devices, so position indexes the device shown in each row.
 * Row views are cached in a DeviceViewHolder stored as the view tag. Button clicks go to
 * SchedulingClickListener, which calls the fragment's openScheduling, and to DeviceClickListener;
 * each listener holds this adapter and the row's device.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.mpower.MainActivity;
import com.alvavia.mpower.R;

import java.util.ArrayList;

public final class DeviceListAdapter extends ArrayAdapter
{
    private final MainActivity activity;
    private final ArrayList devices;
    DeviceListFragment fragment;

    public DeviceListAdapter(MainActivity mainActivity, DeviceListFragment deviceListFragment, ArrayList arraylist)
    {
        super(mainActivity, R.layout.device_list_row, arraylist);
        activity = mainActivity;
        devices = arraylist;
        fragment = deviceListFragment;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        DeviceViewHolder viewHolder;
        // A recycled row reuses the holder from its tag, so findViewById runs only when a row is
        // first inflated; any convertView must have been made by this branch so that its tag is a
        // DeviceViewHolder.
        if (convertView == null)
        {
            LayoutInflater layoutinflater = activity.getLayoutInflater();
            view = layoutinflater.inflate(R.layout.device_list_row, parent, false);
            viewHolder = new DeviceViewHolder();
            viewHolder.primaryText = (TextView) view.findViewById(R.id.label);
            viewHolder.secondaryText = (TextView) view.findViewById(R.id.socketDesc);
            viewHolder.actionButton = (Button) view.findViewById(R.id.scheduling);
            viewHolder.secondButton = (Button) view.findViewById(R.id.upgradeFirmware);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            view.setTag(viewHolder);
        } else
        {
            view = convertView;
            viewHolder = (DeviceViewHolder) view.getTag();
        }
        
        MPowerDevice mpowerdevice = (MPowerDevice) devices.get(position);
        viewHolder.primaryText.setText(mpowerdevice.getName());
        TextView textview = viewHolder.secondaryText;
        StringBuilder stringbuilder = new StringBuilder();
        // The first flag suppresses the comma before the first kept name, so sockets named Lamp,
        // null and Fan give "Lamp,Fan".
        boolean first = true;
        for (int i = 0; i < mpowerdevice.sockets.length; i++)
        {
            String newName = mpowerdevice.sockets[i].name;
            // skip unnamed sockets and names that look like a MAC address
            if (newName == null || newName.length() >= 8 && newName.charAt(2) == ':' && newName.charAt(5) == ':')
            {
                continue;
            }

            if (first)
            {
                first = false;
            } else
            {
                stringbuilder.append(",");
            }
            stringbuilder.append(newName);
            
        }

        textview.setText(stringbuilder.toString());

        // The icon is set only when the row layout has that view, since findViewById returns null
        // for an id the layout lacks.
        if(viewHolder.icon != null)
        {
            viewHolder.icon.setImageResource(mpowerdevice.getIconRes());
        }
            
        // Both branches are needed because a recycled row may still carry the previous device's
        // state; the isEnabled checks only skip calls that would change nothing.
        if(mpowerdevice.compatible && !viewHolder.actionButton.isEnabled())
        {
            viewHolder.actionButton.setEnabled(true);
        } else
            if(!mpowerdevice.compatible && viewHolder.actionButton.isEnabled())
            {
                viewHolder.actionButton.setEnabled(false);
            }

        // The upgrade button is shown or removed in the same way; GONE makes a hidden button take
        // no space in the row.
        if(mpowerdevice.upgradeAvailable && viewHolder.secondButton.getVisibility() != View.VISIBLE)
        {
            viewHolder.secondButton.setVisibility(View.VISIBLE);
        } else
            if(!mpowerdevice.upgradeAvailable && viewHolder.secondButton.getVisibility() == View.VISIBLE)
            {
                viewHolder.secondButton.setVisibility(View.GONE);
            }

        // New listeners are attached on every bind so that a recycled row's buttons act on the
        // device now at this position.
        viewHolder.actionButton.setOnClickListener(new SchedulingClickListener(this, mpowerdevice));
        viewHolder.secondButton.setOnClickListener(new DeviceClickListener(this, mpowerdevice));
        
        return view;
    }
}
