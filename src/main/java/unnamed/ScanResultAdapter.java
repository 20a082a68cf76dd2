package unnamed;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter for the discovery list. scanResults keeps every device seen; the count and the rows come
 * only from filteredResults, so additions to scanResults show only after applyFilter.
 */
public final class ScanResultAdapter extends ArrayAdapter {
    final DiscoveryScreen screen;
    final ArrayList scanResults;
    /**
     * When this is null, every device is shown. Otherwise a device is shown when its platform
     * starts with one of these prefixes.
     */
    public String[] filterPrefixes;
    private ArrayList filteredResults;

    public ScanResultAdapter(DiscoveryScreen screen, ArrayList arraylist) {
        super(screen, R.layout.discovery_list_row, arraylist);
        filterPrefixes = null;
        this.screen = screen;
        scanResults = arraylist;
        filteredResults = new ArrayList();
        filteredResults.addAll(arraylist);
    }

    public final void applyFilter() {
        filteredResults.clear();
        if(filterPrefixes == null) {
            filteredResults.addAll(scanResults);
            notifyDataSetChanged();
        } else {
            MPowerDevice devices;
            for(Iterator iterator = scanResults.iterator(); iterator.hasNext(); ) {
                devices = (MPowerDevice)iterator.next();
                String s = ((MPowerDevice) (devices)).platform;
                // Devices with no platform always pass the filter.
                if(s == null) {
                    filteredResults.add(devices);
                 } else {
                    // An empty array hides every device that has a platform.
                    String as[] = filterPrefixes;
                    int i = as.length;
                    for(int j = 0; j < i; j++) {
                        String s1 = as[j];
                        if(s.startsWith(s1))
                            filteredResults.add(devices);
                    }

                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Adds discovered devices whose id is not yet in scanResults; devices already listed are left
     * unchanged. The list is refiltered only when something was added.
     */
    public final void updateScanData(ArrayList arrayList) {
        boolean flag = false;
        PreferenceStore preferences = null;
        String username = null;
        String password = null;
        for(Iterator iterator = arrayList.iterator(); iterator.hasNext();) {
            Iterator iterator1;
            boolean found = false;
            DiscoveredDevice discoveredDevice = (DiscoveredDevice)iterator.next();
            iterator1 = scanResults.iterator();
            do {
                if(!iterator1.hasNext())
                    break;
                MPowerDevice mpowerDevice = (MPowerDevice)iterator1.next();
                // Entries with a null deviceId never match, so they never block a new device.
                if(mpowerDevice.deviceId != null && mpowerDevice.deviceId.equals(discoveredDevice.id)) {
                    found = true;
                    break;
                }
            } while(true);
            if(found)
                continue;

            // Preferences are read once, on the first new device. The login falls back to "admin"
            // and "admin".
            if (preferences == null) {
                preferences = new PreferenceStore(screen);
                username = preferences.getString("customUsername", "admin");
                password = preferences.getString("customPassword", "admin");
            }

            // A device is controlled when it is not a Wi-Fi network entry and its product name is
            // present and is neither P6E nor P8U.
            boolean isControlled = !discoveredDevice.isWifiNetwork.booleanValue() && discoveredDevice.productName != null && !discoveredDevice.productName.equals("P6E") && !discoveredDevice.productName.equals("P8U");
            MPowerDevice mpowerDevice = new MPowerDevice(
            screen, discoveredDevice.ip, 22, username, password, true, discoveredDevice.id, isControlled, discoveredDevice.ssid);
            if(!discoveredDevice.isWifiNetwork) {
                String productName = discoveredDevice.productName;
                String model = discoveredDevice.model;
                mpowerDevice.deviceId = discoveredDevice.id;
                mpowerDevice.platform = productName;
                mpowerDevice.firmware = model;
                mpowerDevice.updateIconRes();
            } else {
                // For Wi-Fi network entries the ssid is kept as defaultPassword, and platform and
                // firmware stay unset here.
                mpowerDevice.defaultPassword = discoveredDevice.ssid;
            }

            scanResults.add(mpowerDevice);
            flag = true;
        }

        if(flag) {
            Log.v("MFI", "DATASET CHANGE newScanData");
            applyFilter();
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getCount() {
        return filteredResults.size();
    }

    @Override
    public final View getView(int i, View convertView, ViewGroup viewgroup) {
        // Rows are recycled through the RowHolder stored in the view tag, so button listeners are
        // rebound on every call.
        RowHolder rowHolder = null;
        if(convertView == null) {
            LayoutInflater layoutinflater = screen.getLayoutInflater();
            convertView = layoutinflater.inflate(R.layout.discovery_list_row, viewgroup, false);
            rowHolder = new RowHolder();
            rowHolder.label = (TextView)convertView.findViewById(R.id.label);
            rowHolder.addButton = (Button)convertView.findViewById(R.id.add);
            rowHolder.adoptButton = (Button)convertView.findViewById(R.id.adopt);
            rowHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(rowHolder);
        } else {
            RowHolder rowholder1 = (RowHolder)convertView.getTag();
            rowHolder = rowholder1;
        }
        MPowerDevice mpowerDevice = (MPowerDevice)filteredResults.get(i);
        rowHolder.label.setText(mpowerDevice.getName());
        // Locked devices show a disabled "Added"
        // button and no Adopt button.
        if(mpowerDevice.locked) {
            rowHolder.addButton.setText("Added");
            rowHolder.addButton.setEnabled(false);
            rowHolder.adoptButton.setVisibility(View.GONE);
            rowHolder.addButton.setVisibility(View.VISIBLE);
        } else
            if(mpowerDevice.controlled) {
                rowHolder.addButton.setText("Add");
                rowHolder.addButton.setEnabled(true);
                rowHolder.adoptButton.setVisibility(View.GONE);
                rowHolder.addButton.setVisibility(View.VISIBLE);
                AddDeviceOnClickListener adddeviceonclicklistener = new AddDeviceOnClickListener(this, mpowerDevice);
                rowHolder.addButton.setOnClickListener(adddeviceonclicklistener);
            } else {
                // Uncontrolled devices get Adopt; only pro models also keep an Add button.
                rowHolder.addButton.setText("Add");
                rowHolder.adoptButton.setVisibility(View.VISIBLE);
                rowHolder.adoptButton.setEnabled(true);
                AdoptOnClickListener adoptonclicklistener = new AdoptOnClickListener(this, mpowerDevice);
                rowHolder.adoptButton.setOnClickListener(adoptonclicklistener);
                if(mpowerDevice.isProModel()) {
                    rowHolder.addButton.setEnabled(true);
                    AddDeviceButtonListener adddevicebuttonlistener = new AddDeviceButtonListener(this, mpowerDevice);
                    rowHolder.addButton.setOnClickListener(adddevicebuttonlistener);
                    rowHolder.addButton.setVisibility(View.VISIBLE);
                } else
                    rowHolder.addButton.setVisibility(View.GONE);
            }
        // findViewById can return null, so the icon is set only when the row has one.
        if(rowHolder.icon != null)
            rowHolder.icon.setImageResource(mpowerDevice.getIconRes());
        return convertView;
    }
}
