package unnamed;

import android.content.Context;

import java.util.ArrayList;

/**
 * devices is filled once, in the constructor, from getStages.
 */
public final class DeviceStore {
	
	PreferenceStore preferences;
	public ArrayList devices;

	public DeviceStore(Context aContext) 
	{
		preferences = new PreferenceStore(aContext);
		devices = preferences.getStages();
	}
	
}
