/*
 * Login button of the credentials dialog. It applies the typed username and password to the
 * device, saves them, then resumes the action that failed, chosen by nextAction.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

final class LoginRetryListener implements DialogInterface.OnClickListener {
    final DeviceListFragment fragment;
    final MPowerDevice device;
    final EditText usernameInput;
    final EditText passwordInput;
    final PreferenceStore preferences;
    final CheckBox rememberBox;
    final int nextAction;

    LoginRetryListener(DeviceListFragment fragment, MPowerDevice device, EditText usernameInput, EditText passwordInput, PreferenceStore preferences, CheckBox rememberBox, int nextAction) {
        this.fragment = fragment;
        this.device = device;
        this.usernameInput = usernameInput;
        this.passwordInput = passwordInput;
        this.preferences = preferences;
        this.rememberBox = rememberBox;
        this.nextAction = nextAction;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The credentials are changed on the shared device object first, so the save, the device
        // store and the resumed action below all use the new values.
        this.device.updateCredentials(this.usernameInput.getText().toString(), this.passwordInput.getText().toString());
        // The remember box state goes along with the credentials, and the second argument is
        // passed as null.
        this.preferences.saveCustomLogin(this.rememberBox.isChecked(), (Boolean) null, this.device.username, this.device.password);
        // Writes the updated device back into the fragment's deviceStore before the retry.
        this.fragment.deviceStore.addOrUpdateDevice(this.device);
        // 1 reloads settings, 2 checks firmware and 3 opens scheduling; any other number stops
        // after saving.
        switch (this.nextAction) {
            case 1 :
                this.fragment.loadSettings(this.device);
                break;
            case 2:
                this.fragment.checkFirmware(this.device);
                break;
            case 3 :
                this.fragment.openScheduling(this.device);
                break;
            default:
                break;
        }
    }
}
