/*
 * Rename button handler: it sets the typed name on the device, persists it in preferences, then
 * redraws the list.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.alvavia.mpower.R;

final class RenameListener implements DialogInterface.OnClickListener {
    final DeviceListFragment fragment;
    final MPowerDevice device;
    final EditText nameInput;

    RenameListener(DeviceListFragment fragment, MPowerDevice device, EditText nameInput) {
        this.fragment = fragment;
        this.device = device;
        this.nameInput = nameInput;

    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DeviceList deviceList = this.fragment.deviceStore;
        MPowerDevice device = this.device;
        String newName = this.nameInput.getText().toString();
        // Only a device still in the list is renamed, and the text is stored as typed, even when
        // empty.
        if (deviceList.devices.contains(device)) {
            device.deviceName = newName;
            PreferenceStore store = deviceList.store;
            String key = "d." + device.host + ".name";
            SharedPreferences.Editor e = store.prefs.edit();
            e.putString(key, newName);
            e.commit();
            // The toast needs the list's activity; without one the rename still happens, with no
            // message.
            if (deviceList.activity != null) {
                Toast toast = Toast.makeText(deviceList.activity, R.string.device_renamed, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        // Redraws even when the device was no longer listed.
        this.fragment.deviceAdapter.notifyDataSetChanged();
    }
}
