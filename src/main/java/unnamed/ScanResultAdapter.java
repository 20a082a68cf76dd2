/*
 * List adapter for discovery results. scanResults holds every MPowerDevice found, and
 * filteredResults holds the shown subset, which applyFilter rebuilds from filterPrefixes.
 * updateScanData turns newly discovered devices into MPowerDevice entries, skips ids already
 * listed, and refilters when anything was added. getView shows an Added, Add or Adopt button
 * depending on whether the device is locked, controlled or a Pro model, and wires the listener
 * that opens the rename or adoption dialog.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

import java.util.ArrayList;

public final class ScanResultAdapter extends ArrayAdapter {
    final DiscoveryScreen screen;
    final ArrayList scanResults;
    /**
     * Platform prefixes to show; null shows everything. A change takes effect only on the next
     * applyFilter call.
     */
    public String[] filterPrefixes;
    /**
     * This is what the list displays: getCount and getView read only this list, not scanResults.
     */
    private ArrayList filteredResults;

    /**
     * The list starts unfiltered, holding a copy of the initial results. scanResults is the same
     * list handed to the ArrayAdapter superclass, and it is later grown in place.
     */
    public ScanResultAdapter(DiscoveryScreen screen, ArrayList scanResults) {
        super(screen, R.layout.discovery_list_row, scanResults);
        filterPrefixes = null;
        this.screen = screen;
        this.scanResults = scanResults;
        filteredResults = new ArrayList();
        filteredResults.addAll(scanResults);
    }

    /**
     * Devices with a null platform always pass; any other device passes when its platform starts
     * with a prefix. An empty prefix array therefore keeps only null-platform devices.
     */
    public final void applyFilter() {
        filteredResults.clear();
        if(filterPrefixes == null) {
            filteredResults.addAll(scanResults);
            notifyDataSetChanged();
        } else {
            for(Object result : scanResults) {
                MPowerDevice device = (MPowerDevice)result;
                if(device.platform == null) {
                    filteredResults.add(device);
                 } else {
                    for(String prefix : filterPrefixes) {
                        if(device.platform.startsWith(prefix))
                            filteredResults.add(device);
                    }

                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Discovered devices whose id is already listed are skipped. The stored custom login
     * (admin/admin by default) is read at most once per call, and only when a new device needs it.
     */
    public final void updateScanData(ArrayList arrayList) {
        boolean added = false;
        PreferenceStore preferences = null;
        String username = null;
        String password = null;
        for(Object discovered : arrayList) {
            boolean found = false;
            DiscoveredDevice discoveredDevice = (DiscoveredDevice)discovered;
            for(Object listed : scanResults) {
                MPowerDevice mpowerDevice = (MPowerDevice)listed;
                // A listed device with a null deviceId never counts as a match.
                if(mpowerDevice.deviceId != null && mpowerDevice.deviceId.equals(discoveredDevice.id)) {
                    found = true;
                    break;
                }
            }
            if(found)
                continue;

            if (preferences == null) {
                preferences = new PreferenceStore(screen);
                username = preferences.getString("customUsername", "admin");
                password = preferences.getString("customPassword", "admin");
            }

            // Controlled means found as a device rather than a setup Wi-Fi network, with a product
            // name other than P6E or P8U. For example, "P1E" gives true and "P8U" gives false.
            // isWifiNetwork is unboxed here, so it must not be null.
            boolean isControlled = !discoveredDevice.isWifiNetwork.booleanValue() && discoveredDevice.productName != null && !discoveredDevice.productName.equals("P6E") && !discoveredDevice.productName.equals("P8U");
            MPowerDevice mpowerDevice = new MPowerDevice(
            screen, discoveredDevice.ip, 22, username, password, true, discoveredDevice.id, isControlled, discoveredDevice.ssid);
            // A real device gets its id, platform and firmware and refreshes its icon. A Wi-Fi
            // network entry instead stores its SSID as defaultPassword, which AdoptOnClickListener
            // later passes to enableNetworkWithSsid.
            if(!discoveredDevice.isWifiNetwork) {
                mpowerDevice.deviceId = discoveredDevice.id;
                mpowerDevice.platform = discoveredDevice.productName;
                mpowerDevice.firmware = discoveredDevice.model;
                mpowerDevice.updateIconRes();
            } else {
                mpowerDevice.defaultPassword = discoveredDevice.ssid;
            }

            scanResults.add(mpowerDevice);
            added = true;
        }

        // Refilters only when something was added, so newly added devices also reach
        // filteredResults.
        if(added) {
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
    public final View getView(int position, View convertView, ViewGroup parent) {
        RowHolder rowHolder = null;
        // A new row is inflated and given a RowHolder in its tag; a recycled row reuses the holder
        // found there.
        if(convertView == null) {
            convertView = screen.getLayoutInflater().inflate(R.layout.discovery_list_row, parent, false);
            rowHolder = new RowHolder();
            rowHolder.label = (TextView)convertView.findViewById(R.id.label);
            rowHolder.addButton = (Button)convertView.findViewById(R.id.add);
            rowHolder.adoptButton = (Button)convertView.findViewById(R.id.adopt);
            rowHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (RowHolder)convertView.getTag();
        }
        MPowerDevice mpowerDevice = (MPowerDevice)filteredResults.get(position);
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
                rowHolder.addButton.setOnClickListener(new AddDeviceOnClickListener(this, mpowerDevice));
            } else {
                rowHolder.addButton.setText("Add");
                rowHolder.adoptButton.setVisibility(View.VISIBLE);
                rowHolder.adoptButton.setEnabled(true);
                rowHolder.adoptButton.setOnClickListener(new AdoptOnClickListener(this, mpowerDevice));
                if(mpowerDevice.isProModel()) {
                    rowHolder.addButton.setEnabled(true);
                    rowHolder.addButton.setOnClickListener(new AddDeviceButtonListener(this, mpowerDevice));
                    rowHolder.addButton.setVisibility(View.VISIBLE);
                } else
                    rowHolder.addButton.setVisibility(View.GONE);
            }
        // The icon is set only when the row layout provides an icon view.
        if(rowHolder.icon != null)
            rowHolder.icon.setImageResource(mpowerDevice.getIconRes());
        return convertView;
    }
}
