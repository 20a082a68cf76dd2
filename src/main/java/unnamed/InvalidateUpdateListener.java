/*
 * Invalidates a DynamicListView on each ValueAnimator frame, so anything the list draws from the
 * animated value repaints as it changes.
 */
package unnamed;

import android.animation.ValueAnimator;

import com.alvavia.mpower.DynamicListView;

public final class InvalidateUpdateListener implements ValueAnimator.AnimatorUpdateListener {

	final DynamicListView listView;

	public InvalidateUpdateListener(final DynamicListView listView) {
		this.listView = listView;
	}

	@Override
	public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
		listView.invalidate();
	}
}
