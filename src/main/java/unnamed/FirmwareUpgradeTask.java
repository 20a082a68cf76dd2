/*
 * Runs a firmware upgrade for one device in the background behind a non-cancelable horizontal
 * progress dialog. onPreExecute shows the dialog, doInBackground uploads the firmware and then
 * waits out a fixed restart period, and onPostExecute dismisses the dialog and turns the outcome
 * into a toast, a login prompt or a stored device update. The phase and success fields carry state
 * from the background thread to the UI callbacks.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.jcraft.jsch.JSchException;

public final class FirmwareUpgradeTask extends AsyncTask
{
	MPowerDevice device;
	DeviceListFragment controller;
	ProgressDialog progressDialog;
	String firmwareFile;
	String remoteFile;
	Activity activity;
	
	private String statusMessage = null;
	String firmwareVersion;
	boolean success = false;
	/**
	 * 1 during the upload, 2 during the restart wait; onProgressUpdate reads it to change the
	 * dialog text.
	 */
	int phase = 1;
	
	
	public FirmwareUpgradeTask(DeviceListFragment controller, MPowerDevice device, String firmwareFile, String firmwareVersion, String remoteFile, Activity activity)
	{
		this.device = device;
		this.controller = controller;
		this.firmwareFile = firmwareFile;
		this.remoteFile = remoteFile;
		this.activity = activity;
		this.firmwareVersion = firmwareVersion;
	}
	
    /**
     * Returns the caught exception, or null when uploadFirmware returned normally, in which case
     * success holds its result.
     */
    private Exception upgradeFirmware()
    {
    	
    	Exception commandException = null;

    	Log.v("MFI", "Starting firmware upgrade.");
    	
    	try {
			success = device.uploadFirmware(firmwareFile, remoteFile, firmwareVersion, this);
			
			if (success)
			{
				phase = 2;
				Log.v("MFI", "Firmware upgraded, waiting for device restart.");
		    	int i = 0;
		    	
		    	// wait for the device to restart
		    	while (i <= 145)
		    	{
		    		try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		
		    		// Percent of the wait elapsed: i = 0 gives 0, i = 72 gives round(49.66) = 50,
		    		// and i = 145 gives 100.
		    		publishProgress(new Integer[]{Math.round(((float)i/(float)145)*100)});
		    		
		    		i++;
		    	}
		    	
		    	Log.v("MFI", "Firmware upgraded");
		    	
			}
			else
			{
				Log.v("MFI", "Firmware upgrade failed. Can't get current firmware version.");
			}
		} catch (AuthException e) {
			commandException = e;
			e.printStackTrace();
			success = false;
	    	Log.v("MFI", "Firmware upgrade failed. Login exception.");
	    	
		} catch (CommandException e) {
			commandException = e;
			e.printStackTrace();
			success = false;
	    	Log.v("MFI", "Firmware upgrade failed. Connection failed exception.");
	    	
		} catch (JSchException e) {
			commandException = e;
			e.printStackTrace();
			success = false;
	    	Log.v("MFI", "Firmware upgrade failed. SSH exception or Connection failed exception.");
	    	
	    	
		} catch (FirmwareMismatchException e) {
			commandException = e;
			success = true;
	    	Log.v("MFI", "Firmware upgrade failed. Latest firmware detected.");
	    	
		}
		
		
    	return commandException;
    }    
    
    /**
     * Wraps the protected publishProgress so code holding this task can push a percentage into the
     * dialog.
     */
    public final void reportProgress(int progress)
    {
    	publishProgress(new Integer[]{progress});
    }
    
    @Override
    protected Object doInBackground (Object[] p)
    {
    	return upgradeFirmware();
    }
    
    @Override
    public final void onProgressUpdate(Object[] p)
	{
		Integer[] data = (Integer[]) p;
		
		// The wait's first update carries 0, which switches the message once phase 2 starts.
		if (phase == 2 && data[0] == 0)
			progressDialog.setMessage("Restarting device");
		
		progressDialog.setProgress(data[0]);
	}
    
	@Override
	protected void onPostExecute (Object commandException)
    {
		// A cancelled task shows nothing; otherwise the dialog closes first, and no result is
		// shown once the activity is finishing.
		if (!isCancelled())
    	{
	    	progressDialog.dismiss();

	    	if (!activity.isFinishing())
	    	{
		    	if (commandException == null)
		    	{
		    		// success
		    		if (success)
		    		{
		    			Utils.showToast(controller.getActivity(), "Firmware upgraded.");
		    			// Records the new version, clears the upgrade flag and stores the device
		    			// again so the list redraws with it.
		    			device.setFirmware(firmwareVersion);
		    			new PreferenceStore(controller.getActivity());
		    			device.upgradeAvailable = false;
		    			controller.deviceStore.addOrUpdateDevice(device);
		    			controller.deviceAdapter.notifyDataSetChanged();
		    		}
		    		else
		    		{
		    			Utils.showToast(controller.getActivity(), "Firmware upgrade failed. Can't get current device version.");
		    		}
		    	}
		    	else 
		    	{
		    		if (commandException instanceof FirmwareMismatchException)
		    		{
		    			Utils.showToast(controller.getActivity(), "Device has already latest firmware. Upgrade cancelled.");
		    		}
		    		else if (commandException instanceof AuthException)
		    		{
		    			controller.showLoginDialog(device, 2);
		    		}
		    		else if (commandException instanceof CommandException || commandException instanceof JSchException)
		    		{
		    			Utils.showToast(controller.getActivity(), "Firmware upgrade failed. Network error.");
		    		}
		    		else
		    		{
		    			Utils.showToast(controller.getActivity(), "Firmware upgrade failed. Unknown error.");
		    		}
		    	}
				
	    	}
    	}
    	
	   	
    }
    
    @Override
    protected void onPreExecute()
    {
    	progressDialog = new ProgressDialog(activity);
    	progressDialog.setCancelable(false);
    	progressDialog.setMessage("Uploading firmware");
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	// A null format hides the numeric counter; max 100 matches the 0 to 100 values that both
    	// phases publish.
    	progressDialog.setProgressNumberFormat(null);
    	progressDialog.setProgress(0);
    	progressDialog.setMax(100);
    	progressDialog.show();

    }
    
}
