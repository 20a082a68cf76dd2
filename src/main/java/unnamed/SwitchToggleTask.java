/*
 * Sends one socket's new on/off state to the device in the background and records the outcome on
 * the socket. Its timestamp works with StatsRefreshTask, which ignores reported states for sockets
 * toggled within 3 seconds before a poll.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

public final class SwitchToggleTask extends AsyncTask
{
	MPowerDevice device; 
	int socketIndex = 0;
	private boolean newState;

	public SwitchToggleTask (MPowerDevice device, int socketIndex, boolean newState)
	{
		this.device = device;
		this.socketIndex = socketIndex;
		this.newState = newState;
	}
	  
    @Override
    protected Object doInBackground (Object[] p)
    {
    	Log.v("HTTP", "Starting switch update");
    	
    	
    	if (device.ip != null) 
    	{
	    	Log.v("RELAY", "Setting relay on position "+socketIndex+" to value: "+newState);
	    	
	    	boolean success = device.setSocketState(socketIndex, newState);
	    	
	    	// The device is locked while the socket's state changes, since polls apply theirs on
	    	// the UI thread.
	    	synchronized (device) {
	    	if (!success)
	    	{
	    		// On failure the local toggled flag is reversed and the timestamp cleared so the
	    		// next poll may overwrite the socket; on success the timestamp shields the new
	    		// state from polls starting in the next 3 seconds.
	    		device.sockets[socketIndex].lastToggleTime = null;
	    		device.sockets[socketIndex].toggled = !device.sockets[socketIndex].toggled;
	    		Log.v("MFI", "Switch toggle failed.");
	    	}
	    	else
	    	{
	    		device.sockets[socketIndex].lastToggleTime = System.currentTimeMillis();
	    	}
	    	}
    	}
    	else
    	{
    		Log.v("MFI", "Switch toggle rejected. Device has unknow IP address.");
    	}
    	
    	Log.v("HTTP", "Switch updated");
    	
        return null;
    }
    
    
    @Override
    protected void onPreExecute()
    {
    }
    	
    
	@Override
	protected void onPostExecute (Object p)
    {
    }
    
}
