/*
 * Refreshes the main activity's options menu each time the navigation drawer finishes opening or
 * closing. The base toggle's handling runs first, and the API level decides between the platform
 * call and the support-library call.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.alvavia.mpower.MainActivity;

public final class MainDrawerToggle extends BaseDrawerToggle {
	
	final MainActivity activity;

	/**
	 * hostActivity goes to the base toggle; activity is kept only for menu invalidation.
	 */
	public MainDrawerToggle(final MainActivity activity, final Activity hostActivity, final DrawerLayout layout) {
		super(hostActivity, layout);		
		this.activity = activity;
	}

	@Override
	public final void onDrawerClosed(final View view) {
		super.onDrawerClosed(view);
		// invalidateOptionsMenu exists from API level 11. Older versions go through the activity's
		// supportInvalidateOptionsMenu.
		if (Build.VERSION.SDK_INT >= 11) {
			activity.invalidateOptionsMenu();
		} else {
			activity.supportInvalidateOptionsMenu();
		}
	}

	@Override
	public final void onDrawerOpened(final View drawerView) {
		super.onDrawerOpened(drawerView);
		// Same API-level split as in onDrawerClosed.
		if (Build.VERSION.SDK_INT >= 11) {
			activity.invalidateOptionsMenu();
		} else {
			activity.supportInvalidateOptionsMenu();
		}
	}

}
