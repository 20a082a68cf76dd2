/*
 * Holds one discovery row's views in the row's tag, so ScanResultAdapter.getView avoids repeated
 * findViewById lookups.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

final class RowHolder {
    ImageView icon;
    TextView label;
    Button addButton;
    Button adoptButton;
}
