/*
 * Keeps a DynamicListView's drag in step with scrolling. onScroll compares the first visible row
 * and the end of the visible range with the values from the previous call. If either changed while
 * a row is being dragged, it recomputes that row's neighbours and lets the list swap it with one.
 * onScrollStateChanged passes the state on. Once scrolling goes idle with rows on screen, it
 * either continues the auto-scroll or completes a pending drop.
 */
package unnamed;

import android.widget.AbsListView;
import android.widget.AdapterView;

import com.alvavia.mpower.DynamicListView;

public final class ScrollStateListener implements AbsListView.OnScrollListener {

	final DynamicListView listView;
	private int firstVisibleItem;
	private int visibleItemCount;
	private int scrollState;
	/**
	 * INVALID_POSITION means onScroll hasn't run yet. The first call copies the current values in,
	 * so neither check fires on it.
	 */
	private int previousFirstItem = AdapterView.INVALID_POSITION;
	private int previousVisibleCount = AdapterView.INVALID_POSITION;

	public ScrollStateListener(final DynamicListView listView) {
		this.listView = listView;
	}

	@Override
	public final void onScroll(
			final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {

		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		previousFirstItem = (previousFirstItem == AdapterView.INVALID_POSITION)
				? firstVisibleItem:previousFirstItem;
		previousVisibleCount = (previousVisibleCount == AdapterView.INVALID_POSITION)
				? visibleItemCount:previousVisibleCount;

		// Repositioning of a moving item is done in the Scroll
		// handling so we need to keep track.
		if ((this.firstVisibleItem != previousFirstItem) &&
				DynamicListView.isDragging(listView) &&
				(DynamicListView.getMobileItemId(listView) != -1L)) {
			DynamicListView.refreshNeighborIds(listView, DynamicListView.getMobileItemId(listView));
			DynamicListView.swapWithNeighbor(listView);
		}

		// This tests the bottom edge. If rows 10 to 17 are visible (10+8=18) and then 10 to 18
		// (10+9=19), a row entered at the bottom while the top row stayed the same.
		if (((this.firstVisibleItem + this.visibleItemCount) != (previousFirstItem + previousVisibleCount)) &&
				DynamicListView.isDragging(listView) &&
				(DynamicListView.getMobileItemId(listView) != -1L)) {
			DynamicListView.refreshNeighborIds(listView, DynamicListView.getMobileItemId(listView));
			DynamicListView.swapWithNeighbor(listView);
		}

		// Stored after both checks, so the next call compares against this one.
		previousFirstItem = this.firstVisibleItem;
		previousVisibleCount = this.visibleItemCount;
	}


	// Updates the scroll state and finishes pending drag actions once scrolling is idle.
	@Override
	public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
		this.scrollState = scrollState;
		DynamicListView.setActiveAnimations(listView, scrollState);
		// visibleItemCount is the value from the last onScroll; 0 means no rows have been laid out
		// yet.
		if ((visibleItemCount > 0) && (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
			if (DynamicListView.isDragging(listView) && DynamicListView.isAutoScrolling(listView)) {
				DynamicListView.performAutoScroll(listView);
			} else if (DynamicListView.isDropPending(listView)) {
				DynamicListView.release(listView);
			}
		}
	}
}
