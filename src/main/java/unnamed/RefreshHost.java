/*
 * Has one abstract method, so a lambda or method reference can implement it.
 */
package unnamed;

/**
 * Whatever RefreshRunnable2 refreshes.
 */
interface RefreshHost {
	void refresh();
}
