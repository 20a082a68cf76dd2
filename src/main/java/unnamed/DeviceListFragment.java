/*
 * Shows the devices held by MainActivity in a list and runs per-device actions from the context
 * menu: rename, remove, settings, firmware check and IP display. For settings, loadSettings starts
 * a SwitchUpdateTask under a cancelable progress dialog. The task reports back through onComplete,
 * which either asks for new credentials or builds the settings dialog, whose Save button hands the
 * inputs to SaveSettingsListener. Login retries carry a flow number so LoginRetryListener can
 * resume the interrupted action. onResume starts a self-reposting IP refresh on refreshHandler and
 * a background firmware-version thread; onPause cancels the settings task, interrupts that thread,
 * removes the refresh and dismisses the progress dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavia.mpower.MainActivity;
import com.alvavia.mpower.R;
import com.alvavia.mpower.SchedulingScreen;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Device list UI
 */
public final class DeviceListFragment extends Fragment implements OperationCallback {
    /** Current device list */
    DeviceList deviceStore;

    /** UI handler */
    Handler handler;

    /**
     * Background thread started by startDeviceRefresh. It stays null until the first onResume, and
     * onPause interrupts whichever thread was started last.
     */
    Thread refreshThread = null;

    ListView deviceListView;
    /**
     * Built over deviceStore.devices; the remove and rename actions call notifyDataSetChanged
     * after changing that list so the rows match it.
     */
    DeviceListAdapter deviceAdapter;

    /** IP Refresh task - finds device IP on the network */
    IpRefreshTask ipFetchTask;

    /** Settings load async task */
    SwitchUpdateTask loadSettingsTask;
    /** Address geolocation task */
    GeolocationTask geolocationTask = null;

    /** Firmware upgrade task */
    FirmwareUpgradeTask firmwareUpdateTask = null;

    /** Progress dialog for loading settings */
    ProgressHelper progressDialog;

    /** Device waiting for the scheduling screen result */
    MPowerDevice pendingDevice = null;

    /** Schedules the periodic IP refresh */
    Handler refreshHandler = new Handler();

    /** Periodic IP refresh */
    private Runnable refreshRunnable = new RefreshRunnable(this);

    /** Time of last device refresh */
    long lastRefreshTime = 0L;

    /**
     * Get parsed device settings
     *
     * @param mPowerDevice the mPowerDevice
     */
    final void loadSettings(final MPowerDevice mPowerDevice) {
        // The true argument is passed to SwitchUpdateTask unchanged. The result arrives later
        // through onComplete, which starts by calling progressDialog.dismiss() on the dialog
        // created just below.
        this.loadSettingsTask = new SwitchUpdateTask(this, mPowerDevice, true);
        this.loadSettingsTask.execute();
        // Replaces any earlier progress dialog reference; onComplete and onPause dismiss whichever
        // dialog is stored here.
        this.progressDialog = new ProgressHelper(getActivity(), "Please wait ...", "Loading settings");

        // User cancels loading
        this.progressDialog.setCancelListener(new CancelScanListener(this));
    }

