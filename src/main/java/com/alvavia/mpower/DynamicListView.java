/*
 * A ListView whose rows can be dragged to a new order. A bitmap snapshot of the dragged row is
 * drawn over the children and follows the tracked pointer. On each move the code checks whether
 * the snapshot's top has passed the row above or below; if so it swaps those two entries in
 * itemList, notifies the adapter and records the new neighbours, and it scrolls the list when the
 * snapshot reaches an edge. On release the snapshot is animated to the dragged row's current top,
 * or the drop is marked pending while activeAnimations is nonzero. Dragging only works after
 * isDragging, mobileItemId and the rects from createHoverDrawable have been set through the static
 * accessors, which expose this private state.
 */
package com.alvavia.mpower;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.LongClickDragListener;
import unnamed.PreDrawPlacementListener;
import unnamed.InvalidateUpdateListener;
import unnamed.DragAnimatorListener;
import unnamed.RectEvaluator;
import unnamed.ScrollStateListener;
import unnamed.SocketSortAdapter;

public class DynamicListView extends ListView {

    /**
     * Converted to pixels in init; the result is the distance of each autoScroll step, not a zone
     * size.
     */
    private final int scrollZoneDp = 15;
    private final int animDurationMs = 150;
    /**
     * Border width, in pixels, painted around the hover bitmap.
     */
    private final int strokeWidth = 10;
    /**
     * Swapped in place by checkSwapWithNeighbor, indexed by adapter position, so its order must
     * match the adapter's.
     */
    public ArrayList itemList;

    private static final TypeEvaluator rectEvaluator = new RectEvaluator();
    private BitmapDrawable hoverDrawable;
    /**
     * originalRect is where the row sat when its snapshot was taken; hoverRect is the snapshot's
     * current bounds, originalRect shifted by scrollOffset plus the finger's travel.
     */
    private Rect originalRect, hoverRect;
    private int lastTouchY = -1;
    /**
     * Baseline for deltaY; moved to the current y after each swap, so travel is measured from the
     * last swap.
     */
    private int touchDownY = -1;
    private int touchDownX = -1;
    /**
     * Added to the hover's top; changed only through resetScrollOffset and addScrollOffset.
     */
    private int scrollOffset = 0;
    private int autoScrollPx = 0;
    private boolean isDragging = false;
    private boolean isAutoScrolling = false;

    /**
     * Marks "no item" for the three ids below.
     */
    private final int invalidId = -1;
    private long aboveItemId = invalidId;
    private long mobileItemId = invalidId;
    private long belowItemId = invalidId;

