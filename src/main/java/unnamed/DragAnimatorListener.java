/*
 * Cleans up after the drop animation of a dragged row in a DynamicListView. The list is disabled
 * while the animation runs. At the end the neighbour ids are cleared, the moving id is reset, the
 * hidden row is shown again, the hover drawable is removed, and the list is re-enabled and
 * redrawn.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.alvavia.mpower.DynamicListView;

public final class DragAnimatorListener extends AnimatorListenerAdapter {

	final DynamicListView listView;
	final View hiddenView;

	public DragAnimatorListener(final DynamicListView listView, final View hiddenView) {
		super();
		this.listView = listView;
		this.hiddenView = hiddenView;
	}

	@Override
	public final void onAnimationEnd(final Animator animation) {
		DynamicListView.clearAboveItemId(listView);
		// -1 means no item is moving, the value ScrollStateListener tests before it swaps rows.
		DynamicListView.setMobileItemId(listView, -1L);
		DynamicListView.clearBelowItemId(listView);
		hiddenView.setVisibility(View.VISIBLE);
		DynamicListView.setHoverDrawable(listView, (BitmapDrawable) null);
		listView.setEnabled(true);
		listView.invalidate();
	}

	@Override
	public final void onAnimationStart(final Animator animation) {
		listView.setEnabled(false);
	}
}
