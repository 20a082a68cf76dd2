/*
 * Drives discovery of devices over Wi-Fi and the LAN: each scan registers a broadcast receiver for
 * Wi-Fi scan results, runs a LanDiscoveryTask in parallel, and feeds what is found into the list
 * adapter. The activity also joins a device's own access point. enableNetworkWithSsid disables the
 * other networks and records what it changed, and restoreNetworkState undoes those changes, so the
 * two must be called as a pair. A non-null scanTask marks a running scan, and the scanning flag
 * marks an active session that onPause must undo. The static accessors give the listener and task
 * classes access to this activity's private state.
 */
package com.alvavia.mpower;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.support.v4.view.MenuItemCompat;
import unnamed.PreferenceStore;
import unnamed.DeviceList;
import unnamed.Utils;
import unnamed.MPowerDevice;
import unnamed.WifiNetwork;
import unnamed.LanDiscoveryTask;
import unnamed.DeviceTypeDialogListener;
import unnamed.DiscoveryCancelListener;
import unnamed.ConnectClickListener;
import unnamed.DismissDialogCancelListener;
import unnamed.AddDeviceClickListener;
import unnamed.WifiScanReceiver;
import unnamed.DiscoveryTask;
import unnamed.ScanResultAdapter;
import unnamed.AdoptionTask;
import unnamed.ProgressHelper;

public class DiscoveryScreen extends ActionBarActivity {

	/**
	 * Security labels in a fixed order; the methods in this class compare WifiNetwork.security
	 * against the literal "wep" rather than this array.
	 */
	public static final String[] SECURITY_TYPES = new String[] { "none", "wep", "wpa", "wpa2" };

	private ListView listView;
	public ScanResultAdapter deviceAdapter;
	private WifiScanReceiver scanReceiver;
	public WifiManager wifiManager;
	/**
	 * Refreshed from the WifiManager on every findBestNetworkIndex call.
	 */
	public List configuredNetworks;
	public Boolean loading = false;
	/**
	 * Null means no results yet; startScan and onCreate reset it, and setScanResults fills it.
	 */
	public List scanResults = null;
	public ProgressHelper connectDialog;
	public String currentSsid;
	/**
	 * Null or -1 means restoreNetworkState has no home network to switch back to.
	 */
	public Integer homeNetworkId = null;
	/**
	 * Set only on API levels below 11, when enableNetworkWithSsid turned the static-IP system
	 * setting off; restoreNetworkState turns it back on.
	 */
	private boolean restoreStaticIp = false;
	private ImageView refreshButton;
	private MenuItem refreshMenuItem;
	private Animation rotateAnimation;
	public AlertDialog dialog = null;
	/**
	 * True while a session is active; onPause restores the network only when this is set, and
	 * restoreNetworkState clears it.
	 */
	public Boolean scanning = false;
	/**
	 * Id of a network that enableNetworkWithSsid had to add; restoreNetworkState removes it again.
	 */
	private Integer addedNetworkId = null;
	/**
	 * Non-null while a scan runs; tryAgain and the refresh item check it so that a second scan is
	 * not started on top of the first.
	 */
	private LanDiscoveryTask scanTask = null;
	private DiscoveryTask connectTask;
	private AdoptionTask adoptionTask;
	public boolean fromWizard = false;
	/**
	 * Holds only networks that were not already disabled, so restoring them does not re-enable
	 * networks the user had switched off; cleared at the start of each enableNetworkWithSsid call.
	 */
	private ArrayList disabledNetworkIds = new ArrayList();
	private PreferenceStore prefs;
	public DeviceList deviceList;
	private HashMap itemMap;
	
	public boolean on24GHzNetwork;

	public static Boolean isLoading(DiscoveryScreen activity) {
		return activity.loading;
	}

	/**
	 * Returns the stored list so a caller can assign and use it in one expression; the other
	 * setters below work the same way.
	 */
	public static List setScanResults(DiscoveryScreen activity, List list) {
		activity.scanResults = list;
		return list;
	}