    private final int inactivePointerId = -1;
    private int activePointerId = inactivePointerId;
    /**
     * While nonzero, a release only sets dropPending instead of starting the drop animation.
     */
    private int activeAnimations = 0;
    private boolean dropPending = false;
    private OnItemLongClickListener longClickListener = new LongClickDragListener(this);
    private OnScrollListener scrollListener = new ScrollStateListener(this);

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.setOnItemLongClickListener(longClickListener);
        this.setOnScrollListener(scrollListener);
        // dp times density gives pixels. For example, 15 × 2.0 gives 30 px, while density 1.0
        // gives 15 px.
        autoScrollPx = (int) (scrollZoneDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first, so the hover drawable lands on top of them.
        super.dispatchDraw(canvas);
        if (hoverDrawable != null) {
            hoverDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Masking strips the pointer-index bits, so ACTION_POINTER_UP matches whichever finger
        // lifts.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                // Only this pointer's moves drive the drag, even if more fingers touch later.
                activePointerId = event.getPointerId(0);
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != inactivePointerId) {
                    // Pointer indices can change between events; the id is stable, so it is mapped
                    // to this event's index.
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    lastTouchY = (int) event.getY(pointerIndex);
                    int deltaY = lastTouchY - touchDownY;

                    if (isDragging) {
                        // Example: originalRect.top 200, scrollOffset 0, down at y 300 and now at
                        // y 340 gives a hover top of 240.
                        hoverRect.offsetTo(originalRect.left, originalRect.top + scrollOffset + deltaY);
                        hoverDrawable.setBounds(hoverRect);
                        invalidate();
                        checkSwapWithNeighbor();
                        // Cleared first, so the flag ends true only if this move triggered a
                        // scroll.
                        isAutoScrolling = false;
                        autoScroll();
                        // Skips super.onTouchEvent, so the ListView does not handle this move
                        // while a row is dragged.
                        return false;
                    }
                }
                handled = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_UP:
                handleRelease();
                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts which pointer went up from the action's index bits.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);
                // Lifting any other finger leaves the drag running.
                if (pointerId == activePointerId)
                    handleRelease();
                handled = super.onTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancel drops the drag at once, with no settle animation.
                reset();
                handled = super.onTouchEvent(event);
                break;
            default:
                handled = super.onTouchEvent(event);
                break;
        }
        return handled;
    }

    /**
     * Ends a drag: either animates the hover drawable's bounds to the dragged row's current slot,
     * or defers the drop while animations run. With no drag or pending drop, it just resets the
     * pointer state.
     */
    private void handleRelease() {
        final View mobileChildView = getViewForId(mobileItemId);
        if (isDragging || dropPending) {
            isDragging = false;
            // Cleared first, so dropPending is true afterwards only when animations are still
            // running.
            dropPending = false;
            isAutoScrolling = false;
            activePointerId = inactivePointerId;

            if (activeAnimations != 0) {
                dropPending = true;
            } else {
                // The dragged row's current top can differ from originalRect after swaps; its view
                // must be on screen, because getViewForId returns null otherwise.
                hoverRect.offsetTo(originalRect.left, mobileChildView.getTop());

                ObjectAnimator hoverViewAnimator = ObjectAnimator.ofObject(this.hoverDrawable, "bounds", rectEvaluator, hoverRect);
                hoverViewAnimator.addUpdateListener(new InvalidateUpdateListener(this));
                hoverViewAnimator.addListener(new DragAnimatorListener(this, mobileChildView));
                hoverViewAnimator.start();
            }
        } else {
            reset();
        }
    }

    /**
     * Recomputes the hover top as onTouchEvent does and swaps once it passes a neighbour's top.
     * Example: the below row's top is 300 and the hover top is 301, so the dragged item swaps with
     * the row below.
     */
    private void checkSwapWithNeighbor() {
        int deltaY = lastTouchY - touchDownY;
        int rectTop = originalRect.top + scrollOffset + deltaY;

        View belowView = getViewForId(belowItemId);
        View mobileView = getViewForId(mobileItemId);
        View aboveView = getViewForId(aboveItemId);

        boolean isBelow = (belowView != null) && (rectTop > belowView.getTop());
        boolean isAbove = (aboveView != null) && (rectTop < aboveView.getTop());
        if (isBelow || isAbove) {
            long switchId = isBelow ? belowItemId : aboveItemId;
            View switchView = isBelow ? belowView : aboveView;
            // The dragged row's adapter position, used directly as the itemList index.
            final int originalItem = getPositionForView(mobileView);
            if (switchView == null) {
                updateNeighborIds(mobileItemId);
                return;
            }

            ArrayList items = this.itemList;
            int switchPosition = getPositionForView(switchView);
            // Three-step swap of the two itemList entries through a temporary.
            Object tmpObject = items.get(originalItem);
            items.set(originalItem, items.get(switchPosition));
            items.set(switchPosition, tmpObject);

            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            // Deltas restart from zero here; the deltaY at the moment of the swap goes to the
            // pre-draw listener instead.
            touchDownY = lastTouchY;
            // Read before the adapter's relayout, so the pre-draw listener gets the neighbour's
            // starting top.
            int switchViewStartTop = switchView.getTop();
            // The hidden row is the slot standing under the snapshot; reset later makes the
            // dragged row visible again.
            mobileView.setVisibility(View.VISIBLE);
            switchView.setVisibility(View.INVISIBLE);
            // Neighbours are recomputed from the dragged id's new position.
            updateNeighborIds(mobileItemId);

            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new PreDrawPlacementListener(this, observer, switchId, deltaY, switchViewStartTop));
        }
    }


    /**
     * Maps child index i to adapter position firstVisible + i and compares ids; returns null for
     * rows scrolled off screen. Requires the adapter to be a SocketSortAdapter.
     */
    public final View getViewForId(long itemId) {
        int firstVisiblePosition = getFirstVisiblePosition();
        SocketSortAdapter adapter = ((SocketSortAdapter) getAdapter());
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int position = firstVisiblePosition + i;
            long id = adapter.getItemId(position);
            if (id == itemId) {
                return v;
            }
        }
        return null;
    }

    private void updateNeighborIds(long mobileId) {
        // Stays -1 when the dragged row is off screen, so positions -2 and 0 are queried;
        // out-of-range results depend on the adapter's getItemId.
        int mobilePos = -1;
        View mobileView = getViewForId(mobileId);
        if (mobileView != null) {
            mobilePos = getPositionForView(mobileView);
        }
        SocketSortAdapter adapter = (SocketSortAdapter) getAdapter();
        aboveItemId = adapter.getItemId(mobilePos - 1);
        belowItemId = adapter.getItemId(mobilePos + 1);
    }

    /**
     * Scrolls by autoScrollPx when the hover touches an edge and content remains that way.
     * Example: height 800, hover top 760 and height 60 gives a bottom of 820 ≥ 800, so it scrolls
     * down 30 px at density 2.
     */
    private void autoScroll() {
        final Rect r = this.hoverRect;
        final int offset = computeVerticalScrollOffset();
        final int height = getHeight();
        final int extent = computeVerticalScrollExtent();
        final int range = computeVerticalScrollRange();
        final int hoverViewTop = r.top;
        final int hoverHeight = r.height();

        if (hoverViewTop <= 0 && offset > 0) {
            // Zero duration makes the step immediate.
            this.smoothScrollBy(-autoScrollPx, 0);
            isAutoScrolling = true;
            return;
        }
        // offset + extent < range means content remains below the visible window.
        if (hoverViewTop + hoverHeight >= height && (offset + extent) < range) {
            this.smoothScrollBy(autoScrollPx, 0);
            isAutoScrolling = true;
            return;
        }
        isAutoScrolling = false;
    }

    /**
     * Clears drag state; only a drag in progress restores the row's visibility and drops the
     * snapshot. dropPending is left as is.
     */
    private void reset() {
        final View mobileChildView = getViewForId(mobileItemId);
        if (isDragging) {
            aboveItemId = invalidId;
            mobileItemId = invalidId;
            belowItemId = invalidId;
            // Assumes the dragged row is on screen; getViewForId returns null otherwise.
            mobileChildView.setVisibility(View.VISIBLE);
            hoverDrawable = null;
            invalidate();
        }
        isDragging = false;
        isAutoScrolling = false;
        activePointerId = inactivePointerId;
    }

    // Snapshots the given row into a bordered drawable that follows the finger while dragging
    public static BitmapDrawable createHoverDrawable(DynamicListView listView, View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        int top = view.getTop();
        int left = view.getLeft();
        // The snapshot matches the row's size in pixels; a second Canvas over the same bitmap then
        // paints the border on top of it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Canvas canvas = new Canvas(bitmap);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(listView.strokeWidth);
        paint.setColor(listView.getResources().getColor(R.color.ubntblue));
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
        canvas.drawRect(rect, paint);
        BitmapDrawable drawable = new BitmapDrawable(listView.getResources(), bitmap);
        // Side effect: the list's drag rects are set to the row's position within the list, with
        // hoverRect as an independent copy.
        listView.originalRect = new Rect(left, top, width + left, height + top);
        listView.hoverRect = new Rect(listView.originalRect);
        drawable.setBounds(listView.hoverRect);
        return drawable;
    }

    // Accessors used by the drag, scroll and animation listeners
    public static int resetScrollOffset(DynamicListView listView) {
        listView.scrollOffset = 0;
        return 0;
    }

    public static int addScrollOffset(DynamicListView listView, int amount) {
        // Returns the updated offset.
        return listView.scrollOffset += amount;
    }

    public static long setMobileItemId(DynamicListView listView, long itemId) {
        listView.mobileItemId = itemId;
        return itemId;
    }

    public static BitmapDrawable setHoverDrawable(DynamicListView listView, BitmapDrawable drawable) {
        listView.hoverDrawable = drawable;
        return drawable;
    }

    public static int getTouchDownX(DynamicListView listView) {
        return listView.touchDownX;
    }

    public static int setActiveAnimations(DynamicListView listView, int count) {
        listView.activeAnimations = count;
        return count;
    }

    public static void refreshNeighborIds(DynamicListView listView, long itemId) {
        listView.updateNeighborIds(itemId);
    }

    public static int getTouchDownY(DynamicListView listView) {
        return listView.touchDownY;
    }

    public static boolean startDragging(DynamicListView listView) {
        listView.isDragging = true;
        return true;
    }

    public static long getMobileItemId(DynamicListView listView) {
        return listView.mobileItemId;
    }

    public static long clearAboveItemId(DynamicListView listView) {
        listView.aboveItemId = listView.invalidId;
        return listView.invalidId;
    }

    public static long clearBelowItemId(DynamicListView listView) {
        listView.belowItemId = listView.invalidId;
        return listView.invalidId;
    }

    public static boolean isDragging(DynamicListView listView) {
        return listView.isDragging;
    }

    public static boolean isAutoScrolling(DynamicListView listView) {
        return listView.isAutoScrolling;
    }

    public static void performAutoScroll(DynamicListView listView) {
        listView.autoScroll();
    }

    public static boolean isDropPending(DynamicListView listView) {
        return listView.dropPending;
    }

    public static void release(DynamicListView listView) {
        listView.handleRelease();
    }

    public static void swapWithNeighbor(DynamicListView listView) {
        listView.checkSwapWithNeighbor();
    }

}
