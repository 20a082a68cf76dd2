/*
 * Shows the custom login layout inside the given view when the checkbox is checked, and sets it to
 * GONE, taking no space, when unchecked.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

public final class CustomLoginToggleListener implements CompoundButton.OnCheckedChangeListener {

    final DiscoveryScreen screen;
    final View view;

    CustomLoginToggleListener(final DiscoveryScreen screen, final View view) {
        this.screen = screen;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            this.view.findViewById(R.id.customLoginLayout).setVisibility(View.VISIBLE);
        } else {
            this.view.findViewById(R.id.customLoginLayout).setVisibility(View.GONE);
        }
    }
}
