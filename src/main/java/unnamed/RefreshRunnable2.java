/*
 * Runnable that forwards each run to refresh on the RefreshHost given at construction.
 */
package unnamed;

final class RefreshRunnable2 implements Runnable
{
	final RefreshHost owner;

	public final void run()
	{
		owner.refresh();
	}

	RefreshRunnable2(RefreshHost host)
	{
		owner = host;
	}
}
