/*
 * Handles taps on drawer rows by passing the tapped position to MainActivity.selectDrawerItem. The
 * public constructor ignores its byte argument. Each tap first constructs a DeviceList with the
 * activity and keeps no reference to it.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.alvavia.mpower.MainActivity;

public final class DeviceClickListener2 implements AdapterView.OnItemClickListener {
	final MainActivity activity;

	private DeviceClickListener2(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	public DeviceClickListener2(MainActivity mainActivity, byte unused) {
		this(mainActivity);
	}

	@Override
	public final void onItemClick(AdapterView parent, View view,
			int position, long id) {
		new DeviceList(this.activity);
		MainActivity.selectDrawerItem(this.activity, position);
	}
	
}
