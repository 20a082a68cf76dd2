/*
 * Copies a row's checkbox state into its Port's enabled flag and asks the adapter to rebind, so
 * the VISIBLE/HIDDEN label follows the checkbox.
 */
package unnamed;

import android.widget.CompoundButton;

final class SocketCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final SocketSortAdapter adapter;
	final int position;
	final Port socket;

	SocketCheckedListener(final SocketSortAdapter adapter, final int position, final Port socket) {
		this.adapter = adapter;
		this.position = position;
		this.socket = socket;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Skips the update when the list has shrunk below the position this listener was bound to.
		if (adapter.socketList.size() > position) {
			socket.enabled = isChecked;
			adapter.notifyDataSetChanged();
		}
	}
}