	public static DiscoveryTask setConnectTask(DiscoveryScreen activity, DiscoveryTask task) {
		activity.connectTask = task;
		return task;
	}

	public static AdoptionTask setAdoptionTask(DiscoveryScreen activity, AdoptionTask task) {
		activity.adoptionTask = task;
		return task;
	}

	public static ScanResultAdapter getDeviceAdapter(DiscoveryScreen activity) {
		return activity.deviceAdapter;
	}

	public static DeviceList getDeviceList(DiscoveryScreen activity) {
		return activity.deviceList;
	}

	/**
	 * The adoption task is cancelled before the network is restored, so it stops before the original
	 * networks come back.
	 */
	public static void stopAdoptionAndRestoreNetwork(DiscoveryScreen activity) {
		activity.cancelAdoptionTask();
		activity.restoreNetworkState();
	}

	public static AdoptionTask getAdoptionTask(DiscoveryScreen activity) {
		return activity.adoptionTask;
	}

	public static DiscoveryTask getConnectTask(DiscoveryScreen activity) {
		return activity.connectTask;
	}

	public static void openAddRemoteDialog(DiscoveryScreen activity) {
		activity.showAddRemoteDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view is built here, but scanning waits for onResume, which runs after every onCreate
		// and after each return to the screen.
		deviceList = new DeviceList(this);
		itemMap = new HashMap();

		setContentView(R.layout.discovery_list);

		listView = (ListView) findViewById(R.id.discoveryList);
		deviceAdapter = new ScanResultAdapter(this, new ArrayList());
		listView.setAdapter(deviceAdapter);
		listView.setEmptyView(findViewById(R.id.emptyList));
		scanReceiver = new WifiScanReceiver(this);
		// Inflated with no parent; while a scan runs, updateRefreshAnimation puts this view in
		// place of the refresh menu item.
		refreshButton = (ImageView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.refresh_button, null);
		setTitle("Discovery");

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		// Repeats until onScanFinished clears the action view, because the scan has no known end
		// time.
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		prefs = new PreferenceStore(this);
		scanResults = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Prefers the current SSID, then configured networks in their listed order, and falls back to
	 * index 0. The configured networks are read here rather than in startScan, which may run while
	 * Wi-Fi is still off.
	 */
	public final int findBestNetworkIndex(ArrayList buildNetworkNames) {
		int idx;

		if (currentSsid != null) {
			idx = Utils.indexOfName(buildNetworkNames, currentSsid);
			if (idx >= 0) {
				return idx;
			}
		}

		// A negative index from indexOfName is treated as not found, both here and for the current
		// SSID above.
		configuredNetworks = wifiManager.getConfiguredNetworks();
		for (Object o : configuredNetworks) {
			WifiConfiguration network = (WifiConfiguration) o;
			if ((idx = Utils.indexOfName(buildNetworkNames, network.SSID)) >= 0) {
				return idx;
			}
		}

		// When the names come from buildNetworkNames with a placeholder, index 0 is "Disable
		// Wi-Fi"; without one, it is the first scanned SSID.
		return 0;
	}

	// User tapped the "Try again" button
	public void tryAgain(View view) {
		if (scanTask == null) {
			startScan(true);
		}
	}

	
	/**
	 * enableWifi is true only for user actions (Try again, refresh), which may switch Wi-Fi on;
	 * onResume passes false, so it only reports that Wi-Fi is off.
	 */
	private void startScan(final boolean enableWifi) {
		scanResults = null;
		loading = false;
		deviceAdapter.clear();

		boolean scan = false;
		// Fetched before isWifiApEnabled, which calls into this manager.
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		// A device acting as a hotspot cannot scan, so the tethering check comes before the Wi-Fi
		// state check.
		if (isWifiApEnabled()) {
			Utils.showToast(this, R.string.please_disable_wi_fi_tethering_to_scan_for_new_devices_and_try_again);
		} else {
			if (wifiManager == null || !wifiManager.isWifiEnabled()) {
				if (enableWifi) {
					if (wifiManager != null) {
						if (!wifiManager.isWifiEnabled()) {
							// A true result only means the request was accepted, so the scan below
							// is requested while Wi-Fi may still be starting.
							if (wifiManager.setWifiEnabled(true)) {
								scan = true;
							} else {
								Utils.showToast(this, R.string.please_enable_wi_fi_to_scan_for_new_devices_and_try_again);
							}
						} else {
							scan = true;
						}
					} else {
						Utils.showToast(this, R.string.please_enable_wi_fi_to_scan_for_new_devices_and_try_again);
					}
				} else {
					Utils.showToast(this, R.string.please_enable_wi_fi_to_scan_for_new_devices_and_try_again);
				}
			} else {
				scan = true;
			}
		}

		if (scan) {
			// Registered before startScan so the results broadcast is not missed; onScanFinished
			// unregisters it.
			this.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			wifiManager.startScan();

			// Start the threaded discovery as well
			if (Build.VERSION.SDK_INT >= 11) {
				// From API 11, plain execute() runs AsyncTasks one at a time, so the thread pool
				// executor keeps this task from waiting behind other tasks.
				scanTask = new LanDiscoveryTask(this);
				scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				scanTask = new LanDiscoveryTask(this);
				scanTask.execute();
			}
			// Does nothing if the menu is not created yet; onCreateOptionsMenu then starts the
			// animation itself because scanTask is set.
			updateRefreshAnimation();
			findViewById(R.id.notFoundList).setVisibility(View.GONE);
			findViewById(R.id.finishedList).setVisibility(View.GONE);
			findViewById(R.id.scanningList).setVisibility(View.VISIBLE);
			
		} else {
			((TextView) findViewById(R.id.scanStatus)).setText("Wi-Fi is disabled. Click Try again button to enable Wi-Fi");
			findViewById(R.id.hint).setVisibility(View.GONE);
			findViewById(R.id.notFoundList).setVisibility(View.VISIBLE);
			findViewById(R.id.scanningList).setVisibility(View.GONE);
			findViewById(R.id.finishedList).setVisibility(View.GONE);
		}
	}

	private Boolean isWifiApEnabled() {
		Boolean isWifiApEnabled = false;
		try {
			// isWifiApEnabled is a hidden method reached by reflection. Any failure, including a
			// null wifiManager, lands in the catch and counts as tethering off, so the scan goes
			// ahead.
			Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			isWifiApEnabled = (Boolean) method.invoke(wifiManager);
		} catch (Throwable th) {
			isWifiApEnabled = false;
		}
		return isWifiApEnabled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.discovery_screen, menu);
		refreshMenuItem = menu.findItem(R.id.action_refresh);
		// The menu can be created after onResume has already started a scan, so the spinner is
		// attached here in that case.
		if (scanTask != null) {
			updateRefreshAnimation();
		}

		return true;
	}

