package unnamed;

import android.app.AlertDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adopt button handler. It builds the network-picker dialog for one device and does nothing while
 * the screen's scanning flag is set.
 */
final class AdoptOnClickListener implements View.OnClickListener {
    final ScanResultAdapter adapter;
    final MPowerDevice device;

    AdoptOnClickListener(ScanResultAdapter scanresultadapter, MPowerDevice mpowerdevice) {
        adapter = scanresultadapter;
        device = mpowerdevice;
    }

    @Override
    public final void onClick(View view) {
        if(!adapter.screen.scanning) {
            DiscoveryScreen discoveryscreen = adapter.screen;
            MPowerDevice mpowerdevice = device;
            boolean flag = false;
            WifiManager wifimanager = discoveryscreen.wifiManager;
            WifiInfo wifiinfo;
            // Detect whether the phone is still joined to a device's own "mFi" setup network
            if(wifimanager != null && (wifiinfo = wifimanager.getConnectionInfo()) != null) {
                // getSSID can return the name wrapped in double quotes; the first and last
                // characters are then stripped, e.g. "\"abc\"" becomes "abc".
                String s1 = wifiinfo.getSSID();
                if(s1 != null && s1.length() >= 3 && s1.startsWith("\""))
                    s1 = s1.substring(1, s1.length() - 1);
                // A match is exactly 10 characters: the three-letter prefix, one unchecked
                // character at index 3, and six hex characters from index 4 on.
                flag = s1 != null && s1.length() == 10 && s1.startsWith("mFi") && Utils.isHex(s1.substring(4));
            }
            if(flag)
                Utils.showToast(discoveryscreen, "Please connect your android to your Wi-Fi network first (disconnect from mFi network).");
            else {
                // Networks accepted by isEligibleNetwork are collected for the spinner. Every scan
                // result is logged as accepted or filtered, with null SSID or capabilities printed
                // as "null".
                ArrayList arraylist = new ArrayList();
                if(discoveryscreen.wifiManager != null) {
                    List list = discoveryscreen.wifiManager.getScanResults();
                    if(list != null) {
                        Log.v("MFI", "Last scan result: " + list.size() + " networks found");
                        Iterator iterator = list.iterator();
                        do {
                            if(!iterator.hasNext())
                                break;
                            ScanResult scanresult = (ScanResult)iterator.next();
                            if(DiscoveryScreen.isEligibleNetwork(arraylist, scanresult)) {
                                StringBuilder stringbuilder = new StringBuilder("ACCEPTED - SSID: ");
                                Object obj;
                                if(scanresult.SSID == null)
                                    obj = "null";
                                else
                                    obj = scanresult.SSID;
                                StringBuilder stringbuilder1 = stringbuilder.append(obj).append(", Capabilities: ");
                                Object obj1;
                                if(scanresult.capabilities == null)
                                    obj1 = "null";
                                else
                                    obj1 = scanresult.capabilities;
                                String s2 = stringbuilder1.append(obj1).append("(Vendor equivalent: ").append(WifiNetwork.securityFrom(scanresult)).append("), Frequency: ").append(String.valueOf(scanresult.frequency)).toString();
                                Log.v("MFI", s2);
                                arraylist.add(new WifiNetwork(scanresult));
                            } else {
                                StringBuilder stringbuilder2 = new StringBuilder("FILTERED - SSID: ");
                                Object obj2;
                                if(scanresult.SSID == null)
                                    obj2 = "null";
                                else
                                    obj2 = scanresult.SSID;
                                StringBuilder stringbuilder3 = stringbuilder2.append(obj2).append(", Capabilities: ");
                                Object obj3;
                                if(scanresult.capabilities == null)
                                    obj3 = "null";
                                else
                                    obj3 = scanresult.capabilities;
                                String s3 = stringbuilder3.append(obj3).append("(Vendor equivalent: ").append(WifiNetwork.securityFrom(scanresult)).append("), Frequency: ").append(String.valueOf(scanresult.frequency)).toString();
                                Log.v("MFI", s3);
                            }
                        } while(true);
                    }
                }
                // From here on, further Adopt taps are ignored while scanning stays true.
                discoveryscreen.scanning = true;
                // The current connection is recorded before the phone may be switched to the
                // device's network below.
                WifiInfo wifiinfo1 = discoveryscreen.wifiManager.getConnectionInfo();
                if(wifiinfo1 != null) {
                    discoveryscreen.currentSsid = wifiinfo1.getSSID();
                    discoveryscreen.homeNetworkId = wifiinfo1.getNetworkId();
                    boolean flag1 = discoveryscreen.isOn24GHzNetwork(wifiinfo1.getBSSID());
                    discoveryscreen.on24GHzNetwork = flag1;
                    Log.v("MFI", "Saving usual wifi id network: " + discoveryscreen.homeNetworkId);
                }
                // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, so the screen stays on
                // during adoption.
                discoveryscreen.getWindow().addFlags(128);
                // A device without an IP is reached through its own network: the scan task is
                // cancelled and finished, and enableNetworkWithSsid gets the device's mac and
                // defaultPassword.
                if(!mpowerdevice.hasIp()) {
                    discoveryscreen.cancelScanTask();
                    discoveryscreen.onScanFinished(true);
                    discoveryscreen.enableNetworkWithSsid(mpowerdevice.mac, mpowerdevice.defaultPassword);
                }
                android.app.AlertDialog.Builder alertdialog$builder = new android.app.AlertDialog.Builder(discoveryscreen);
                alertdialog$builder.setInverseBackgroundForced(true);
                LayoutInflater layoutinflater = discoveryscreen.getLayoutInflater();
                ScanCancelListener scancancellistener = new ScanCancelListener(discoveryscreen);
                alertdialog$builder.setOnCancelListener(scancancellistener);
                View view1 = layoutinflater.inflate(R.layout.adoption_dialog, null);
                PreferenceStore preferencestore = new PreferenceStore(discoveryscreen);
                // rememberEncryption defaults to true and customLogin to false.
                boolean flag2 = preferencestore.getBoolean("rememberEncryption", Boolean.valueOf(true)).booleanValue();
                boolean flag3 = preferencestore.getBoolean("customLogin", Boolean.valueOf(false)).booleanValue();
                CheckBox checkbox = (CheckBox)view1.findViewById(R.id.rememberEncryption);
                checkbox.setChecked(flag2);
                CheckBox checkbox1 = (CheckBox)view1.findViewById(R.id.customLogin);
                // The toggle listener is attached before setChecked, so restoring the saved state
                // also runs it.
                CustomLoginToggleListener customlogintogglelistener = new CustomLoginToggleListener(discoveryscreen, view1);
                checkbox1.setOnCheckedChangeListener(customlogintogglelistener);
                // Saved custom credentials are restored only when rememberEncryption is on and
                // customLogin was saved as true.
                if(flag2) {
                    checkbox1.setChecked(flag3);
                    if(flag3) {
                        EditText edittext = (EditText)view1.findViewById(R.id.mfiUsername);
                        String s4 = preferencestore.getString("customUsername", "admin");
                        edittext.setText(s4);
                        EditText edittext1 = (EditText)view1.findViewById(R.id.mfiPassword);
                        String s5 = preferencestore.getString("customPassword", "admin");
                        edittext1.setText(s5);
                    }
                }
                Spinner spinner = (Spinner)view1.findViewById(R.id.select_wifi);
                // The Adopt button gets a null listener here. ConfirmDialogShowListener receives
                // the dialog, the spinner and the inputs when the dialog is shown.
                alertdialog$builder.setView(view1).setTitle(R.string.select_a_wi_fi_network).setPositiveButton(R.string.adopt, null).setNegativeButton(R.string.cancel, new CancelClickListener(discoveryscreen));
                boolean flag4 = device.hasProFeatures();
                String as[] = DiscoveryScreen.buildNetworkNames(arraylist, flag4);
                ArrayAdapter arrayadapter = new ArrayAdapter(discoveryscreen, android.R.layout.simple_spinner_dropdown_item, as);
                arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(arrayadapter);
                String s7 = preferencestore.getString("otherSsid", null);
                Integer integer = preferencestore.getInt("otherEncryption", Integer.valueOf(-1));
                // Both spinner listeners are attached before setSelection, so the initial
                // selection is delivered to them.
                NetworkSelectedListener networkselectedlistener = new NetworkSelectedListener(discoveryscreen, device, view1, as, s7, integer, arraylist, checkbox);
                spinner.setOnItemSelectedListener(networkselectedlistener);
                // Devices with pro features start at the first entry; others start at the index
                // chosen by findBestNetworkIndex.
                if(device.hasProFeatures())
                    spinner.setSelection(0);
                else
                    spinner.setSelection(discoveryscreen.findBestNetworkIndex(arraylist));
                Spinner spinner1 = (Spinner)view1.findViewById(R.id.other_network_encryption);
                OtherNetworkSelectedListener othernetworkselectedlistener = new OtherNetworkSelectedListener(discoveryscreen, view1, checkbox);
                spinner1.setOnItemSelectedListener(othernetworkselectedlistener);
                // -1 means no encryption was saved. The other-network fields are filled only when
                // both an SSID and an encryption index were saved.
                if(s7 != null && integer.intValue() != -1) {
                    spinner1.setSelection(integer.intValue());
                    EditText edittext2 = (EditText)view1.findViewById(R.id.other_network_ssid);
                    edittext2.setText(s7);
                }
                AlertDialog alertdialog = alertdialog$builder.create();
                ConfirmDialogShowListener confirmdialogshowlistener = new ConfirmDialogShowListener(discoveryscreen, alertdialog, spinner, device, as, arraylist, view1);
                alertdialog.setOnShowListener(confirmdialogshowlistener);
                discoveryscreen.dialog = alertdialog;
                alertdialog.show();
            }
        }
    }
}
