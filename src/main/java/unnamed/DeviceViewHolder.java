/*
 * Holds the icon, two text views and two buttons of one device row.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

final class DeviceViewHolder {
    ImageView icon;

    TextView primaryText;

    TextView secondaryText;

    /** Action buttons */
    Button actionButton;
    Button secondButton;
}
