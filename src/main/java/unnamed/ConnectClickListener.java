/*
 * Handles connect in the manual connection dialog. It reads host, port and credentials, and saves
 * or removes them in SharedPreferences according to the remember checkbox. It then shows the
 * connecting state and starts a DiscoveryTask for a new MPowerDevice built from the fields.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

public final class ConnectClickListener implements DialogInterface.OnClickListener {

    final CheckBox rememberBox;
    final PreferenceStore prefs;
    final EditText hostnameField;
    final EditText portField;
    final EditText usernameField;
    final EditText passwordField;
    final DiscoveryScreen screen;

    public ConnectClickListener(final DiscoveryScreen screen, final PreferenceStore prefs, final CheckBox rememberBox,
                                final EditText hostnameField, final EditText portField, final EditText usernameField,
                                final EditText passwordField) {
        this.screen = screen;
        this.prefs = prefs;
        this.rememberBox = rememberBox;
        this.hostnameField = hostnameField;
        this.portField = portField;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final PreferenceStore prefs = this.prefs;
        final boolean remember = this.rememberBox.isChecked();
        final String host = hostnameField.getText().toString();
        final String port = portField.getText().toString();
        // An empty or unreadable port is the SSH port 22 that the dialog offers
        int portNumber = 22;
        try {
            // Text that isn't a valid int, such as "abc" or "99999999999", keeps 22. Any parsable
            // int, such as 0 or 70000, is used unchanged.
            portNumber = Integer.valueOf(port);
        } catch (final NumberFormatException e) {
            // port 22 stays
        }
        final String user = usernameField.getText().toString();
        final String pass = passwordField.getText().toString();
        final SharedPreferences.Editor editor = prefs.prefs.edit();

        if (remember) {
            editor.putString("customHostname", host);
            editor.putString("customUsername", user);
            editor.putString("customPassword", pass);
            editor.putInt("customPort", portNumber);
        } else {
            editor.remove("customHostname");
            editor.remove("customUsername");
            editor.remove("customPassword");
            editor.remove("customPort");
        }

        // The same rememberEncryption key is written by the adoption dialog, so the most recent
        // dialog decides its value.
        editor.putBoolean("rememberEncryption", remember);
        editor.commit();
        this.screen.connectToDevice(R.string.connecting, false);
        // The device is built from the field texts read again and the parsed port. The other
        // constructor arguments are fixed values.
        DiscoveryScreen.setConnectTask(this.screen, new DiscoveryTask(this.screen, new MPowerDevice(this.screen, this.hostnameField.getText().toString(), portNumber, this.usernameField.getText().toString(), this.passwordField.getText().toString(), false, null, true, null)));
        DiscoveryScreen.getConnectTask(this.screen).execute();
    }
}
