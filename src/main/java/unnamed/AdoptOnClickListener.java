/*
 * Starts adopting a device from its row's Adopt button. It refuses while the phone is joined to a
 * device setup network, collects eligible Wi-Fi scan results and records the phone's current
 * network on the DiscoveryScreen. It then builds the adoption dialog, prefilled from
 * PreferenceStore with the remembered encryption, custom login and other network. Its spinners are
 * wired to NetworkSelectedListener and OtherNetworkSelectedListener, and ConfirmDialogShowListener
 * receives the dialog once it is shown. The screen's scanning flag gates re-entry: nothing happens
 * while it is set, and this method sets it before building the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

import java.util.ArrayList;
import java.util.List;

final class AdoptOnClickListener implements View.OnClickListener {
    final ScanResultAdapter adapter;
    final MPowerDevice device;

    AdoptOnClickListener(ScanResultAdapter adapter, MPowerDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public final void onClick(View view) {
        // While the screen's scanning flag is set the click does nothing, so a second tap cannot
        // open another dialog until the flag is cleared again.
        if(!adapter.screen.scanning) {
            DiscoveryScreen discoveryscreen = adapter.screen;
            boolean onSetupNetwork = false;
            WifiManager wifimanager = discoveryscreen.wifiManager;
            WifiInfo wifiinfo;
            // Detect whether the phone is still joined to a device's own "mFi" setup network
            if(wifimanager != null && (wifiinfo = wifimanager.getConnectionInfo()) != null) {
                String ssid = wifiinfo.getSSID();
                // getSSID() may wrap the name in double quotes, so the first and last characters
                // are stripped. For example, "\"mFi-ab12cd\"" (12 chars) becomes mFi-ab12cd (10
                // chars). The length check keeps substring(1, length-1) valid.
                if(ssid != null && ssid.length() >= 3 && ssid.startsWith("\""))
                    ssid = ssid.substring(1, ssid.length() - 1);
                // A setup network name is exactly 10 characters, starts with mFi, and has its last
                // six characters (from index 4) pass Utils.isHex. The character at index 3 is not
                // checked, so mFi-ab12cd matches when isHex accepts "ab12cd".
                onSetupNetwork = ssid != null && ssid.length() == 10 && ssid.startsWith("mFi") && Utils.isHex(ssid.substring(4));
            }
            if(onSetupNetwork)
                Utils.showToast(discoveryscreen, "Please connect your android to your Wi-Fi network first (disconnect from mFi network).");
            else {
                // Collects the WifiNetwork entries offered in the spinner. isEligibleNetwork is
                // also given this list so it can compare each scan result with those already
                // accepted.
                ArrayList networks = new ArrayList();
                if(discoveryscreen.wifiManager != null) {
                    List list = discoveryscreen.wifiManager.getScanResults();
                    if(list != null) {
                        Log.v("MFI", "Last scan result: " + list.size() + " networks found");
                        for(Object result : list) {
                            ScanResult scanresult = (ScanResult)result;
                            if(DiscoveryScreen.isEligibleNetwork(networks, scanresult)) {
                                Log.v("MFI", "ACCEPTED - SSID: " + scanresult.SSID + ", Capabilities: " + scanresult.capabilities + "(Vendor equivalent: " + WifiNetwork.securityFrom(scanresult) + "), Frequency: " + scanresult.frequency);
                                networks.add(new WifiNetwork(scanresult));
                            } else {
                                Log.v("MFI", "FILTERED - SSID: " + scanresult.SSID + ", Capabilities: " + scanresult.capabilities + "(Vendor equivalent: " + WifiNetwork.securityFrom(scanresult) + "), Frequency: " + scanresult.frequency);
                            }
                        }
                    }
                }
                // Set before the dialog is built, so the guard at the top blocks further clicks
                // while adoption is set up.
                discoveryscreen.scanning = true;
                // Records the network the phone is on now as the screen's home network: its SSID,
                // its network id, and whether isOn24GHzNetwork judges its BSSID to be on 2.4 GHz.
                WifiInfo currentNetwork = discoveryscreen.wifiManager.getConnectionInfo();
                if(currentNetwork != null) {
                    discoveryscreen.currentSsid = currentNetwork.getSSID();
                    discoveryscreen.homeNetworkId = currentNetwork.getNetworkId();
                    discoveryscreen.on24GHzNetwork = discoveryscreen.isOn24GHzNetwork(currentNetwork.getBSSID());
                    Log.v("MFI", "Saving usual wifi id network: " + discoveryscreen.homeNetworkId);
                }
                // The screen stays on during adoption.
                discoveryscreen.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // A device without an IP has to be reached over its own network. The running scan
                // is cancelled and reported finished, then enableNetworkWithSsid is called with
                // the device's mac and defaultPassword.
                if(!device.hasIp()) {
                    discoveryscreen.cancelScanTask();
                    discoveryscreen.onScanFinished(true);
                    discoveryscreen.enableNetworkWithSsid(device.mac, device.defaultPassword);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(discoveryscreen);
                builder.setInverseBackgroundForced(true);
                builder.setOnCancelListener(new ScanCancelListener(discoveryscreen));
                View dialogView = discoveryscreen.getLayoutInflater().inflate(R.layout.adoption_dialog, null);
                PreferenceStore preferencestore = new PreferenceStore(discoveryscreen);
                // When nothing is stored, remembering encryption defaults to on and custom login
                // defaults to off.
                boolean rememberEncryption = preferencestore.getBoolean("rememberEncryption", true);
                boolean customLogin = preferencestore.getBoolean("customLogin", false);
                CheckBox rememberCheck = (CheckBox)dialogView.findViewById(R.id.rememberEncryption);
                rememberCheck.setChecked(rememberEncryption);
                CheckBox customLoginCheck = (CheckBox)dialogView.findViewById(R.id.customLogin);
                // The listener is attached before setChecked below, so restoring the saved
                // custom-login state also runs it.
                customLoginCheck.setOnCheckedChangeListener(new CustomLoginToggleListener(discoveryscreen, dialogView));
                // The saved custom-login state and credentials are restored only when remembering
                // is enabled. Each field falls back to admin when nothing was saved.
                if(rememberEncryption) {
                    customLoginCheck.setChecked(customLogin);
                    if(customLogin) {
                        ((EditText)dialogView.findViewById(R.id.mfiUsername)).setText(preferencestore.getString("customUsername", "admin"));
                        ((EditText)dialogView.findViewById(R.id.mfiPassword)).setText(preferencestore.getString("customPassword", "admin"));
                    }
                }
                Spinner spinner = (Spinner)dialogView.findViewById(R.id.select_wifi);
                // The Adopt button gets no listener here; ConfirmDialogShowListener is given the
                // dialog, spinner and options when the dialog is shown.
                builder.setView(dialogView).setTitle(R.string.select_a_wi_fi_network).setPositiveButton(R.string.adopt, null).setNegativeButton(R.string.cancel, new CancelClickListener(discoveryscreen));
                // Spinner entries are built from the accepted networks and the device's pro flag.
                // The same options array goes to the listeners, so spinner positions line up with
                // it.
                String[] options = DiscoveryScreen.buildNetworkNames(networks, device.hasProFeatures());
                ArrayAdapter arrayadapter = new ArrayAdapter(discoveryscreen, android.R.layout.simple_spinner_dropdown_item, options);
                arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayadapter);
                // These hold a custom network entered earlier. getInt yields -1 when no encryption
                // index is stored.
                String otherSsid = preferencestore.getString("otherSsid", null);
                Integer otherEncryption = preferencestore.getInt("otherEncryption", -1);
                spinner.setOnItemSelectedListener(new NetworkSelectedListener(discoveryscreen, device, dialogView, options, otherSsid, otherEncryption, networks, rememberCheck));
                // Pro devices start on the first entry. Other devices start on the index that
                // findBestNetworkIndex picks from the accepted networks.
                if(device.hasProFeatures())
                    spinner.setSelection(0);
                else
                    spinner.setSelection(discoveryscreen.findBestNetworkIndex(networks));
                Spinner encryptionSpinner = (Spinner)dialogView.findViewById(R.id.other_network_encryption);
                encryptionSpinner.setOnItemSelectedListener(new OtherNetworkSelectedListener(discoveryscreen, dialogView, rememberCheck));
                // The custom network fields are restored only when both the SSID and the
                // encryption index were saved.
                if(otherSsid != null && otherEncryption != -1) {
                    encryptionSpinner.setSelection(otherEncryption);
                    ((EditText)dialogView.findViewById(R.id.other_network_ssid)).setText(otherSsid);
                }
                AlertDialog alertdialog = builder.create();
                alertdialog.setOnShowListener(new ConfirmDialogShowListener(discoveryscreen, alertdialog, spinner, device, options, networks, dialogView));
                // The dialog is kept on the screen as its current dialog before it is shown.
                discoveryscreen.dialog = alertdialog;
                alertdialog.show();
            }
        }
    }
}
