/*
 * Adopts a device onto a Wi-Fi network on a background thread. doInBackground calls runAdoption,
 * which retries the adopt write on the device for up to 70 attempts. It returns null on success or
 * an exception naming the failure. For devices with a second SSID, it waits after the write and
 * then polls the device for its address on the target network before calling changeNetwork.
 * onProgressUpdate puts status strings into the screen's connect dialog. onPostExecute restores
 * network state and turns the result into a toast; on success it either opens the rename dialog or
 * offers to join a saved configuration of the target network.
 */
package unnamed;

import android.app.AlertDialog;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.util.Log;

import com.jcraft.jsch.JSchException;
import com.alvavia.mpower.DiscoveryScreen;
import com.alvavia.mpower.R;

import java.util.Iterator;

public final class AdoptionTask extends AsyncTask {
    /**
     * Counts passes of the outer retry loop over the whole task and is never reset, so the
     * 70-attempt limit covers every retry together.
     */
    private int attempts = 0;

    private MPowerDevice device = null;

    private DiscoveryScreen screen;

    /**
     * Target network: its credentials go to the device, and its ssid is matched against the
     * phone's configured networks after success.
     */
    WifiNetwork network;

    public AdoptionTask(DiscoveryScreen discoveryScreen, WifiNetwork wifiNetwork, MPowerDevice mPowerDevice) {
        this.screen = discoveryScreen;
        this.network = wifiNetwork;
        this.device = mPowerDevice;
    }

