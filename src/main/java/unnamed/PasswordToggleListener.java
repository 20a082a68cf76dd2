/*
 * Shows or hides the login dialog's password characters as the show-password box is ticked or
 * cleared.
 */
package unnamed;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

final class PasswordToggleListener implements CompoundButton.OnCheckedChangeListener {
    final DeviceListFragment fragment;
    final EditText passwordInput;

    PasswordToggleListener(DeviceListFragment fragment, EditText passwordInput) {
        this.fragment = fragment;
        this.passwordInput = passwordInput;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            // A null transformation displays the characters, and PasswordTransformationMethod
            // masks them again; the text itself is never changed.
            this.passwordInput.setTransformationMethod(null);
        } else {
            this.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}
