/*
 * Per-row cache of a socket row's widgets and the last values written to them, which lets
 * SocketListAdapter.getView skip setters whose value has not changed.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

final class ViewHolder3 {
	TextView labelView;
	ImageView iconView;
	Boolean checked;
	Integer iconRes;
	String lastLabel;
	ProgressBar adoptionBar;
	Integer textSize;
	Integer textColor;
	TextView powerView;
	SeekBar dimmerBar;
	ToggleButton toggleButton;
	String labelCache;
}
