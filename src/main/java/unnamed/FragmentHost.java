/*
 * Abstract contract for looking up fragments by tag and exposing a pager.
 */
package unnamed;

import android.support.v4.app.Fragment;

public abstract class FragmentHost
{
	public abstract Fragment getFragment(String tag);

	public abstract Pager getPager();

	public abstract boolean hasFragments();
}
