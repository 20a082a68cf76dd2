/*
 * Slides a row of a DynamicListView from where it used to be into the slot it now has after a
 * swap. It is registered on a ViewTreeObserver and runs once before the next draw, when layout has
 * already moved the row to its new top.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alvavia.mpower.DynamicListView;

public final class PreDrawPlacementListener
		implements ViewTreeObserver.OnPreDrawListener {

	final DynamicListView listView;
	final ViewTreeObserver observer;
	final long itemId;
	final int deltaY;
	final int switchViewStartTop;

	public PreDrawPlacementListener(final DynamicListView listView, final ViewTreeObserver observer, final long itemId, final int deltaY, final int switchViewStartTop) {
		this.listView = listView;
		this.observer = observer;
		this.itemId = itemId;
		this.deltaY = deltaY;
		this.switchViewStartTop = switchViewStartTop;
	}

	@Override
	public final boolean onPreDraw() {
		// It removes itself first, so it fires for this one layout pass only.
		observer.removeOnPreDrawListener(this);
		final View view = listView.getViewForId(itemId);
		// deltaY is added to the list's scroll offset before the row's new top is read.
		DynamicListView.addScrollOffset(listView, deltaY);
		final int top = view.getTop();
		// A new top of 200 and an old top of 300 start it shifted by 100, then it animates to 0
		// over 150 ms.
		view.setTranslationY(switchViewStartTop-top);

		final ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0);
		animator.setDuration(150L);
		animator.start();
		// Returning true lets the current frame be drawn.
		return true;
	}
}
