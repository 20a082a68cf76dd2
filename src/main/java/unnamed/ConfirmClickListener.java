/*
 * Runs when the adoption dialog is confirmed. It turns the selected spinner entry into a
 * WifiNetwork and fills in SSID, security, keys and optional login from the dialog views. It saves
 * or clears those values in SharedPreferences according to the remember checkbox, validates the
 * key and then starts an AdoptionTask. All of its inputs come from the ConfirmDialogShowListener
 * that created it. A validation failure becomes a toast, and the dialog stays open because dismiss
 * is reached only after every check passes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

final class ConfirmClickListener implements View.OnClickListener {

    final ConfirmDialogShowListener parent;

    ConfirmClickListener(final ConfirmDialogShowListener parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(final View v) {
        // The last option is always the manually entered network. Pro devices also have an extra
        // first entry that maps to a fresh WifiNetwork, which shifts scanned networks by one. For
        // a pro device with 5 options: 0 gives a new network, 1 to 3 give networks 0 to 2, and 4
        // is the manual entry.
        final int position = this.parent.spinner.getSelectedItemPosition();

        try {
            WifiNetwork network;

            if (this.parent.device.hasProFeatures()) {
                if (position == 0) {
                    network = new WifiNetwork();
                } else if (position == this.parent.options.length - 1) {
                    network = new WifiNetwork();
                } else {
                    network = (WifiNetwork) this.parent.networks.get(position - 1);
                }
            } else if (position == this.parent.options.length - 1) {
                network = new WifiNetwork();
            } else {
                network = (WifiNetwork) this.parent.networks.get(position);
            }

            final DiscoveryScreen screen = this.parent.screen;
            final View dialogView = this.parent.view;
            final boolean isOther = position == this.parent.options.length - 1;
            final PreferenceStore prefs = new PreferenceStore(screen);
            final boolean remember = ((CheckBox) dialogView.findViewById(R.id.rememberEncryption)).isChecked();
            final boolean customLogin = ((CheckBox) dialogView.findViewById(R.id.customLogin)).isChecked();

            String ssid;
            Integer securityType;

            if (isOther) {
                network.ssid = ((EditText) dialogView.findViewById(R.id.other_network_ssid)).getText().toString();
                // The spinner index doubles as the saved encryption value and must follow the
                // order none, wep, wpa, wpa2. Any other index leaves security unset.
                securityType = ((Spinner) dialogView.findViewById(R.id.other_network_encryption)).getSelectedItemPosition();

                switch (securityType) {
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

                ssid = network.ssid;
                // The manual SSID and encryption index are saved under fixed keys, so only one
                // manual network is remembered at a time.
                final SharedPreferences.Editor editor = prefs.prefs.edit();

                if (remember) {
                    editor.putString("otherSsid", ssid);
                    editor.putInt("otherEncryption", securityType);
                } else {
                    editor.remove("otherSsid");
                    editor.remove("otherEncryption");
                }

                editor.commit();
            }

            if (network.isSecured()) {
                boolean authType;
                int keyLength;
                boolean isHex;
                int keyIndex;
                String key;

                if (network.security.equals("wep")) {
                    authType = ((RadioGroup) dialogView.findViewById(R.id.wepAuthType)).getCheckedRadioButtonId() == R.id.wepAuthTypeShared;
                    // The first key-length entry means 64-bit and any other means 128-bit. The key
                    // index spinner is zero-based, but its value is stored one-based.
                    keyLength = ((Spinner) dialogView.findViewById(R.id.wepKeyLength)).getSelectedItemPosition() == 0 ? 64 : 128;
                    isHex = ((Spinner) dialogView.findViewById(R.id.wepKeyType)).getSelectedItemPosition() == 0;
                    keyIndex = ((Spinner) dialogView.findViewById(R.id.wepKeyIndex)).getSelectedItemPosition() + 1;
                    key = ((EditText) dialogView.findViewById(R.id.passwordWep)).getText().toString();

                    network.sharedAuth = authType;
                    network.keyLength = keyLength;
                    network.hexKey = isHex;
                    network.keyIndex = keyIndex;
                    network.psk = key;

                    // Per-network keys carry the prefix "e." plus the SSID plus ".", so SSID Home
                    // stores its key under "e.Home.key" and each SSID keeps separate values.
                    ssid = "e." + network.ssid + ".";
                    final SharedPreferences.Editor editor = prefs.prefs.edit();

                    if (remember) {
                        editor.putBoolean(ssid + "authType", authType);
                        editor.putInt(ssid + "keyLength", keyLength);
                        editor.putBoolean(ssid + "isHex", isHex);
                        editor.putInt(ssid + "keyIndex", keyIndex);
                        editor.putString(ssid + "key", key);
                    } else {
                        editor.remove(ssid + "authType");
                        editor.remove(ssid + "keyLength");
                        editor.remove(ssid + "isHex");
                        editor.remove(ssid + "keyIndex");
                        editor.remove(ssid + "key");
                    }

                    // The remember flag is written whatever its value, alongside the per-SSID
                    // entries.
                    editor.putBoolean("rememberEncryption", remember);
                    editor.commit();
                } else {
                    // Every non-WEP secured type reads the single WPA password field, and only the
                    // key is kept per SSID.
                    key = ((EditText) dialogView.findViewById(R.id.passwordWpa)).getText().toString();
                    network.psk = key;

                    ssid = "e." + network.ssid + ".";
                    final SharedPreferences.Editor editor = prefs.prefs.edit();

                    if (remember) {
                        editor.putString(ssid + "key", key);
                    } else {
                        editor.remove(ssid + "key");
                    }

                    editor.putBoolean("rememberEncryption", remember);
                    editor.commit();
                }
            }

            final String mfiUsername = ((EditText) dialogView.findViewById(R.id.mfiUsername)).getText().toString();
            final String mfiPassword = ((EditText) dialogView.findViewById(R.id.mfiPassword)).getText().toString();

            // The custom login is handed to the store with the remember flag even when the custom
            // login box is unchecked, but it is applied to the network only when checked.
            prefs.saveCustomLogin(remember, Boolean.valueOf(customLogin), mfiUsername, mfiPassword);

            if (customLogin) {
                network.username = mfiUsername;
                network.password = mfiPassword;
            }

            // This check runs after the preferences are committed, so a rejected empty SSID has
            // already updated the saved values.
            if (position == this.parent.options.length - 1 && (network.ssid == null || network.ssid.length() == 0)) {
                throw new InvalidSsidException(this.parent.screen.getString(R.string.invalid_ssid));
            }

            final Context context = this.parent.screen;

            // Validate the key length and format for the chosen encryption
            if (network.isWep()) {
                final String wepKey = network.psk;
                final int wepKeyLength = network.keyLength;

                if (network.hexKey) {
                    // A hex WEP key must be all hex digits, 10 of them for 64-bit or 26 for
                    // 128-bit. The message is given 5 or 13, which is half the digit count.
                    if (!Utils.isHex(wepKey) || wepKeyLength == 64 && wepKey.length() != 10 || wepKeyLength == 128 && wepKey.length() != 26) {
                        throw new InvalidKeyException(context.getString(R.string.invalid_wep_key_hex, Integer.valueOf(wepKeyLength == 64 ? 5 : 13)));
                    }
                } else if (wepKeyLength == 64 && wepKey.length() != 5 || wepKeyLength == 128 && wepKey.length() != 13) {
                    throw new InvalidKeyException(context.getString(R.string.invalid_wep_key_ascii, Integer.valueOf(wepKeyLength == 64 ? 5 : 13)));
                }
            } else if (network.isWpa()) {
                final String wpaKey = network.psk;

                // A WPA key must be 8 to 64 characters long, so a 7-character key is rejected.
                if (wpaKey.length() < 8 || wpaKey.length() > 64) {
                    throw new InvalidKeyException(context.getString(R.string.invalid_wpa_key));
                }
            }

            // The adopting state is shown before the task is created and stored on the screen, and
            // the dialog is dismissed only after execute has been called.
            this.parent.screen.connectToDevice(R.string.adopting, true);
            DiscoveryScreen.setAdoptionTask(this.parent.screen, new AdoptionTask(this.parent.screen, network, this.parent.device));
            DiscoveryScreen.getAdoptionTask(this.parent.screen).execute();
            this.parent.dialog.dismiss();

        } catch (InvalidKeyException e) {
            Utils.showToast(this.parent.screen, e.getMessage());
        } catch (InvalidSsidException e) {
            Utils.showToast(this.parent.screen, e.getMessage());
        }
    }
}
