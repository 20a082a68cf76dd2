/*
 * Main screen with a navigation drawer and a content frame; showItem swaps the fragment in that
 * frame. Drawer position 0 shows the socket list for stage 1, position 1 the device list, and
 * position 2 opens an add-room dialog; any other position shows the socket list for a stage taken
 * from drawerAdapter. onCreate loads devices and stages, wires the drawer, and picks the first
 * screen from the saved device count or the intent's viewId. It also stores the layout when no app
 * version is saved and starts the firmware fetcher on a background thread when the last check is
 * over two weeks old. The options menu and its actions depend on the current fragment's type.
 */
package com.alvavia.mpower;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import android.support.v4.view.GravityCompat;

import unnamed.BaseDrawerToggle;
import unnamed.PreferenceStore;
import unnamed.DeviceListFragment;
import unnamed.DeviceList;
import unnamed.DeviceStore;
import unnamed.DrawerAdapter;
import unnamed.RatePromptListener;
import unnamed.FeedbackClickListener;
import unnamed.MainDrawerToggle;
import unnamed.StageRemover;
import unnamed.StageAdder;
import unnamed.NoOpDialogListener;
import unnamed.DeviceClickListener2;
import unnamed.FirmwareFetcher;
import unnamed.SocketListAdapter;
import unnamed.SocketListFragment;

public class MainActivity extends ActionBarActivity {

    public DrawerAdapter drawerAdapter;
    public DeviceList devices;
    /**
     * Created only when a firmware check is due, otherwise null; since it is built on the main
     * thread, its messages run there.
     */
    private Handler handler = null;
    /**
     * Chooses which options menu is inflated and which fragment actions are routed to.
     */
    private Fragment currentFragment;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private BaseDrawerToggle mDrawerToggle;
    public DeviceStore stages = null;
    /**
     * Null until a socket list is shown; passed to the sort screen.
     */
    private Integer currentStageId = null;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call keeps the support library forwarding results to fragments, such as the
        // sort request started at 630.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        devices = new DeviceList(this);
        stages = new DeviceStore(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new MainDrawerToggle(this, this, mDrawerLayout);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Init the custom adapter
        drawerAdapter = new DrawerAdapter(this,new ArrayList(), stages.entries);
        mDrawerList.setAdapter(drawerAdapter);

        mDrawerList.setOnItemClickListener(new DeviceClickListener2(this, (byte) 0));
        mDrawerList.setOnItemLongClickListener(new StageRemover(this));
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // On recreation the fragment manager restores the shown fragment, so it is only looked up
        // (486).
        if (savedInstanceState == null){
            // With no saved devices the device list is shown first.
            if (devices.devices.size() == 0) {
                showItem(1);
            } else {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // getInt yields 0 when the key is missing, so only an explicit 1 selects the
                    // device list.
                    Integer viewId = extras.getInt("viewId");
                    if (viewId == 1) {
                        showItem(1);

                    } else {
                        showItem(0);
                    }
                } else {
                    showItem(0);
                }
            }
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

        PreferenceStore prefs = new PreferenceStore(this);
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = pInfo.versionCode;
            // 0 is the default when no version is stored, so saveLayout runs only on a first
            // launch.
            int savedVersion = prefs.getInt("appVersion",0);
            if (savedVersion == 0) {
                prefs.saveLayout(currentVersion,devices);

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Seconds since the epoch; the stored check date is compared in the same unit.
        long currentTime = System.currentTimeMillis() / 1000L;
        // fire off our initial request
        long elapsedTime = currentTime - prefs.getFirmwareCheckDate();
        // 14 days × 86400 seconds = 1209600.
        long twoWeeks = 1209600;
        if (elapsedTime > twoWeeks) {
            // Set before the thread starts, so getHandler already returns it to the fetcher.
            handler = new Handler();
            new Thread(new FirmwareFetcher(this)).start();
        }

    }

    /**
     * Positions 0 and 1 are fixed screens, 2 is the add-room dialog, and 3 onward map to
     * drawerAdapter.entries starting at index 0.
     */
    private void showItem(int position) {
        // update the main content by replacing fragments
        mDrawerList.setItemChecked(position, true);

        if (devices == null) {
            Log.v("MFI","Devices null");
        }
        Bundle args;
        if (position == 0) {
            setTitle("Sockets");
            // The default socket screen always uses stage id 1 with an empty name.
            currentStageId = 1;
            args = new Bundle();
            args.putString("stageName", "");
            args.putInt("stageId",currentStageId);

            currentFragment = new SocketListFragment();
            currentFragment.setArguments(args);
        } else if (position == 1) {
            setTitle("Devices");
            currentFragment = new DeviceListFragment();
        } else if (position == 2) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Add a new room");
            alert.setMessage("Enter room's name");

            // Set an EditText view to get user input
            final EditText input = new EditText(this);
            alert.setView(input);
            alert.setPositiveButton("Add", new StageAdder(this,input)).setNegativeButton("Cancel", new NoOpDialogListener(this));

            alert.show();

        } else {
            // Example: position 4 reads its stage id from the adapter and its name from
            // entries.get(1).
            currentStageId = this.drawerAdapter.getItemValue(position);
            args = new Bundle();
            String name = "";
            if (position >= 3) {
               name = (String) ((Pair) drawerAdapter.entries.get(position-3)).first;
            }
            args.putString("stageName",name);
            args.putInt("stageId",currentStageId);
            currentFragment = new SocketListFragment();
            currentFragment.setArguments(args);
        }



        // The dialog branch leaves currentFragment unchanged, so this commits the fragment already
        // shown.
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, currentFragment).commit();
        // The options menu depends on the fragment shown
        supportInvalidateOptionsMenu();

        // close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    public static Handler getHandler(MainActivity mainActivity) {
        return mainActivity.handler;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mDrawerToggle.syncState();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Socket lists get the socket_list menu; every other fragment gets device_list.
        if (currentFragment instanceof SocketListFragment) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.socket_list, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.device_list, menu);
        }
        return true;
    }

    /**
     * Static entry point so other objects can switch the drawer screen.
     */
    public static void selectDrawerItem(MainActivity mainActivity, int i) {
        mainActivity.showItem(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just at creation.
        devices.mergeStoredDevices();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home taps that open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            case R.id.action_add_devices:
                Intent intent = new Intent(this, DiscoveryScreen.class);
                // Brings an existing discovery screen to the top instead of stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.send_debug_log:
                // A fresh DeviceList for the feedback listener; it shadows the field.
                DeviceList devices = new DeviceList(this);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Feedback");
                alert.setMessage("Is the app working fine on your device?");
                alert.setPositiveButton(R.string.yes, new RatePromptListener(this));
                alert.setNegativeButton(R.string.no, new FeedbackClickListener(this,devices));
                alert.show();
                break;
            case R.id.action_socket_order:
                Intent sortIntent = new Intent(this, SocketSortList.class);
                sortIntent.putExtra("stageId", currentStageId);
                // Started from the fragment, so the result with request code 5 goes back to that
                // fragment.
                currentFragment.startActivityForResult(sortIntent, 5);
                break;
            case R.id.action_toggle_details:
                SocketListAdapter adapter = ((SocketListFragment)currentFragment).adapter;
                // Flips viewMode between 0 and 1: 1 - 0 = 1 and 1 - 1 = 0.
                Integer newMode = 1 - adapter.viewMode;
                adapter.viewMode = newMode;
                adapter.notifyDataSetChanged();
                break;
        }
        // Every handled item also falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }



}
