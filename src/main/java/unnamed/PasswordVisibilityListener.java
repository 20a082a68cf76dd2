/*
 * Switches the login dialog's password field between plain text, by removing its transformation
 * method when the box is checked, and masked input, by restoring the password transformation when
 * unchecked.
 */
package unnamed;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {

	final SocketListFragment fragment;
	final EditText passwordField;

	PasswordVisibilityListener(SocketListFragment socketListFragment, EditText passwordField) {
		fragment = socketListFragment;
		this.passwordField = passwordField;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			passwordField.setTransformationMethod(null);
		} else {
			passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
		}
	}
}
