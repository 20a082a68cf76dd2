/*
 * Polls on the fragment's handler: each run checks whether any registered device lacks an IP
 * address, asks the fragment to refresh addresses if so, and reposts itself 10 seconds later, so
 * the check repeats for as long as the handler runs it.
 */
package unnamed;

import android.util.Log;

import com.alvavia.mpower.MainActivity;

final class IpSearchRunner implements Runnable {

	final SocketListFragment fragment;
	
	IpSearchRunner(SocketListFragment fragment)
	{
		this.fragment = fragment;
	}

	
	@Override
	public void run() 
	{
       	boolean isUnknownMissing = false;
    	
    	for (Object dev : fragment.registry.devices)
    	{
    		if (((MPowerDevice) dev).ip == null)
    		{
                isUnknownMissing = true;
                break;
    		}
    	}
    	
    	
    	if (isUnknownMissing)
    	{
    		Log.v("MFI", "Searching for IP (some device doesn't have valid IP address");
            fragment.refreshIpAddresses((MainActivity)fragment.getActivity());
    	}
    	
    	fragment.handler.postDelayed(this, 10000L);
	}
}