	public void goBack(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The viewId extra (2 from the wizard, 1 otherwise) tells MainActivity which view to show;
		// CLEAR_TOP reuses an existing MainActivity instance and removes the activities above it.
		if (fromWizard) {
			intent.putExtra("viewId", 2);
		} else {
			intent.putExtra("viewId", 1);
		}
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			goBack(null);
			return true;
		} else if (id == R.id.action_filter) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Show");
			builder.setItems(getResources().getStringArray(R.array.discovery_filter_items), new DeviceTypeDialogListener(this));
			builder.show();
		} else if (id == R.id.action_add_remote) {
			showAddRemoteDialog();
		} else if (id == R.id.send_debug_log) {
			Utils.sendDebugEmail(this, deviceList);
		} else if (id == R.id.action_refresh) {
			// A refresh request while a scan runs is ignored, as in tryAgain.
			if (scanTask == null) {
				startScan(true);
			}
		}
		// Every branch except home falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	private void showAddRemoteDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View viewInflated = inflater.inflate(R.layout.custom_device_dialog, null);
		final EditText username = (EditText) viewInflated.findViewById(R.id.loginUsername);
		final EditText password = (EditText) viewInflated.findViewById(R.id.loginPassword);
		final EditText hostname = (EditText) viewInflated.findViewById(R.id.loginHostname);
		final EditText port = (EditText) viewInflated.findViewById(R.id.loginPort);
		// This local store hides the field of the same name and is handed to ConnectClickListener.
		final PreferenceStore prefs = new PreferenceStore(DiscoveryScreen.this);
		final CheckBox remember = (CheckBox) viewInflated.findViewById(R.id.rememberCustomDevice);
		// The same "rememberEncryption" flag (default true) decides whether the saved
		// remote-device fields are loaded and sets the checkbox's first state.
		final boolean rememberDevice = prefs.getBoolean("rememberEncryption", true);
		remember.setChecked(rememberDevice);
		if (rememberDevice) {
			hostname.setText(prefs.getString("customHostname", "192.168.1.20"));
			// The port is stored as an int and shown as text; the default is 22.
			port.setText(prefs.getInt("customPort", 22).toString());
			username.setText(prefs.getString("customUsername", "admin"));
			password.setText(prefs.getString("customPassword", "admin"));
		} else {
			hostname.setText("192.168.1.20");
			port.setText("22");
			username.setText("admin");
			password.setText("admin");
		}

		AlertDialog.Builder customDeviceDialog = new AlertDialog.Builder(DiscoveryScreen.this);
		customDeviceDialog.setInverseBackgroundForced(true);
		// The back key cancels through DiscoveryCancelListener, while the Cancel button has no
		// listener and only closes the dialog.
		customDeviceDialog.setOnCancelListener(new DiscoveryCancelListener(this));
		customDeviceDialog.setTitle("Add a new Remote Device");
		customDeviceDialog.setView(viewInflated);
		customDeviceDialog.setCancelable(true);
		customDeviceDialog.setNegativeButton("Cancel", null);
		customDeviceDialog.setPositiveButton("Add", new ConnectClickListener(this,
			prefs, remember, hostname, port, username, password));

		customDeviceDialog.show();
	}

	/**
	 * Only sets up the progress dialog; no connection is started here. Any earlier dialog is
	 * dismissed first so that two are never shown.
	 */
	public final void connectToDevice(int messageId, boolean tryTelnet) {
		dismissConnectDialog();
		connectDialog = new ProgressHelper(DiscoveryScreen.this, messageId);
		if (!tryTelnet) {
			// Without telnet the user can cancel the dialog and DismissDialogCancelListener
			// handles it; with telnet, cancelling gets no listener.
			connectDialog.setCancelListener(new DismissDialogCancelListener(this, tryTelnet));
		} else {
			connectDialog.setCancelListener(null);
		}
	}

	public final void updateEncryptionViews(View v, WifiNetwork scanResult, CheckBox remember) {
		// Any secured network that is not "wep" is treated as WPA and gets the WPA password panel.
		if (scanResult.isSecured()) {
			if (scanResult.security.equals("wep")) {
				if (remember.isChecked()) {
					((EditText) v.findViewById(R.id.passwordWep)).setText(prefs.getStoredKey(scanResult.ssid));
					RadioGroup rg = ((RadioGroup) v.findViewById(R.id.wepAuthType));
					// WEP settings are stored per SSID under "e.<ssid>.<field>", e.g.
					// "e.Lab.authType" for SSID Lab; when prefs.prefs is null, each field falls
					// back to its default.
					final boolean isShared = prefs.prefs != null
						? prefs.prefs.getBoolean("e." + scanResult.ssid + ".authType", false) : false;
					rg.check(isShared ? R.id.wepAuthTypeShared : R.id.wepAuthTypeOpen);
					Spinner s = (Spinner) v.findViewById(R.id.wepKeyLength);
					int keyLength = prefs.prefs != null
						? prefs.prefs.getInt("e." + scanResult.ssid + ".keyLength", 64) : 64;
					// Spinner position 0 is a 64-bit key; any other stored length selects position
					// 1.
					s.setSelection(keyLength == 64 ? 0 : 1);
					s = (Spinner) v.findViewById(R.id.wepKeyType);
					boolean isHex = prefs.prefs != null
						? prefs.prefs.getBoolean("e." + scanResult.ssid + ".isHex", false) : false;
					// Position 0 is a hex key and position 1 is the other key type.
					s.setSelection(isHex ? 0 : 1);
					s = (Spinner) v.findViewById(R.id.wepKeyIndex);
					int keyIndex = prefs.prefs != null
						? prefs.prefs.getInt("e." + scanResult.ssid + ".keyIndex", 1) : 1;
					// The stored key index starts at 1 and spinner positions start at 0, so a
					// stored 3 selects position 2.
					s.setSelection(keyIndex - 1);
				}
				v.findViewById(R.id.encryption_wep).setVisibility(View.VISIBLE);
				v.findViewById(R.id.encryption_wpa).setVisibility(View.GONE);
			} else {
				if (remember.isChecked()) {
					((EditText) v.findViewById(R.id.passwordWpa)).setText(prefs.getStoredKey(scanResult.ssid));
				}
				v.findViewById(R.id.encryption_wpa).setVisibility(View.VISIBLE);
				v.findViewById(R.id.encryption_wep).setVisibility(View.GONE);
			}
			v.findViewById(R.id.rememberEncryption).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.encryption_wpa).setVisibility(View.GONE);
			v.findViewById(R.id.encryption_wep).setVisibility(View.GONE);
			v.findViewById(R.id.rememberEncryption).setVisibility(View.GONE);
		}
	}

	// Prompts for a device name.
	public final void showRenameDialog(final MPowerDevice d) {
		// The OK button passes both the input field and the device to AddDeviceClickListener,
		// which reads the name.
		AlertDialog.Builder alert = new AlertDialog.Builder(DiscoveryScreen.this);
		alert.setTitle("Device Name");
		alert.setMessage("Enter new device name. Leave blank for loading socket names from the device.");

		// Set an EditText view to get user input
		final EditText input = new EditText(DiscoveryScreen.this);
		input.setSingleLine();
		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok,
			new AddDeviceClickListener(this, input, d));

		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	/**
	 * Turns off all networks except the one with the given SSID, adding it as an open network if needed,
	 * and enables it.
	 * <p>
	 * The disabled networks are remembered so that they can be re-enabled later.
	 */
	public final boolean enableNetworkWithSsid(String bssid, String ssid) {
		boolean success = true;
		int foundNetworkId = -1;
		disabledNetworkIds.clear();

		for (WifiConfiguration configuredWifi : wifiManager.getConfiguredNetworks()) {
			// Configured SSIDs are stored with surrounding quotes, so an ssid of Lab matches the
			// stored value "Lab" in quotes.
			if (configuredWifi.SSID != null && configuredWifi.SSID.equals("\"" + ssid + "\"")) {
				foundNetworkId = configuredWifi.networkId;
			} else if (configuredWifi.status != WifiConfiguration.Status.DISABLED) {
				disabledNetworkIds.add(configuredWifi.networkId);
				wifiManager.disableNetwork(configuredWifi.networkId);
				Log.d("MFI", "disabling network " + configuredWifi.networkId + " Status: " + configuredWifi.status);
			}
		}

		if (foundNetworkId == -1) {
			// Add the network as an open one
			WifiConfiguration configuredWifi = new WifiConfiguration();
			configuredWifi.SSID = "\"" + ssid + "\"";
			// The bssid parameter is used only when the network has to be added.
			configuredWifi.BSSID = bssid;
			// The high priority makes this network win over the others when the supplicant picks
			// one.
			configuredWifi.priority = 99998;
			configuredWifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			foundNetworkId = wifiManager.addNetwork(configuredWifi);
			Log.d("MFI", "add Network returned " + foundNetworkId);

			if (foundNetworkId != -1) {
				addedNetworkId = foundNetworkId;	// removed again when the network state is restored
			}
		}

		if (foundNetworkId == -1) {
			success = false;
		} else {
			// Below API 11 a static IP setting would stop the device's network from handing out an
			// address, so it is turned off and flagged for restore.
			if (Build.VERSION.SDK_INT < 11) {
				try {
					if (Settings.System.getInt(this.getContentResolver(), "wifi_use_static_ip") == 1) {
						restoreStaticIp = true;
						Settings.System.putInt(this.getContentResolver(), "wifi_use_static_ip", 0);
					}
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Passing true also disables every other network, so the phone joins only this one.
			success = wifiManager.enableNetwork(foundNetworkId, true);

			// Force a reconnect
			wifiManager.reconnect();
			Log.d("MFI", "enableNetwork returned " + success);

			if (!success) {
				// Try 500ms later
				try {
					// Blocks the calling thread for 500 ms before one retry; the result of the
					// second try is returned.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				success = wifiManager.enableNetwork(foundNetworkId, true);
				Log.d("MFI", "enableNetwork returned " + success);
			}
		}

		return success;
	}

	public final void onScanFinished(boolean showHint) {
		// Make sure we don't process scan results twice
		try {
			// unregisterReceiver throws if the receiver is not registered, so a second call, or a
			// call after startScan failed, returns here and leaves the screen unchanged.
			unregisterReceiver(scanReceiver);
		} catch (Exception ignore) {
			return;
		}

		Log.v("MFI", "Finishing discovery scan");
		// Clearing the task lets tryAgain and refresh start a new scan.
		scanTask = null;

		if (refreshMenuItem != null && MenuItemCompat.getActionView(refreshMenuItem) != null) {
			MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		((TextView) findViewById(R.id.scanStatus)).setText("No new MPower devices found");
		// onPause passes false, so leaving the screen finishes the scan without showing the
		// not-found hint.
		if (showHint) {
			findViewById(R.id.hint).setVisibility(View.VISIBLE);
			findViewById(R.id.notFoundList).setVisibility(View.VISIBLE);
			findViewById(R.id.scanningList).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passes false so returning to the screen never switches Wi-Fi on without the user asking.
		startScan(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The task is cancelled before onScanFinished so that the receiver is removed and the
		// spinner stops on every pause.
		cancelScanTask();
		onScanFinished(false);

    	if (scanning) {
	    	// Process the cancel
	    	dismissConnectDialog();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
	    	cancelAdoptionTask();

	    	// Make sure we restore the network when paused during control
			restoreNetworkState();
    	}
	}

	/**
	 * Example: two results with a placeholder give a length of 2+1+1=4, i.e. ["Disable Wi-Fi", A,
	 * B, "-- other network --"]; without the placeholder, the length is 3.
	 */
	public static String[] buildNetworkNames(ArrayList scanResults, boolean addFirstPlaceholder) {
		int offset = addFirstPlaceholder ? 1 : 0;
		String[] items = new String[scanResults.size() + offset + 1];
		if (addFirstPlaceholder) {
			items[0] = "Disable Wi-Fi";
		}
		for (int j = 0; j < scanResults.size(); j++) {
			items[j + offset] = ((WifiNetwork) scanResults.get(j)).ssid;
		}
		items[items.length - 1] = "-- other network --";
		return items;
	}

	public final void cancelScanTask() {
		if (scanTask != null && !scanTask.isCancelled()) {
			// cancel(false) does not interrupt a running background thread; the field is cleared
			// at once, so a new task can start before the old one stops.
			scanTask.cancel(false);
			scanTask = null;
		}
	}

	private void cancelAdoptionTask() {
		if (adoptionTask != null && !adoptionTask.isCancelled()) {
			adoptionTask.cancel(false);
			adoptionTask = null;
		}
	}

	public final void cancelConnectTask() {
		if (connectTask != null && !connectTask.isCancelled()) {
			connectTask.cancel(false);
			connectTask = null;
		}
	}

	public final void dismissConnectDialog() {
		// connectDialog.dialog must already exist; an IllegalArgumentException thrown by dismiss
		// is ignored.
		if (connectDialog != null && connectDialog.dialog.isShowing()) {
			try {
				connectDialog.dismiss();
			} catch (IllegalArgumentException dontCare) {
			}
		}
	}

	public final void restoreNetworkState() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The steps undo enableNetworkWithSsid in order: remove the added network, re-enable the
		// disabled ones without connecting (false), then connect to the home network.
		if (wifiManager != null && addedNetworkId != null) {
			wifiManager.removeNetwork(addedNetworkId);
			addedNetworkId = null;
		}
		if (wifiManager != null && disabledNetworkIds.size() != 0) {
			for (int networkId : (ArrayList<Integer>) disabledNetworkIds) {
				wifiManager.enableNetwork(networkId, false);
			}
		}
		if (wifiManager != null && wifiManager.isWifiEnabled() && homeNetworkId != null && homeNetworkId != -1) {
			// Only switch back if not already on the home network
			Log.v("MFI", "Changing network to home AP: " + homeNetworkId);
			WifiInfo currentNetwork = wifiManager.getConnectionInfo();
			// The Integer homeNetworkId is unboxed here; it was checked for null above.
			if (currentNetwork == null || currentNetwork.getNetworkId() != homeNetworkId) {
				wifiManager.enableNetwork(homeNetworkId, true);
			}
		}
		if (restoreStaticIp) {
			Settings.System.putInt(this.getContentResolver(), "wifi_use_static_ip", 1);
			restoreStaticIp = false;
		}
		// Clearing these also resets the session, so onPause does not restore a second time.
		adoptionTask = null;
		scanning = false;
	}

	public static boolean isEligibleNetwork(ArrayList list, ScanResult scanResult) {
		String security = WifiNetwork.securityFrom(scanResult);
		// Keeps networks with a known security type, a frequency of at most 3000 MHz (the 2.4 GHz
		// band) and a non-empty SSID. It skips a 10-character SSID that starts with "mFi" when
		// Utils.isHex accepts its last six characters.
		if (security != null && scanResult.frequency <= 3000 && scanResult.SSID != null && scanResult.SSID.length() != 0
			&& (scanResult.SSID.length() != 10 || !scanResult.SSID.startsWith("mFi") || !Utils.isHex(scanResult.SSID.substring(4)))	// exclude devices that might already be set up
			) {
			if (list.size() != 0) {
				for (Object li : list) {
					WifiNetwork scanResult2 = (WifiNetwork) li;
					// A network whose SSID and security match an entry already in the list is a
					// duplicate; the same SSID with different security is kept.
					if (scanResult.SSID.equals(scanResult2.ssid) && security.equals(scanResult2.security)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	public final boolean isOn24GHzNetwork(String BSSID) {
		if (wifiManager != null) {
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults != null) {
				for (ScanResult s : scanResults) {
					if (s.BSSID.equals(BSSID)) {
						// Uses below 3000 MHz, while isEligibleNetwork uses at most 3000 MHz. An
						// unknown BSSID or a missing manager falls through to true.
						return s.frequency < 3000;
					}
				}
			}
			Log.v("MFI", "Unable to find current network wireless frequency!");
		}
		return true;
	}

	public final boolean isConnectedToWifi() {
		if (wifiManager != null) {
			WifiInfo currentNetwork = wifiManager.getConnectionInfo();
			// getNetworkId returns -1 when not associated with any network, so that case counts as
			// not connected.
			if (currentNetwork != null && currentNetwork.getNetworkId() >= 0) {
				return true;
			}
		}
		return false;
	}

	// Filters the list by the given comma-separated device type prefixes; null shows everything.
	public static void setAdapterFilter(DiscoveryScreen activity, String deviceTypes) {
		// split does not trim, so "a, b" yields "a" and " b".
		activity.deviceAdapter.filterPrefixes = deviceTypes == null ? null : deviceTypes.split(",");
		activity.deviceAdapter.applyFilter();
	}

	private void updateRefreshAnimation() {
		// Needs both the inflated button and the created menu item; the rotating view replaces the
		// item's icon until onScanFinished removes it.
		if (refreshButton != null && refreshMenuItem != null) {
			refreshButton.startAnimation(rotateAnimation);
			MenuItemCompat.setActionView(refreshMenuItem, refreshButton);
		}
	}
}