    /**
     * Returns null on success. It returns a new CommandException when cancelled, when attempts run
     * out or when polling times out. DeflateException and AuthException are returned unchanged,
     * while MissingConfigException and a caught CommandException start another attempt.
     */
    private Exception runAdoption() {
        String wlanIp = null;
        while (!isCancelled() && this.attempts < 70) {
            try {
                Log.v("MFI", "Adopting device ...");
                this.attempts++;
                // Runs only on exactly the 30th attempt: if the device still has no IP, the
                // phone's Wi-Fi is asked to reassociate once.
                if (this.attempts == 30 && !this.device.hasIp()) {
                    Log.v("MFI", "Force wifi reassociation");
                    this.screen.wifiManager.reassociate();
                }
                String mac = this.device.adopt(this.network);
                Log.v("MFI", "Adopt write finished");
                // Without a second SSID the network change is applied straight after the adopt
                // write and success is reported with no polling; wlanIp is still null here unless
                // an earlier pass set it.
                if (!this.device.hasSecondSsid) {
                    this.device.changeNetwork(mac, wlanIp, this.network.username, this.network.password);
                    return null;
                }
                try {
                    // Fixed 20-second pause after the write before polling starts; an interrupt
                    // only cuts the wait short.
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                }
                // Credentials are copied onto the device object only when either differs from
                // "ubnt"; if both equal it, the device keeps the ones it has.
                if (!this.network.username.equals("ubnt") || !this.network.password.equals("ubnt")) {
                    this.device.password = this.network.password;
                    this.device.username = this.network.username;
                }
                publishProgress(new Integer[]{R.string.connecting_to_wifi});
                // Counts JSchException failures during this poll; every 8th one triggers a Wi-Fi
                // check and resets the count to 0.
                int failures = 0;
                // Poll the device until it reports the address it got on the target network
                for (int remaining = 75; ; remaining--) {
                    // The CommandException is returned, not thrown, so a poll timeout ends
                    // runAdoption without another outer attempt; with about one second per pass
                    // this allows roughly 75 polls.
                    if (remaining <= 0 || isCancelled()) {
                        return new CommandException();
                    }
                    Log.v("MFI", "Getting status.cgi page");
                    try {
                        // On a JSchException wlanIp keeps its previous value, so the checks below
                        // see the last result; a null result then sleeps a second time, about 2 s
                        // in total.
                        wlanIp = this.device.fetchWlanIp();
                    } catch (JSchException e) {
                        e.printStackTrace();
                        failures++;
                        if (failures == 8) {
                            // Only non-Pro models get the reconnect, and only when the phone has
                            // lost its Wi-Fi connection.
                            if (!this.device.isProModel()) {
                                DiscoveryScreen discoveryScreen = this.screen;
                                if (discoveryScreen.wifiManager != null && !discoveryScreen.isConnectedToWifi()) {
                                    Log.v("MFI", "Reconnecting to MFI adoption AP");
                                    discoveryScreen.wifiManager.reconnect();
                                }
                            }
                            failures = 0;
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e1) {
                        }
                    }
                    Log.v("MFI", "Status.cgi page received, IP: " + (wlanIp == null ? "NULL" : wlanIp));
                    // null means no status yet and "0" means the device has joined but has no
                    // address. Either case waits a second and polls again; any other value is the
                    // address passed to changeNetwork.
                    if (wlanIp == null) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                    } else if (wlanIp.equals("0")) {
                        publishProgress(new Integer[]{R.string.connected_obtaining_address});
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        this.device.changeNetwork(mac, wlanIp, this.network.username, this.network.password);
                        this.device.controlled = true;
                        this.device.adoptionStarted = false;
                        return null;
                    }
                }
            } catch (MissingConfigException e) {
                // retry right away
            } catch (DeflateException e) {
                // Ends adoption at once; onPostExecute reports it as a weak Wi-Fi signal.
                return e;
            } catch (CommandException e) {
                // Short 500 ms pause, then the next outer attempt if attempts and cancellation
                // allow.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e1) {
                }
            } catch (AuthException e) {
                // Marks the device controlled and stops; onPostExecute reports it as already
                // adopted.
                this.device.controlled = true;
                return e;
            }
        }
        // Reached when cancelled or after 70 attempts without success or a terminal error.
        return new CommandException();
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return runAdoption();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Exception exc = (Exception) obj;
        // Runs before the cancel check, so network state is restored even for a cancelled task.
        this.screen.restoreNetworkState();
        if (!isCancelled()) {
            DiscoveryScreen discoveryScreen = this.screen;
            MPowerDevice mPowerDevice = this.device;
            WifiNetwork wifiNetwork = this.network;
            discoveryScreen.dismissConnectDialog();
            if (exc != null) {
                // Each failure type gets its own toast; only the AuthException case refreshes the
                // device list, and only unknown types print a stack trace.
                if (exc instanceof AuthException) {
                    Utils.showToast(discoveryScreen, "Adoption was not successful. Device was already adopted.");
                    discoveryScreen.deviceAdapter.notifyDataSetChanged();
                    return;
                } else if (exc instanceof DeflateException) {
                    Utils.showToast(discoveryScreen, "Adoption was not successful. Wi-Fi signal of your access point is weak.");
                    return;
                } else if (exc instanceof CommandException) {
                    Utils.showToast(discoveryScreen, "Adoption was not successful. The app was unable to connect to the MPower device.");
                    return;
                } else {
                    Utils.showToast(discoveryScreen, "Adoption was not successful. Reason unknown.");
                    exc.printStackTrace();
                    return;
                }
            }
            Utils.showToast(discoveryScreen, "Device adopted");
            discoveryScreen.deviceAdapter.notifyDataSetChanged();
            discoveryScreen.fromWizard = true;
            // Goes straight to the rename dialog when there is no wifiManager, when Wi-Fi is
            // connected, or when homeNetworkId is not -1; otherwise it looks for a saved
            // configuration to reconnect with.
            if (discoveryScreen.wifiManager == null || discoveryScreen.isConnectedToWifi() || discoveryScreen.homeNetworkId.intValue() != -1) {
                discoveryScreen.showRenameDialog(mPowerDevice);
                return;
            }
            int networkId = -1;
            Iterator it = discoveryScreen.configuredNetworks.iterator();
            while (it.hasNext()) {
                WifiConfiguration wifiConfiguration = (WifiConfiguration) it.next();
                // Saved SSIDs may be quoted, so the first and last characters are stripped when
                // the first is a quote: "\"Home\"" becomes Home before comparing.
                String substring = wifiConfiguration.SSID.startsWith("\"") ? wifiConfiguration.SSID.substring(1, wifiConfiguration.SSID.length() - 1) : wifiConfiguration.SSID;
                if (!wifiNetwork.ssid.equals(substring)) {
                    continue;
                }
                if (!wifiNetwork.isSecured()) {
                    // Bit 0 of allowedKeyManagement is KeyMgmt.NONE and bit 1 of
                    // allowedAuthAlgorithms is AuthAlgorithm.SHARED, so this accepts open
                    // configurations without shared-key auth.
                    if (wifiConfiguration.allowedKeyManagement.get(0) && !wifiConfiguration.allowedAuthAlgorithms.get(1)) {
                        networkId = wifiConfiguration.networkId;
                        break;
                    }
                } else {
                    if (wifiNetwork.isWpa() && !wifiConfiguration.allowedKeyManagement.get(0)) {
                        networkId = wifiConfiguration.networkId;
                        break;
                    }
                    if (wifiNetwork.isWep() && wifiConfiguration.allowedAuthAlgorithms.get(1)) {
                        networkId = wifiConfiguration.networkId;
                        break;
                    }
                }
                // An SSID match that fits none of the security checks above is still taken, so the
                // first configuration with that SSID ends the search.
                networkId = wifiConfiguration.networkId;
                break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(discoveryScreen);
            builder.setTitle("Wi-Fi is not connected");
            builder.setCancelable(false);
            // With no match the user only gets an OK button; with a match the found networkId goes
            // to NetworkConnectDialogListener on yes.
            if (networkId == -1) {
                builder.setMessage("Please connect to Wi-Fi network to finish the adoption");
                builder.setPositiveButton(android.R.string.ok, new DeviceSelectDialogListener(discoveryScreen, mPowerDevice)).show();
                return;
            }
            builder.setMessage("Do you want to connect to " + wifiNetwork.ssid + "?");
            builder.setNegativeButton(android.R.string.no, new DeviceConfirmDialogListener(discoveryScreen, mPowerDevice));
            builder.setPositiveButton(android.R.string.yes, new NetworkConnectDialogListener(discoveryScreen, networkId, mPowerDevice)).show();
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] objArr) {
        // messages[0] is a string resource id from publishProgress; the dialog text changes only
        // while the connect dialog exists and is showing.
        Integer[] messages = (Integer[]) objArr;
        if (!isCancelled()) {
            DiscoveryScreen discoveryScreen = this.screen;
            Integer message = messages[0];
            if (discoveryScreen.connectDialog != null && discoveryScreen.connectDialog.dialog.isShowing()) {
                discoveryScreen.connectDialog.dialog.setMessage(discoveryScreen.getString(message.intValue()));
            }
        }
    }
}
