/*
 * Handles taps on a row's toggle button. The tapped view is mapped to its list position, and the
 * Port at that position is read from the adapter's items. A toggle for its port number is then
 * requested, unless the owning device is in connection state -1. Taps that resolve to no row are
 * ignored.
 */
package unnamed;

import android.view.View;
import android.widget.ListView;

final class SocketRowClickListener implements View.OnClickListener {

	final SocketListFragment controller;
	final SocketListAdapter adapter;
	final ListView listView;
	
	SocketRowClickListener(SocketListAdapter adapter, ListView listView, SocketListFragment controller) {
		this.adapter = adapter;
		this.listView = listView;
		this.controller = controller;
	}

	@Override
	public final void onClick(View switchWidget) {
		int row = this.listView.getPositionForView(switchWidget);
		if(row != ListView.INVALID_POSITION) {
			Port port = (Port)this.adapter.items.get(row);
			MPowerDevice device = port.owner;
			if(device.connectionState != -1) {
				SocketListFragment.toggleSocket(device, port.portNumber);
			}
		}
	}

}
