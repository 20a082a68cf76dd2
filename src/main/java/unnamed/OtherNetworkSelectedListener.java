/*
 * Builds a temporary WifiNetwork from the chosen encryption and the current manual SSID whenever
 * the encryption spinner in the manual network form changes. The screen then redraws its
 * encryption views from that network.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

public final class OtherNetworkSelectedListener implements AdapterView.OnItemSelectedListener {

    final DiscoveryScreen screen;
    final View view;
    final CheckBox rememberCheck;

    OtherNetworkSelectedListener(final DiscoveryScreen screen, final View view, final CheckBox rememberCheck) {
        this.screen = screen;
        this.view = view;
        this.rememberCheck = rememberCheck;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final WifiNetwork network = new WifiNetwork();

        // The index order matches ConfirmClickListener's manual-network mapping. Positions outside
        // 0 to 3 leave security unset.
        switch (position) {
            case 0:
                network.security = "none";
                break;
            case 1:
                network.security = "wep";
                break;
            case 2:
                network.security = "wpa";
                break;
            case 3:
                network.security = "wpa2";
                break;
        }

        // The SSID is read from the field at the moment of selection, so typing alone doesn't
        // trigger an update.
        network.ssid = ((EditText) this.view.findViewById(R.id.other_network_ssid)).getText().toString();
        screen.updateEncryptionViews(this.view, network, this.rememberCheck);
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
    }
}
