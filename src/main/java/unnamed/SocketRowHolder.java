/*
 * Holds one socket row's child views and is stored as the row's tag, so recycled rows skip
 * findViewById.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class SocketRowHolder {
	TextView labelView;
	TextView visibilityView;
	CheckBox checkBox;
	ImageView iconView;
}
