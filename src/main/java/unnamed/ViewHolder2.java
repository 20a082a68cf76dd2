/*
 * Holds one schedule row's child views so ScheduleAdapter.getView can reuse them from the row's
 * tag.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

final class ViewHolder2 {

    TextView actionView;

    TextView timeView;

    TextView statusView;

    CheckBox enabledCheckBox;

    ImageButton removeButton;
}
