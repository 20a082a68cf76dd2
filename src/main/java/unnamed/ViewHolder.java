/*
 * Caches the label TextView of one drawer row, stored in the row's tag by DrawerAdapter.
 */
package unnamed;

import android.widget.TextView;

final class ViewHolder {
    TextView label;
}
