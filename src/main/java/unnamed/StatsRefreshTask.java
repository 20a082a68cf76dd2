/*
 * Polls one device's socket states for one slot of the socket list and applies them on the UI
 * thread. fetchStats reads the states, loads socket names when still needed, then sleeps the delay
 * refreshDevice computed; onPostExecute updates connectionState, retryCount and the sockets,
 * clears pending, and starts the slot's next poll through refreshDevice.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import com.alvavia.mpower.MainActivity;

public final class StatsRefreshTask extends AsyncTask
{
	public MPowerDevice device;
	private long startTime;
	private ScheduleState stats[];
	private boolean statsUpdated = false;
	private int slot;
	Long delay;
	private SocketListFragment fragment;
	MainActivity activity;

	public StatsRefreshTask(SocketListFragment fragment, MPowerDevice device, Long delay, int slot, MainActivity activity)
	{
		this.fragment = fragment;
		this.device = device;
		this.delay = delay;
		this.slot = slot;
		this.activity = activity;
	}
	
	/* TASK */
	private Exception fetchStats()
	{
		this.startTime = System.currentTimeMillis();
	
		Exception commandException = null;	
		
		try { 
			if (device.ip != null)
			{
				Log.v("MFI", "T"+slot+": refreshing stats "+device.ip);
				stats = device.fetchSocketStates();
				
				// Names load only after a successful read, while the device has no deviceName,
				// names are not yet loaded and there have been at most 3 name failures.
				if (stats != null && !(device.deviceName != null || device.socketNamesLoaded || device.socketNameFailures > 3))
				{
					statsUpdated = device.loadSocketNames();
				}
			}
			
			// Sleeps even when the IP is unknown; cancel(true) interrupts this sleep and the
			// InterruptedException is ignored.
			if (delay != null)
				Thread.sleep(delay);
			
		} catch (InterruptedException e) {

		} catch (CommandException e) {
			
			// Only a CommandException is returned, which makes onPostExecute request an IP
			// refresh; other exceptions are printed and leave stats as far as they were read.
			commandException = e;

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return commandException;
	}
	

    @Override
    protected Object doInBackground (Object[] p)
    {
    	return fetchStats();
    }
    
    @Override
    protected void onCancelled()
    {
    }
    
    
	@Override
	protected void onPostExecute (Object commandException)
    {	
		if (device.ip != null) 
		{
			device.socketStates = stats;
			
			if (stats != null)
			{
				device.connectionState = 3;
				device.retryCount = 0;
				if (device.adoptionStarted)
					device.adoptionStarted = false;
				
				
				// Toggle tasks change these sockets on their own threads while holding the device.
				synchronized (device) {
				for (int i = 0; i < stats.length; i++)
				{
					// A socket toggled within 3 seconds before this poll started keeps its local
					// state: toggle at 10000, poll started at 12000, and 12000 > 13000 is false,
					// so the report is ignored. Only indices present in both arrays are touched.
					if (device.sockets.length > i && (device.sockets[i].lastToggleTime == null || startTime > device.sockets[i].lastToggleTime + 3000))
					{
						device.sockets[i].toggled = stats[i].enabled;
					}
					
					if (device.sockets.length > i && (device.sockets[i].lastToggleTime == null || startTime > device.sockets[i].lastToggleTime + 3000))
					{
						device.sockets[i].selected = stats[i].selected;
						device.sockets[i].dimmerValue = stats[i].dimmerValue;
					}
					
				}
				}
			}
			else
			{
				if (device.connectionState == 3)
				{
					// From state 3 the device drops to 1 on the sixth consecutive failure, since
					// retryCount is 0 after a success and reaches 5 only after five failures.
					if (device.retryCount == 5)
					{
						device.connectionState = 1;
					}
					device.retryCount++;
					
				}
				else if (device.connectionState == 2 && !device.adoptionStarted)
				{
					device.connectionState = 1;
					
					// The retry limit before -2 is 10 for one fixed address and 8 for the rest.
					if (device.ip != null && device.ip.equals("192.168.1.20"))	
					{
						if (device.retryCount == 10)
							device.connectionState = -2;
					}
					else 
					{
						if (device.retryCount == 8)
							device.connectionState = -2;
					}
					
					device.retryCount++;
				}
			}
		}	
		
		
		// Cleared before the next refreshDevice call so this device can be picked again, even by
		// this same slot.
		device.pending = false;
		
		if (!isCancelled())
		{
			if (commandException instanceof CommandException)
			{
				fragment.refreshIpAddresses(activity);
			}
			
			fragment.updateList(statsUpdated);
			fragment.refreshDevice(slot);
		}
    }
    
	
}
