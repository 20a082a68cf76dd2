/*
 * Reacts to a change in the network spinner. The pro-only first entry hides both encryption
 * panels. The last entry reveals the manual fields, using a network built from the saved SSID and
 * encryption index. Any other entry picks the scanned network. In every case except the first
 * entry, the screen then redraws its encryption views for that network.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

import java.util.ArrayList;

public final class NetworkSelectedListener implements AdapterView.OnItemSelectedListener {

    final DiscoveryScreen screen;
    final ArrayList networks;
    final Integer encryptionIndex;
    final CheckBox rememberCheck;
    final MPowerDevice device;
    final View view;
    final String[] options;
    final String customSsid;

    NetworkSelectedListener(final DiscoveryScreen screen, final MPowerDevice device, final View view, final String[] options, final String customSsid, final Integer encryptionIndex, final ArrayList networks, final CheckBox rememberCheck) {
        this.screen = screen;
        this.device = device;
        this.view = view;
        this.options = options;
        this.customSsid = customSsid;
        this.encryptionIndex = encryptionIndex;
        this.networks = networks;
        this.rememberCheck = rememberCheck;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (this.device.hasProFeatures() && position == 0) {
            this.view.findViewById(R.id.encryption_wep).setVisibility(View.GONE);
            this.view.findViewById(R.id.encryption_wpa).setVisibility(View.GONE);
        } else {
            WifiNetwork network;

            if (position == options.length - 1) {
                this.view.findViewById(R.id.other_network).setVisibility(View.VISIBLE);

                network = new WifiNetwork();
                network.ssid = this.customSsid == null? "" : customSsid;
                // An encryption index of -1 means nothing was saved and falls back to entry 0 of
                // SECURITY_TYPES. A null SSID becomes an empty string.
                network.security = DiscoveryScreen.SECURITY_TYPES[encryptionIndex == -1 ? 0 : encryptionIndex];
            } else {
                this.view.findViewById(R.id.other_network).setVisibility(View.GONE);
                // This uses the same offset as ConfirmClickListener, so on a pro device position 2
                // selects networks[1].
                network = (WifiNetwork) this.networks.get(position - (this.device.hasProFeatures()? 1 : 0));
            }

            screen.updateEncryptionViews(this.view, network, this.rememberCheck);
        }
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
    }
}
