/*
 * Handles taps on socket rows by acting on the connection state of the socket's owning device. For
 * connectionState -1 it builds a login dialog prefilled with the device's current credentials and
 * hands the fields to LoginRetryClickListener; for -2 it resets the device and restarts polling;
 * taps in any other state are ignored.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavia.mpower.MainActivity;
import com.alvavia.mpower.R;

final class SocketItemClickListener implements AdapterView.OnItemClickListener {

	final SocketListFragment fragment;

	SocketItemClickListener(SocketListFragment socketListFragment) {
		fragment = socketListFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Port socket = (Port) fragment.adapter.getItem(position);

		
		if (socket.owner.connectionState == -1)
		{
			final MPowerDevice device = socket.owner;
			
			// inflate the view, set the values
			LayoutInflater factory = fragment.getActivity().getLayoutInflater();
			// Inflated without a parent because the view is handed to the dialog builder below.
			final View dialog = factory.inflate(R.layout.custom_login_dialog, null);
			final EditText username = (EditText) dialog.findViewById(R.id.loginUsername);
			final EditText password = (EditText) dialog.findViewById(R.id.loginPassword);
			final CheckBox cbShowPassword = (CheckBox) dialog.findViewById(R.id.cb_ShowPassword);

			cbShowPassword.setOnCheckedChangeListener(new PasswordVisibilityListener(fragment, password));
			
			TextView lblErrorMessage = (TextView) dialog.findViewById(R.id.errorMessage);
			// The error text names the device by its first socket's display name, not by the
			// tapped socket.
			lblErrorMessage.setText(fragment.getString(R.string.invalid_login_for, device.sockets[0].getDisplayName()));
			
			// custom settings
			final CheckBox cbRememberLogin = (CheckBox) dialog.findViewById(R.id.rememberCustomLogin);
			
			// load previous credentials
			final PreferenceStore customLogins = new PreferenceStore((MainActivity)fragment.getActivity());
			// The remember box starts checked when the preference has never been saved.
			cbRememberLogin.setChecked(customLogins.getBoolean("rememberEncryption", new Boolean(true)));

			
			username.setText(device.username);
			password.setText(device.password);
			
			// Create dialog
			AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity)fragment.getActivity());
			builder.setInverseBackgroundForced(true);
			builder.setTitle("Login incorrect");
			builder.setView(dialog);
			builder.setCancelable(false);
			// A null listener still closes the dialog, leaving the device unchanged.
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("Login", new LoginRetryClickListener(fragment, device, username, password, customLogins, cbRememberLogin));
			
			// create
			builder.show();
		}
		else if (socket.owner.connectionState == -2)
		{
			// Resetting to 2 with zero retries restarts the retry count StatsRefreshTask uses
			// before it sets -2 again; the list is redrawn first so the row shows the new state.
			socket.owner.connectionState = 2;
			socket.owner.retryCount = 0;
			fragment.updateList(false);
			
			fragment.refreshAll();
		}
	}
}
