/*
 * Applies a new socket name from the rename dialog: sets it on the device's socket, writes it to
 * shared preferences under a key built from host and socket index, toasts when the registry has an
 * activity, and rebuilds the list.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.alvavia.mpower.R;

final class RenameClickListener implements DialogInterface.OnClickListener {

	final SocketListFragment fragment;
	final MPowerDevice device;
	final int socketIndex;
	final EditText nameInput;

	RenameClickListener(SocketListFragment socketListFragment, MPowerDevice device, int socketIndex, EditText nameInput) {
		fragment = socketListFragment;
		this.device = device;
		this.socketIndex = socketIndex;
		this.nameInput = nameInput;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DeviceList registry = fragment.registry;
		String name = nameInput.getText().toString();
		device.sockets[socketIndex].name = name;

		// persist the new socket name
		PreferenceStore preferences = registry.store;
		// For host "kitchen" and socket 2 the key is "d.kitchen.s2name"; the index is followed
		// directly by "name" with no separator.
		String key = "d." + device.host + ".s" + String.valueOf(socketIndex) + "name";
		SharedPreferences.Editor editor = preferences.prefs.edit();
		editor.putString(key, name);
		// commit writes synchronously, so the name is stored before the list is reloaded.
		editor.commit();

		if (registry.activity != null) {
			Toast.makeText(registry.activity, R.string.device_renamed, Toast.LENGTH_LONG).show();
		}
		fragment.reloadSockets();
	}
}
