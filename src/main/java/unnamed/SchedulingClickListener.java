/*
 * Click handler for a device row's scheduling button; it passes its captured device to the
 * adapter's fragment through openScheduling.
 */
package unnamed;

import android.view.View;

final class SchedulingClickListener
    implements android.view.View.OnClickListener
{

    final DeviceListAdapter adapter;
    final MPowerDevice device;

    SchedulingClickListener(DeviceListAdapter adapter, MPowerDevice device)
    {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public final void onClick(View view)
    {
        adapter.fragment.openScheduling(device);
    }
}
