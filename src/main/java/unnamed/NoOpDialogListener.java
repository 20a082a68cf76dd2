/*
 * Dialog button listener that does nothing on click, so pressing the button only lets the dialog
 * close as AlertDialog does by default.
 */
package unnamed;

import android.content.DialogInterface;

import com.alvavia.mpower.MainActivity;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	public NoOpDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
