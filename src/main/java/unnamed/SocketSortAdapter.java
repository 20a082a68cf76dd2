/*
 * Binds a list of Port objects to sortable rows, each with a name, a visibility checkbox, a
 * VISIBLE/HIDDEN label and an owner icon. Item ids come from positionMap, built once in the
 * constructor from each Port's starting index, so a Port keeps its id when the list is reordered.
 * updatePositions writes the current order back into each Port's number. Row views are recycled
 * through a SocketRowHolder tag, and each bind attaches a new SocketCheckedListener.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.mpower.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class SocketSortAdapter extends ArrayAdapter<Port> {

	private final Activity activity;
	ArrayList<Port> socketList;

	/**
	 * Returned by getItemId for positions outside the map.
	 */
	final int INVALID_ID = -1;

	/**
	 * Keys are the Ports present at construction, each mapped to its starting index.
	 */
	HashMap<Port, Integer> positionMap;
	/**
	 * These are static, so every instance shares the colours loaded by the most recent
	 * constructor.
	 */
	private static int hiddenColor;
	private static int visibleColor;

	public SocketSortAdapter(final Activity context, final ArrayList<Port> socketList) {
		super(context, R.layout.socket_sort_row, socketList);
		positionMap = new HashMap<Port, Integer>();
		for (int i = 0; i < socketList.size(); i++) {
			positionMap.put(socketList.get(i), i);
		}

		activity = context;
		this.socketList = socketList;

		final Resources res = context.getResources();
		hiddenColor = res.getColor(R.color.red);
		visibleColor = res.getColor(R.color.darkgreen);
	}

	/**
	 * For example, after the third Port is dragged to the top, it gets number 0 and the two Ports
	 * that were first and second get 1 and 2.
	 */
	public final void updatePositions() {
		for (int i = 0; i < socketList.size(); i++) {
			socketList.get(i).number = i;
		}
	}

	@Override
	public final boolean hasStableIds() {
		return Build.VERSION.SDK_INT<20;
	}

	@Override
	public final long getItemId(final int position) {
		// The range is the map's size, which is the number of Ports at construction.
		if ((position < 0) || (position >= positionMap.size())) {
			return INVALID_ID;
		}
		final Port item = getItem(position);
		// The lookup is by Port, not by position: a Port that started at index 4 and now sits at 0
		// makes getItemId(0) return 4.
		return positionMap.get(item);
	}

	@Override
	public final View getView(final int position, final View view, final ViewGroup parentView) {
		View workingView = view;

		SocketRowHolder holder;
		if (workingView == null) {
			workingView = activity.getLayoutInflater().inflate(R.layout.socket_sort_row, parentView, false);

			holder = new SocketRowHolder();
			holder.labelView = (TextView) workingView.findViewById(R.id.label);
			holder.visibilityView = (TextView) workingView.findViewById(R.id.socketVisibility);
			holder.checkBox = (CheckBox) workingView.findViewById(R.id.socketVisible);
			holder.iconView = (ImageView) workingView.findViewById(R.id.icon);
			
			workingView.setTag(holder);

		} else {
			holder = (SocketRowHolder) workingView.getTag();
		}

		final Port row = socketList.get(position);

		holder.labelView.setText(row.getDisplayName());

		final boolean checkValue = row.enabled;
		// The old listener is removed before setChecked. Otherwise, on a recycled view, showing
		// the model state would fire a listener that may belong to another Port.
		if (holder.checkBox.isChecked() != checkValue) {
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(checkValue);
		}
		
		if (checkValue) {
			holder.visibilityView.setTextColor(visibleColor);
			holder.visibilityView.setText("VISIBLE");
		} else {
			holder.visibilityView.setTextColor(hiddenColor);
			holder.visibilityView.setText("HIDDEN");
		}

		// Attached after setChecked, so only changes the user makes reach this row's Port.
		holder.checkBox.setOnCheckedChangeListener(new SocketCheckedListener(this, position, row));
		
		// The icon view may be missing from the layout, so a null one is skipped.
		if (holder.iconView != null) {
			holder.iconView.setImageResource(row.owner.getIconRes());
		}

		return workingView;
	}

}
