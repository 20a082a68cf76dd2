/*
 * Turns a user's drag on a row's dimmer bar into a dimmer request. The bar's view is mapped back
 * to its list row, and that row's Port and owning device are read from the adapter's items. The
 * level is forwarded unless the device is in connection state -1.
 */
package unnamed;

import android.widget.ListView;
import android.widget.SeekBar;

final class DimmerSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final SocketListFragment controller;
	final SocketListAdapter adapter;
	final ListView listView;
	
	DimmerSeekBarListener(SocketListAdapter adapter, ListView listView, SocketListFragment controller) {
		this.adapter = adapter;
		this.listView = listView;
		this.controller = controller;
	}

    @Override
    public final void onProgressChanged(SeekBar seekWidget, int progress, boolean fromUser) {
		// Ignoring changes not made by the user keeps the setProgress calls made while binding
		// rows from sending requests back to the device.
		if(fromUser) {
			int row = this.listView.getPositionForView(seekWidget);
			if(row != ListView.INVALID_POSITION) {
				Port port = (Port)this.adapter.items.get(row);
				MPowerDevice device = port.owner;
				if(device.connectionState != -1) {
					// Progress is scaled by ten, so bar position 5 becomes level 50; getView
					// divides the stored level by ten to place the bar.
					SocketListFragment.setDimmerLevel(device, port.portNumber, progress * 10);
				}
			}
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {}
	@Override
	public final void onStopTrackingTouch(SeekBar seekbar) {}
}
