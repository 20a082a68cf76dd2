/*
 * Shows a preference screen inflated from the preferences XML resource when the fragment is
 * created.
 */
package unnamed;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.alvavia.mpower.R;

public final class SettingsFragment extends PreferenceFragment {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
	}
}
