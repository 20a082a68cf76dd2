package unnamed;

import android.view.View;

final class SchedulingClickListener
    implements android.view.View.OnClickListener
{

    final DeviceListAdapter adapter;
    final MPowerDevice device;

    SchedulingClickListener(DeviceListAdapter dl, MPowerDevice dev)
    {
        adapter = dl;
        device = dev;
    }

    @Override
    public final void onClick(View view)
    {
        adapter.handler.openScheduling(device);
    }
}
