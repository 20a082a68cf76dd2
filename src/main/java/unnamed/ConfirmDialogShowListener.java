/*
 * Waits until the adoption dialog is shown, then puts ConfirmClickListener on its positive button.
 * It holds the screen, dialog, views, spinner, option labels, device and scanned networks that the
 * click handler reads.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.alvavia.mpower.DiscoveryScreen;

import java.util.ArrayList;

public final class ConfirmDialogShowListener implements DialogInterface.OnShowListener {

    final MPowerDevice device;
    final Spinner spinner;
    final String[] options;
    final AlertDialog dialog;
    /**
     * Scanned WifiNetwork entries, indexed relative to the spinner options as described in
     * ConfirmClickListener.
     */
    final ArrayList networks;
    final View view;
    final DiscoveryScreen screen;

    ConfirmDialogShowListener(final DiscoveryScreen screen, final AlertDialog dialog, final Spinner spinner, final MPowerDevice device, final String[] options, final ArrayList networks, final View view) {
        this.screen = screen;
        this.dialog = dialog;
        this.spinner = spinner;
        this.device = device;
        this.options = options;
        this.networks = networks;
        this.view = view;
    }

    @Override
    public final void onShow(final DialogInterface dialog) {
        // Setting the button's own listener after show means a click no longer auto-dismisses the
        // dialog, so the dialog can stay open when validation fails.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ConfirmClickListener(this));
    }
}
