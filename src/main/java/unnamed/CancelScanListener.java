/*
 * When the user cancels the settings progress dialog, this cancels the fragment's settings-loading
 * task and allows its running thread to be interrupted.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelScanListener implements DialogInterface.OnCancelListener {
    final DeviceListFragment fragment;

    CancelScanListener(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.fragment.loadSettingsTask.cancel(true);
    }
}
