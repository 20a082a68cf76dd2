package unnamed;

import android.content.Context;

import java.util.ArrayList;

/**
 * entries is filled once, in the constructor, from getStages.
 */
public final class DeviceStore {
	
	PreferenceStore preferences;
	public ArrayList entries;

	public DeviceStore(Context aContext) 
	{
		preferences = new PreferenceStore(aContext);
		entries = preferences.getStages();
	}
	
}
