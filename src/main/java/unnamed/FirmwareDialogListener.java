/*
 * Handles the Yes and No buttons of the firmware prompt shown by checkFirmware.
 */
package unnamed;

import android.content.DialogInterface;

final class FirmwareDialogListener implements DialogInterface.OnClickListener {
    final DeviceListFragment fragment;
    final MPowerDevice device;
    final Boolean hasFirmware;
    final PreferenceStore preferences;

    FirmwareDialogListener(DeviceListFragment fragment, MPowerDevice device, Boolean hasFirmware, PreferenceStore preferences) {
        this.fragment = fragment;
        this.device = device;
        this.hasFirmware = hasFirmware;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Yes runs FirmwareCheckTask, passing true when firmware.bin was missing, as the
                // negation of hasFirmware.
                new FirmwareCheckTask(this.fragment, this.device, this.fragment.getActivity(), !this.hasFirmware).execute();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // No skips the check and upgrades with the cached version; startFirmwareUpdate
                // only shows a toast if firmware.bin is absent.
                this.fragment.startFirmwareUpdate(this.device, this.preferences.getString("latestFirmwareVersion", (String) null));
        }
    }
}
