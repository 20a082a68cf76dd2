/*
 * Save button of the settings dialog. It turns the edited fields into new config text with
 * buildConfig and starts a SaveSettingsTask with that text, the mode type name and the typed
 * password.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvavia.mpower.R;

final class SaveSettingsListener implements DialogInterface.OnClickListener {
    final DeviceListFragment fragment;
    final MPowerDevice device;
    /**
     * The config response text from onComplete, which is passed first to buildConfig.
     */
    final String currentConfig;
    final EditText latitudeInput;
    final EditText longitudeInput;
    final Spinner timezoneSpinner;
    final EditText passwordInput;
    final Spinner ledSpinner;
    final Spinner modeSpinner;

    SaveSettingsListener(DeviceListFragment fragment, MPowerDevice device, String currentConfig, EditText latitudeInput, EditText longitudeInput, Spinner timezoneSpinner, EditText passwordInput,
                         Spinner ledSpinner, Spinner modeSpinner) {
        this.fragment = fragment;
        this.device = device;
        this.currentConfig = currentConfig;
        this.latitudeInput = latitudeInput;
        this.longitudeInput = longitudeInput;
        this.timezoneSpinner = timezoneSpinner;
        this.passwordInput = passwordInput;
        this.ledSpinner = ledSpinner;
        this.modeSpinner = modeSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The timezone spinner position indexes the same settings_timezone_values array that
        // applyLocation searches.
        String[] timezoneValues = this.fragment.getResources().getStringArray(R.array.settings_timezone_values);
        // The LED position converts back to a percentage. In-wall models use 100 - position * 20,
        // so position 3 gives 40. Other models give 100 for position 0 and 0 for any other
        // position, reversing onComplete.
        String config = MPowerDevice.buildConfig(this.currentConfig, this.latitudeInput.getText().toString(), this.longitudeInput.getText().toString(), timezoneValues[this.timezoneSpinner.getSelectedItemPosition()],
                this.passwordInput.getText().toString(),
                this.device.isInWallSwitchModel() ? 100 - this.ledSpinner.getSelectedItemPosition() * 20 : (this.ledSpinner.getSelectedItemPosition() == 0 ? 100 : 0));
        // Only the in-wall model passes a Boolean, true when the second mode is picked; other
        // models pass null.
        String typeName = MPowerDevice.getTypeName(this.device.isInWallSwitchModel() ? this.modeSpinner.getSelectedItemPosition() == 1 : null);
        (new SaveSettingsTask(this.fragment, this.device, config, typeName, this.passwordInput.getText().toString())).execute();
    }
}
