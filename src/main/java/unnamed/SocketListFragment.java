/*
 * Shows the sockets of one stage in a list and keeps their state current by polling devices in the
 * background. Four StatsRefreshTask slots run at once: refreshAll cancels them and calls
 * refreshDevice for each slot, and each finished task calls refreshDevice again for its slot, so
 * every slot loops until onPause cancels it or no device is free. refreshDevice picks the device
 * least recently polled and marks it pending. IpSearchRunner and failed polls feed
 * refreshIpAddresses, throttled to once per 10 seconds. Taps and menu items lead to rename,
 * scheduling, info and login flows.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavia.mpower.MainActivity;
import com.alvavia.mpower.R;
import com.alvavia.mpower.SchedulingScreen;

import java.util.ArrayList;

public final class SocketListFragment extends Fragment
{
	private IpRefreshTask ipRefreshTask;
	/**
	 * Set when onActivityResult has already reloaded the list, so the next onResume skips merging
	 * stored devices once.
	 */
	private boolean needsReload = true;
	
	public SocketListAdapter adapter;
	/**
	 * Indexed by slot 0 to 3; cancelStatsTasks and refreshAll both assume exactly four entries.
	 */
	StatsRefreshTask statsTasks[];


	private Runnable ipCheckRunnable = new IpSearchRunner(this);
	
	DeviceList registry;
	ListView listView;
	
    private long lastListUpdate = 0;
    private long lastIpRefresh = 0;
    private Integer stageId = null;
    private String stageName = "";
	
	Handler handler = new Handler();

	/**
	 * Sends the result of the socket's toggle() as the new state; on Honeycomb and later the
	 * thread-pool executor runs it in parallel instead of on the default serial executor.
	 */
	public static void toggleSocket(MPowerDevice d, int socketId)
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	new SwitchToggleTask(d, socketId, d.sockets[socketId].toggle()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else 
        	new SwitchToggleTask(d, socketId, d.sockets[socketId].toggle()).execute();
	}
	
	public static void setDimmerLevel(MPowerDevice d, int socketId, int level)
	{
		Port socket = d.sockets[socketId];
		// Stamping lastToggleTime makes polls that start within 3 seconds keep this dimmer value
		// instead of overwriting it with the device's report.
		socket.lastToggleTime = System.currentTimeMillis();
		socket.dimmerValue = level;
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	new DimmerLevelTask(socket.owner, socketId, level).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else 
        	new DimmerLevelTask(socket.owner, socketId, level).execute();
	}

	// JOBS
	private void cancelStatsTasks()
	{
		// Clears pending on each cancelled task's device because a cancelled AsyncTask does not
		// reach onPostExecute, which otherwise resets it; without this the device could never be
		// picked again.
		for (int i = 0; i < 4; i++)
		{
			if (statsTasks[i] != null && !statsTasks[i].isCancelled())
			{
				statsTasks[i].cancel(true);
				statsTasks[i].device.pending = false;
			}	
				
		}
	}
	
	/* LIFECIRCLE CALLBACKS */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* INITIALIZATION */
		final View view = inflater.inflate (R.layout.socket_list, container, false);

		final MainActivity activity = (MainActivity) getActivity();
		
		// Requires fragment arguments; getInt yields 0 when no stageId was given, so stageId is
		// never null after this.
		stageName = getArguments().getString("stageName");
		stageId = getArguments().getInt("stageId");
		
		if (stageName == null || stageName.length() == 0)
			activity.setTitle("Sockets");
		else
			activity.setTitle(stageName);

		
		statsTasks = new StatsRefreshTask[4];
		
		registry = activity.devices;
		listView = (ListView) view.findViewById(R.id.socketList);

		/* VALIDATE */
		if (registry == null)
			Log.v("MFI", "Empty devices");

		/* LOAD LIST */
		ArrayList<Port> sockets = registry.loadEntries(stageId);
		
		/* CREATE LIST */
		adapter = new SocketListAdapter(activity, this, sockets, listView);
		adapter.sortItems();

		listView.setEmptyView(view.findViewById(R.id.emptyList));
		
		listView.setOnItemClickListener(new SocketItemClickListener(this));
		listView.setAdapter(adapter);
		
		// Registers the list so long presses build the menu in onCreateContextMenu.
		registerForContextMenu(listView);

		/* DO NOT CONNECT */
		
		return view;
	}

	/**
	 * Picks a device for slot taskId and starts a StatsRefreshTask for it; when no connected,
	 * non-pending device exists it starts nothing, which ends that slot's loop until refreshAll
	 * runs again.
	 */
	public final void refreshDevice(int taskId)
	{
		int firstVisi = listView.getFirstVisiblePosition();
		int lastVisi = listView.getLastVisiblePosition();
		
		// -1 means the list is not laid out yet, so the whole list counts as visible; with an
		// empty adapter it stays -1 and the search below is skipped.
		if (lastVisi == -1)
			lastVisi = adapter.items.size()-1;

		MPowerDevice dev = null;
		
		// tenhle algoritmus prohledava viditelnou cast
		// pokud najde device, kterej dlouho nejel, vybere ho
		// jinak vybere to zarizeni, co nejdelsi dobu nejelo
		Long lastTime = null;
		
		search:
		{
			if (lastVisi == -1)
				break search;

			MPowerDevice oldest = null;

			// Visible rows are scanned first, so a never-polled visible device wins; lastTime
			// carries into the second pass, so among polled devices the oldest in the whole list
			// is chosen, ties going to the visible one. Example: visible devices at 5000 and 3000
			// and an off-screen one at 2000 give the off-screen one.
			for (int i = firstVisi; i <= lastVisi && i < adapter.items.size(); i++)
			{
				MPowerDevice candidate = ((Port) adapter.items.get(i)).owner;
				if (candidate.isConnected() && !candidate.pending)
				{
					// a device that was never refreshed is taken at once
					if (candidate.lastTime == null)
					{
						dev = candidate;
						break search;
					}
					if (lastTime == null || candidate.lastTime < lastTime)
					{
						oldest = candidate;
						lastTime = candidate.lastTime;
					}
				}
			}

			for (int i = 0; i < adapter.items.size(); i++)
			{
				// Skips the rows the first pass already scanned.
				if (i < firstVisi || i > lastVisi)
				{
					MPowerDevice candidate = ((Port) adapter.items.get(i)).owner;
					if (candidate.isConnected() && !candidate.pending)
					{
						if (candidate.lastTime == null)
						{
							dev = candidate;
							break search;
						}
						if (lastTime == null || candidate.lastTime < lastTime)
						{
							oldest = candidate;
							lastTime = candidate.lastTime;
						}
					}
				}
			}

			dev = oldest;
		}
		
		if (dev != null) {
			
			final long now = System.currentTimeMillis();
			Long sleepTime;
			
			// sleepTime tops up the time since this device's last poll to 10 seconds;
			// StatsRefreshTask sleeps it after fetching, holding the slot and the pending flag.
			// Example: last poll 4000 ms ago gives 6000 ms; over 10000 ms ago or never gives no
			// sleep.
			if (dev.lastTime == null) {
				sleepTime = null;
			} else if ( (now-dev.lastTime) > 10000L)
				sleepTime = null;
			else 
				sleepTime = 10000L - (now-dev.lastTime);
		
			// Set before the task starts, so this device now counts as the most recently polled
			// for the other slots.
			dev.lastTime = now;
			
			if (dev.connectionState == 1)
			{
				dev.connectionState = 2;
				Log.v("MFI", "DATASET CHANGE refreshDeviceStats");
				adapter.notifyDataSetChanged();
			}
			
			// Keeps other slots from picking this device until StatsRefreshTask or
			// cancelStatsTasks clears it.
			dev.pending = true;
		
			// Thread-pool execution lets the four slots poll concurrently instead of one after
			// another.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				statsTasks[taskId] = (StatsRefreshTask) new StatsRefreshTask(this, dev, sleepTime, taskId, (MainActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else { 
				statsTasks[taskId] = (StatsRefreshTask) new StatsRefreshTask(this, dev, sleepTime, taskId, (MainActivity) getActivity()).execute();
			}
			
		}
	}
	
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 5 reloads the list from the registry and sets needsReload so the next
		// onResume does not also merge stored devices.
		if (requestCode == 5)
		{
			adapter.replaceItems(registry.loadEntries(stageId));
			adapter.notifyDataSetChanged();
			needsReload = true;
		}
	}
	
	/* HELPERS */
	public final void refreshIpAddresses(MainActivity activity)	
    {
		// Calls at 0, 4000 and 11000 ms start tasks only at 0 and 11000, so the 10-second
		// IpSearchRunner loop and failed polls share one refresh per window.
		if (System.currentTimeMillis() - lastIpRefresh > 10000L)
		{
			Log.v("MFI", "Refreshing IP addresses (Some connection failed)");
			lastIpRefresh = System.currentTimeMillis();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	ipRefreshTask = new IpRefreshTask(activity, this);
	        	ipRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        } else { 
	        	ipRefreshTask = new IpRefreshTask(activity, this);
	        	ipRefreshTask.execute();
	        }
		}
    }

	/**
	 * Re-sorts only when socket names may have changed, then redraws the list.
	 */
	public final void updateList(boolean fetchSocketNames)	
	{
		if (fetchSocketNames)
			adapter.sortItems();
		
		final long now = System.currentTimeMillis();

		Log.v("MFI", "DATASET CHANGE updateList");
		adapter.notifyDataSetChanged();
		
		lastListUpdate = now;
	}
	
	
	@Override
	public final boolean onContextItemSelected(MenuItem aItem)
	{ 
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
	    int selectedItem = info.position;

	    int mid = aItem.getItemId();
	    
	    // Item ids equal their index in socket_list_menu, as added in onCreateContextMenu, so 0, 1
	    // and 2 are that array's first three entries.
	    Port socket = (Port) adapter.getItem(selectedItem);
	    
	    if (mid == 0)
	    {
	    	final MPowerDevice device = socket.owner;
	    	final int socketId = socket.portNumber;
	   		
	        final EditText nameInput = new EditText(getActivity());
	        nameInput.setText(device.sockets[socketId].getDisplayName());
	        nameInput.setSingleLine();
	        // RenameClickListener applies and stores the new name; cancel uses a listener that
	        // does nothing, so the dialog just closes.
	        new AlertDialog.Builder(getActivity()).setTitle("Rename socket").setMessage("Enter a new socket name").setInverseBackgroundForced(true).setView(nameInput).setPositiveButton("Rename", new RenameClickListener(SocketListFragment.this, device, socketId, nameInput)).setNegativeButton(R.string.cancel, new EmptyDialogClickListener(SocketListFragment.this)).show();
	    }
	    else if (mid == 1)
	    {
	    	MPowerDevice device = socket.owner;
	    	
	    	// Scheduling opens only for devices flagged compatible; the screen gets the connection
	    	// details and socket names through intent extras.
	    	if (device.compatible)
	    	{
		    	int socketId = socket.portNumber;
	
			    Intent scheduleActivity = new Intent(getActivity(), SchedulingScreen.class);
			    scheduleActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    
			    scheduleActivity.putExtra("ip", device.ip);
			    scheduleActivity.putExtra("port", device.port);
			    scheduleActivity.putExtra("username", device.username);
			    scheduleActivity.putExtra("password", device.password);
			    scheduleActivity.putExtra("isDimmerCapable", device.isInWallSwitchModel());
			    scheduleActivity.putExtra("isSinglePort", device.isSwitchModel());
			    scheduleActivity.putExtra("selectedSocket", socketId);
			    scheduleActivity.putExtra("closeOnExit", true);

			    scheduleActivity.putStringArrayListExtra("socketNames", device.getSocketNames());
			    
			    startActivity(scheduleActivity);
	    	}
	    	else
	    	{
	    		Utils.showToast(getActivity(), "Device has old firmware without scheduling support. Please upgrade firmware first.");
	    	}
	    }
	    else if (mid == 2)
	    {
	    	MPowerDevice device = socket.owner;
	    	Utils.showToast(getActivity(), "STICKER MAC:" + device.deviceId + "\nIP:" + device.ip + ":" + device.port + "\nUsername:" + device.username + "\nPassword:" + device.password + "\nPlatform:"+device.platform);
	    }
	    
	    return true;
	}
		
	@Override
	public final void onResume()
	{
		super.onResume();
		
		// With needsReload set, the merge is skipped and the flag cleared; otherwise the list is
		// rebuilt only when mergeStoredDevices returns true.
		if (needsReload || !registry.mergeStoredDevices())
		{
			needsReload = false;
		}
		else
		{
			reloadSockets();
			Log.v("MFI", "Socket list recreated after resume.");
		}
		
		// Polling restarts on every resume because onPause cancels all slots.
		refreshAll();
		
		// Starts the IpSearchRunner loop, which reposts itself every 10 seconds.
		handler.post(ipCheckRunnable);
	}
	
	
	@Override
	public final void onPause()
	{
		super.onPause();
		
		cancelStatsTasks();
			
		// cancel(false) lets a running IP refresh finish instead of interrupting it.
		if (ipRefreshTask != null && !ipRefreshTask.isCancelled())
			ipRefreshTask.cancel(false);
	}


	public final void reloadSockets()
	{
		adapter.replaceItems(registry.loadEntries(stageId));
		updateList(false);
	}

	/**
	 * Cancelling first keeps each slot at one task; calling it while tasks run starts a fresh
	 * round of four picks.
	 */
	public final void refreshAll() 
	{
		cancelStatsTasks();
		for (int i = 0; i < 4; i++)
			refreshDevice(i);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		if (v.getId() == R.id.socketList)
		{
			menu.setHeaderTitle(R.string.actions);
			String[] menuItems = getResources().getStringArray(R.array.socket_list_menu);
			for (int i = 0; i<menuItems.length; i++) {
				// Each item's id is its array index, which onContextItemSelected relies on.
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}
}
