/*
 * Callers pass only the activity and the drawer layout; the two fixed string resources are what
 * accessibility services announce when the drawer opens and closes.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

import com.alvavia.mpower.R;

/**
 * The drawer toggle with the app's open and close descriptions.
 */
public class BaseDrawerToggle extends ActionBarDrawerToggle {

	public BaseDrawerToggle(final Activity activity, final DrawerLayout layout) {
		super(activity, layout, R.string.drawer_open, R.string.drawer_close);
	}
}
