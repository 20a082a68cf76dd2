/*
 * Dialog click handler that does nothing; the rename dialog uses it for its cancel button, so a
 * click just closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class EmptyDialogClickListener implements DialogInterface.OnClickListener {

	final SocketListFragment fragment;

	EmptyDialogClickListener(SocketListFragment socketListFragment) {
		fragment = socketListFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Do nothing
	}
}