    /**
     * Create device list view
     *
     * @param layoutInflater layout inflater
     * @param group          root UI view parent
     * @return device list view root
     */
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup group, final Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.device_list, group, false);

        // The cast requires the host activity to be a MainActivity; its devices list becomes this
        // fragment's deviceStore, shared with the activity rather than owned here.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setTitle("Devices");

        this.deviceStore = mainActivity.devices;
        this.deviceListView = (ListView) rootView.findViewById(R.id.deviceList);
        // The adapter receives the fragment as well, so row clicks can reach checkFirmware through
        // it.
        this.deviceAdapter = new DeviceListAdapter((MainActivity) getActivity(), this, this.deviceStore.devices);
        // When the device list has no items, the emptyList view is shown in place of the rows.
        this.deviceListView.setEmptyView(rootView.findViewById(R.id.emptyList));
        this.deviceListView.setAdapter(this.deviceAdapter);

        // Created here on the UI thread; DeviceRefreshRunnable posts its per-device updates
        // through it from the background thread, so this must run before startDeviceRefresh.
        this.handler = new Handler();

        // Without this registration, long-pressing a row would not reach onCreateContextMenu or
        // onContextItemSelected.
        registerForContextMenu(this.deviceListView);
        return rootView;
    }

    /**
     * Apply a new location to UI and show a location notification
     *
     * @param latitude      latitude
     * @param longitude     longitude
     * @param latInput      latitude input
     * @param lonInput      longitude input
     * @param timezoneInput timezone spinner
     */
    public final void applyLocation(double latitude, double longitude, EditText latInput, EditText lonInput, Spinner timezoneInput) {
        // Rounds to six decimal places; for example, 12.34567891 becomes 12.345679.
        double lat = Math.round(latitude * 1000000.0D) / 1000000.0D;
        double lon = Math.round(longitude * 1000000.0D) / 1000000.0D;

        latInput.setText(String.valueOf(lat));
        lonInput.setText(String.valueOf(lon));

        // The timezone label is built from the phone's own default time zone, not from the
        // coordinates just found.
        String[] timezoneValues = getActivity().getResources().getStringArray(R.array.settings_timezone_values);
        String newTimezoneValue = "";
        TimeZone tz = TimeZone.getDefault();
        // The raw offset leaves out daylight saving. For example, 19800000 ms gives 19800 s, which
        // is 5 hours plus (19800 - 18000) / 60 = 30 minutes.
        int offsetSeconds = (int) (tz.getRawOffset() / 1000L);

        int tzHours = Math.abs(offsetSeconds) / 3600;
        int tzMinutes = (Math.abs(offsetSeconds) - tzHours * 3600) / 60;

        // The sign is written opposite to the offset's sign: a zone 5 hours ahead of GMT gives
        // "GMT-5", and one 5 hours behind gives "GMT+5". Zones that use daylight time get "GDT"
        // appended.
        if (tzMinutes == 0) {
            newTimezoneValue = String.format("GMT%s%d%s", offsetSeconds < 0 ? "+" : "-", tzHours, tz.useDaylightTime() ? "GDT" : "");
        } else {
            // Offsets that are not whole hours add two-digit minutes; for example, 19800 s gives
            // "GMT-5:30".
            newTimezoneValue = String.format("GMT%s%d:%02d%s", offsetSeconds < 0 ? "+" : "-", tzHours, tzMinutes, tz.useDaylightTime() ? "GDT" : "");
        }

        int selectedItemPosition = 0;
        for (int i = 0; i < timezoneValues.length; i++) {
            if (timezoneValues[i].equals(newTimezoneValue)) {
                selectedItemPosition = i;
                break;
            }
        }

        // Position 0 also means "no match", so a match at index 0 leaves the spinner where it was.
        if (selectedItemPosition != 0) {
            timezoneInput.setSelection(selectedItemPosition);
        }
        Utils.showToast(getActivity(), "Location found!");
    }

    /**
     * Last known location of any enabled provider. When none is known, asks the user for an address instead.
     *
     * @param latInput      latitude input
     * @param lonInput      longitude input
     * @param timezoneInput timezone spinner
     * @return last known location or null
     */
    final Location findLocation(EditText latInput, EditText lonInput, Spinner timezoneInput) throws ProbeAbortError {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The argument true limits this to enabled providers.
        List<String> providers = locationManager.getProviders(true);
        Location firstRetrievedLocation = null;

        // Walks the providers from last to first and keeps the first non-null cached fix; no new
        // location update is requested.
        for (int i = providers.size() - 1; i >= 0; --i) {
            firstRetrievedLocation = locationManager.getLastKnownLocation(providers.get(i));
            if (firstRetrievedLocation != null) {
                break;
            }
        }

        // With no cached fix, an address prompt is shown instead. The dialog does not block, so
        // null is returned at once, and LocateListener fills the inputs later only if OK is
        // pressed.
        if (firstRetrievedLocation == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Location");
            builder.setMessage("Enter your address:");
            EditText addressInput = new EditText(getActivity());
            addressInput.setSingleLine();
            PreferenceStore prefs = new PreferenceStore(getActivity());
            // Prefills the address saved under lastAddress, or an empty string by default.
            String lastAddress = prefs.getString("lastAddress", "");
            if (lastAddress != null) {
                addressInput.setText(lastAddress);
            }

            builder.setView(addressInput);
            builder.setPositiveButton(android.R.string.ok, new LocateListener(this, addressInput, latInput, lonInput, timezoneInput));
            builder.setNegativeButton("Cancel", null);
            builder.show();
        }
        return firstRetrievedLocation;
    }

    /**
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        returned intent
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one openScheduling passes to startActivityForResult for the
        // scheduling screen.
        if (requestCode == 1) {
            // When that screen reports a failed login, the credentials dialog opens with flow 3,
            // so a successful retry opens scheduling again for pendingDevice.
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("loginFailed", false)) {
                if (this.pendingDevice != null) {
                    this.showLoginDialog(this.pendingDevice, 3);
                }
            }
        }
    }

    /**
     * Check local firmware version. If missing, redownload
     *
     * @param mPowerDevice the mPowerDevice
     */
    public final void checkFirmware(final MPowerDevice mPowerDevice) {
        PreferenceStore localPrefs = new PreferenceStore(getActivity());
        // Compared below with the current time in seconds, so it is treated as a seconds
        // timestamp; 0 means no check was recorded.
        Long lastFirmwareCheck = localPrefs.getFirmwareCheckDate();
        Boolean firmwareAvailable = new File("/data/data/com.alvavia.mpower/" + "firmware.bin").exists();
        Long now = System.currentTimeMillis() / 1000L;

        // Prompts when no check was recorded, when more than 1209600 s (14 days) have passed, or
        // when firmware.bin is missing. Otherwise it upgrades straight away using the cached
        // latestFirmwareVersion.
        if (lastFirmwareCheck == 0L || now - lastFirmwareCheck > 1209600L || !firmwareAvailable) {
            DialogInterface.OnClickListener dialogInterface = new FirmwareDialogListener(this, mPowerDevice, firmwareAvailable, localPrefs);
            // The wording differs by case: a missing file or no recorded check says a download
            // will happen, while a stale check only offers one.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(
                    lastFirmwareCheck == 0L || !firmwareAvailable ? "New firmware will be downloaded. Continue?" : "Download latest firmware version?")
                    .setPositiveButton("Yes", dialogInterface).setNegativeButton("No", dialogInterface);
            builder.show();
        } else {
            this.startFirmwareUpdate(mPowerDevice, localPrefs.getString("latestFirmwareVersion", (String) null));
        }
    }

    /**
     * Show login failure dialog.
     *
     * @param mPowerDevice the mPowerDevice
     * @param nextFlow     next loading flow
     */
    public final void showLoginDialog(MPowerDevice mPowerDevice, int nextFlow) {
        // nextFlow goes to LoginRetryListener: 1 reloads settings, 2 rechecks firmware, 3 opens
        // scheduling, and any other value only saves the credentials.
        View root = getActivity().getLayoutInflater().inflate(R.layout.custom_login_dialog, null);
        EditText usernameInput = (EditText) root.findViewById(R.id.loginUsername);
        EditText passwordInput = (EditText) root.findViewById(R.id.loginPassword);
        CheckBox showPasswordBox = (CheckBox) root.findViewById(R.id.cb_ShowPassword);

        // Ticking this box shows the password as plain text, and clearing it masks the password
        // again.
        showPasswordBox.setOnCheckedChangeListener(new PasswordToggleListener(this, passwordInput));

        TextView errorText = (TextView) root.findViewById(R.id.errorMessage);
        // Reads the first socket's display name, so the device needs at least one socket entry.
        errorText.setText(getString(R.string.invalid_login_for, mPowerDevice.sockets[0].getDisplayName()));

        CheckBox rememberCustomLogin = (CheckBox) root.findViewById(R.id.rememberCustomLogin);
        PreferenceStore localPrefs = new PreferenceStore((MainActivity) getActivity());
        // The remember box starts from the rememberEncryption preference, with true passed as the
        // default.
        rememberCustomLogin.setChecked(localPrefs.getBoolean("rememberEncryption", Boolean.valueOf(true)));

        // Prefills the device's current credentials so the user can correct them.
        usernameInput.setText(mPowerDevice.username);
        passwordInput.setText(mPowerDevice.password);

        AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity) getActivity());
        builder.setInverseBackgroundForced(true);
        builder.setTitle("Login incorrect");
        builder.setView(root);
        // Back presses and outside taps do not close it; only Cancel or Login do.
        builder.setCancelable(false);
        // Cancel button
        builder.setNegativeButton("Cancel", null);
        // login button
        builder.setPositiveButton("Login", new LoginRetryListener(this, mPowerDevice, usernameInput, passwordInput, localPrefs, rememberCustomLogin, nextFlow));

        builder.show();
    }

    /**
     * Start firmware download task
     *
     * @param mPowerDevice the mPowerDevice
     * @param cachedVer    cached firmware version
     */
    final void startFirmwareUpdate(MPowerDevice mPowerDevice, String cachedVer) {
        // Needs firmware.bin already on disk, otherwise only a toast appears. cachedVer may be
        // null when no version was saved and is passed on unchanged.
        if (new File("/data/data/com.alvavia.mpower/" + "firmware.bin").exists()) {
            this.firmwareUpdateTask = new FirmwareUpgradeTask(this, mPowerDevice, "/data/data/com.alvavia.mpower/" + "firmware.bin", cachedVer, "/tmp/fwupdate.bin", getActivity());
            this.firmwareUpdateTask.execute();
        } else {
            Utils.showToast(getActivity(), "Firmware not available.");
        }
    }

    /**
     * Settings update task completion listener - display settings dialog.
     *
     * @param mPowerDevice the mPowerDevice
     * @param result       config response
     * @param modeResult   wall mode result
     * @param error        task fail error
     */
    @Override
    public final void onComplete(MPowerDevice mPowerDevice, String result, boolean modeResult, Exception error) {
        // Dismissed first on every path, failures included.
        this.progressDialog.dismiss();
        // A null result means the load failed. An AuthException asks for credentials with flow 1
        // so a retry reloads settings; any other error only shows a toast.
        if (result == null) {
            if (error instanceof AuthException) {
                this.showLoginDialog(mPowerDevice, 1);
                return;
            } else {
                Utils.showToast(getActivity(), "Connection failed.");
            }
        } else {
            FragmentActivity activity = getActivity();
            String latitude = "";
            String longitude = "";
            Integer ledLevel = 0;
            Integer defaultTimezone = 0;
            // Missing or empty keys keep the defaults: empty coordinates, LED position 0 and
            // timezone index 0.
            HashMap<String, String> config = MPowerDevice.parseConfig(result);
            Integer timezoneIndex = config.containsKey("system.timezone")
                    ? MPowerDevice.findTimezoneIndex(activity, config.get("system.timezone"))
                    : defaultTimezone;
            if (config.containsKey("system.latitude") && config.get("system.latitude").length() > 0) {
                latitude = config.get("system.latitude");
            }
            if (config.containsKey("system.longitude") && config.get("system.longitude").length() > 0) {
                longitude = config.get("system.longitude");
            }
            // Map the LED brightness percentage to a spinner position
            if (config.containsKey("system.led") && config.get("system.led").length() > 0) {
                // The stored percentage maps to spinner position (100 - value) / 20; for example,
                // 60 gives 2. Any other number, such as 50, keeps position 0, and non-numeric text
                // makes Integer.valueOf throw NumberFormatException.
                switch (Integer.valueOf(config.get("system.led"))) {
                    case 0:
                        ledLevel = 5;
                        break;
                    case 20:
                        ledLevel = 4;
                        break;
                    case 40:
                        ledLevel = 3;
                        break;
                    case 60:
                        ledLevel = 2;
                        break;
                    case 80:
                        ledLevel = 1;
                        break;
                    case 100:
                        ledLevel = 0;
                        break;
                    default:
                        break;
                }
            }
            DeviceSettings devSettings = new DeviceSettings(latitude, longitude, ledLevel, timezoneIndex);
            View root = getActivity().getLayoutInflater().inflate(R.layout.settings, null);
            Spinner timezoneSpinner = (Spinner) root.findViewById(R.id.settingsTimezone);
            Spinner ledSpinner = (Spinner) root.findViewById(R.id.settingsLed);
            Spinner modeSpinner = (Spinner) root.findViewById(R.id.settingsMode);
            EditText latitudeInput = (EditText) root.findViewById(R.id.settingsLat);
            EditText longitudeInput = (EditText) root.findViewById(R.id.settingsLon);
            EditText passwordInput = (EditText) root.findViewById(R.id.settingsPassword);
            Button locateMe = (Button) root.findViewById(R.id.locateMe);
            Button showMe = (Button) root.findViewById(R.id.showMe);

            // The in-wall model swaps in the dimmer LED choices before the stored position is
            // applied, so the position indexes that list.
            if (mPowerDevice.isInWallSwitchModel()) {
                ledSpinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.settings_led_dimmer, android.R.layout.simple_spinner_item));
            }

            // Other models offer two LED choices: position 0 when the level mapped to 0 (100
            // percent or no usable value), otherwise position 1.
            if (mPowerDevice.isInWallSwitchModel()) {
                ledSpinner.setSelection(devSettings.ledLevel);
            } else if (devSettings.ledLevel == 0) {
                ledSpinner.setSelection(0);
            } else {
                ledSpinner.setSelection(1);
            }

            // The index comes from findTimezoneIndex, or is 0 when the config has no timezone key.
            timezoneSpinner.setSelection(devSettings.timezoneIndex);
            latitudeInput.setText(String.valueOf(devSettings.latitude));
            longitudeInput.setText(String.valueOf(devSettings.longitude));

            // Set button actions
            locateMe.setOnClickListener(new LocateMeClickListener(this, latitudeInput, longitudeInput, timezoneSpinner));
            showMe.setOnClickListener(new ShowMapClickListener(this, latitudeInput, longitudeInput));

            // Wall adapter has custom switch mode behavior
            if (!mPowerDevice.isInWallSwitchModel()) {
                root.findViewById(R.id.settingsModeFrame).setVisibility(View.GONE);
            } else {
                // modeResult true selects the second mode entry; SaveSettingsListener reads
                // position 1 back as the same choice.
                modeSpinner.setSelection(modeResult ? 1 : 0);
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setInverseBackgroundForced(true);
            builder.setTitle("Settings - " + mPowerDevice.ip);
            builder.setView(root);
            // Unlike the login dialog, this one closes on back or outside taps, and the edits are
            // discarded.
            builder.setCancelable(true);
            // Cancel button
            builder.setNegativeButton("Cancel", null);
            // save button
            builder.setPositiveButton("Save", new SaveSettingsListener(this, mPowerDevice, result, latitudeInput, longitudeInput, timezoneSpinner, passwordInput, ledSpinner, modeSpinner));
            builder.show();

            Integer ledState;

            if (mPowerDevice.isInWallSwitchModel()) {
                ledState = ledSpinner.getSelectedItemPosition();
            } else {
                ledState = ledSpinner.getSelectedItemPosition() == 0 ? 0 : 1;
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // info.position is the row that was long-pressed, so the device matches that row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemId = item.getItemId();
        MPowerDevice device = (MPowerDevice) this.deviceAdapter.getItem(info.position);
        // Ids 0 to 4 are the indexes of device_list_menu assigned in onCreateContextMenu. Any
        // other id does nothing but is still reported as handled.
        if (menuItemId == 0) {
            // rename device => opens dialog
            final EditText nameInput = new EditText(getActivity());
            nameInput.setText(device.getName());
            nameInput.setSingleLine();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Rename device").setMessage("Enter a new device name").setInverseBackgroundForced(true).setView(nameInput)
                    .setPositiveButton("Rename", new RenameListener(this, device, nameInput)).setNegativeButton(R.string.cancel, null);
            builder.show();
        } else if (menuItemId == 1) {
            // Remove device
            DeviceList deviceList = this.deviceStore;
            // Removal only happens if the list still holds the device. It is dropped from the
            // in-memory list and from the store by host, and the toast needs a non-null activity.
            if (deviceList.devices.contains(device)) {
                deviceList.devices.remove(device);
                deviceList.store.removeDevice(device.host);
                if (deviceList.activity != null) {
                    Toast.makeText(deviceList.activity, R.string.device_removed, Toast.LENGTH_LONG).show();
                }
            }
            // Runs even when nothing was removed.
            this.deviceAdapter.notifyDataSetChanged();
        } else if (menuItemId == 2) {
            // Device settings
            this.loadSettings(device);
        } else if (menuItemId == 3) {
            // Check firmware version
            this.checkFirmware(device);
        } else if (menuItemId == 4) {
            // Display IP address
            Utils.showToast(getActivity(), "Device IP:" + device.ip);
        }
        return true;
    }

    /**
     * Open the scheduling screen for the device.
     *
     * @param mPowerDevice the mPowerDevice
     */
    public final void openScheduling(MPowerDevice mPowerDevice) {
        // Passes connection details, credentials, the two model flags and the socket names as
        // extras.
        Intent intent = new Intent(getActivity(), SchedulingScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ip", mPowerDevice.ip);
        intent.putExtra("port", mPowerDevice.port);
        intent.putExtra("username", mPowerDevice.username);
        intent.putExtra("password", mPowerDevice.password);
        intent.putExtra("isDimmerCapable", mPowerDevice.isInWallSwitchModel());
        intent.putExtra("isSinglePort", mPowerDevice.isSwitchModel());
        intent.putStringArrayListExtra("socketNames", mPowerDevice.getSocketNames());

        // Kept so onActivityResult can reopen the login dialog for this device if the scheduling
        // screen reports a failed login.
        this.pendingDevice = (mPowerDevice);
        // Throws instead of starting the screen when the fragment has no activity.
        if (getActivity() == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs the IP refresh at once; RefreshRunnable then reposts itself every 15000 ms and
        // starts a new IpRefreshTask only when 15 s have passed since lastRefreshTime.
        this.refreshHandler.post(this.refreshRunnable);
        // Redraws the rows in case the list changed while the fragment was paused.
        this.deviceAdapter.notifyDataSetChanged();
        // Starts a new thread each call, and onPause interrupts the latest one.
        this.startDeviceRefresh();
    }

    @Override
    public final void onPause() {
        super.onPause();

        // cancel(false) marks the task cancelled without interrupting its running thread, unlike
        // the progress dialog's cancel(true).
        if (this.loadSettingsTask != null) {
            this.loadSettingsTask.cancel(false);
        }

        // refreshThread is set by startDeviceRefresh, which onResume calls.
        this.refreshThread.interrupt();
        // Stops the 15 s IP refresh loop until the next onResume posts it again.
        this.refreshHandler.removeCallbacks(this.refreshRunnable);

        // progressDialog stays null until loadSettings first runs.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Refresh device firmware versions in background
     */
    public final void startDeviceRefresh() {
        // Firmware versions are read on this thread, and the results are posted back through
        // handler, which onCreateView creates.
        this.refreshThread = new Thread(new DeviceRefreshRunnable(this));
        this.refreshThread.start();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the device list gets this menu, under the actions header.
        if (view.getId() == R.id.deviceList) {
            menu.setHeaderTitle(R.string.actions);
            String[] menuItems = this.getResources().getStringArray(R.array.device_list_menu);

            for (int i = 0; i < menuItems.length; ++i) {
                // Item id and order are the array index, which onContextItemSelected relies on.
                menu.add(0, i, i, menuItems[i]);
            }
        }
    }
}
