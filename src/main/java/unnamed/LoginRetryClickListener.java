/*
 * Handles the Login button of the retry dialog: applies the typed credentials to the device,
 * passes them with the remember box state to saveCustomLogin, stores the device, rebuilds the list
 * and restarts polling.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

final class LoginRetryClickListener implements DialogInterface.OnClickListener 	
{
	
	final SocketListFragment fragment;
	final MPowerDevice device;
	final EditText usernameField;
	final EditText passwordField;
	final PreferenceStore preferences;
	final CheckBox rememberCheckBox;

	LoginRetryClickListener(SocketListFragment socketListFragment, MPowerDevice device, EditText usernameField, EditText passwordField, PreferenceStore preferences, CheckBox rememberCheckBox) {
		fragment = socketListFragment;
		this.device = device;
		this.usernameField = usernameField; 
		this.passwordField = passwordField; 
		this.preferences = preferences;
		this.rememberCheckBox = rememberCheckBox;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
    	device.updateCredentials(usernameField.getText().toString(), passwordField.getText().toString()); 

    	// remember custom credentials
		preferences.saveCustomLogin(rememberCheckBox.isChecked(), null, device.username, device.password);
		
		// store changes
		fragment.registry.addOrUpdateDevice(device); 
		// The registry is updated before the list is rebuilt from it, and refreshAll comes last so
		// the new polls use the new credentials.
		fragment.reloadSockets();
		
		// re-initiate communication
		fragment.refreshAll();
	}

}
