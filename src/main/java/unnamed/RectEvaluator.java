package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

/**
 * This TypeEvaluator is used to animate the BitmapDrawable used in
 * DynamicListView's hover Drawable (that is, it is assumed that this will be
 * animating the {@link android.graphics.drawable.BitmapDrawable#getBounds()}
 * Rect of that Drawable.
 */
public final class RectEvaluator implements TypeEvaluator {

	/**
	 * Linear, truncated toward zero by the cast: start 10, end 20, fraction 0.25 gives 12 (12.5).
	 */
	private static int interpolate(final int start, final int end, final float fraction) {
		return (int)(start + fraction * (end - start));
	}


	/**
	 * arg0 is the fraction, arg1 the start value, arg2 the end value. Both values must be Rects. A
	 * new Rect is returned on each call.
	 */
	@Override
	public final Object evaluate(final float arg0, final Object arg1, final Object arg2) {
		final Rect startRect = (Rect) arg1;
		final Rect endRect = (Rect) arg2;
		return new Rect(interpolate(startRect.left, endRect.left, arg0),
				interpolate(startRect.top, endRect.top, arg0),
				interpolate(startRect.right, endRect.right, arg0),
				interpolate(startRect.bottom, endRect.bottom, arg0));
	}

}
