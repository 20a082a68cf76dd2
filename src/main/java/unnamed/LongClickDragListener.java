/*
 * Starts dragging a row of a DynamicListView on a long press. It finds the row under the recorded
 * touch-down point, not the position passed in, and records that row's adapter id as the moving
 * item. It then draws the row into a hover drawable, hides the real row, switches the list into
 * drag mode and works out the ids of the rows next to it.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.alvavia.mpower.DynamicListView;

/**
 * Initiates drag&drop of a row
 */
public final class LongClickDragListener implements AdapterView.OnItemLongClickListener {

	final DynamicListView listView;

	public LongClickDragListener(final DynamicListView listView) {
		this.listView = listView;
	}

	@Override
	public final boolean onItemLongClick(
			final AdapterView<?> adapterView,
			final View view,
			final int position, final long id) {

		DynamicListView.resetScrollOffset(listView);

		//get the row under the touch point
		final int itemNumber = listView.pointToPosition(DynamicListView.getTouchDownX(listView), DynamicListView.getTouchDownY(listView));
		// Child indexes count from the first visible row: position 12 with first visible position
		// 10 gives child 2.
		final View selectedView = listView.getChildAt(itemNumber - listView.getFirstVisiblePosition());

		DynamicListView.setMobileItemId(listView, listView.getAdapter().getItemId(itemNumber));

		//create drawable from dragged view
		DynamicListView.setHoverDrawable(listView, DynamicListView.createHoverDrawable(listView, selectedView));

		selectedView.setVisibility(View.INVISIBLE);

		DynamicListView.startDragging(listView);

		DynamicListView.refreshNeighborIds(listView, DynamicListView.getMobileItemId(listView));

		// Returning true consumes the long press, so no click follows it.
		return true;
	}

}
