/*
 * Shows the sockets of all stored devices for one stage in a draggable list and saves their new
 * order. onCreate resets each port's number and enabled flag, applies the stored settings for the
 * stage, collects the ports and sorts them with the list's comparator. The same ArrayList is then
 * shared by the adapter and the DynamicListView, so reordering in the view changes what is saved.
 * On save the adapter writes positions into the ports before storeEntries records them for the
 * stage.
 */
package com.alvavia.mpower;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.DeviceList;
import unnamed.MPowerDevice;
import unnamed.Port;
import unnamed.SocketSortAdapter;

public class SocketSortList extends ActionBarActivity {
	private int stageId;
	DeviceList deviceList;
	SocketSortAdapter adapter;
	ArrayList sortedPorts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		// Without extras or a "stageId" extra, stage 1 is used.
		stageId = b == null ? 1 : b.getInt("stageId", 1);
		
		setTitle("Socket Order");

		setContentView(R.layout.socket_sort);
		
		deviceList = new DeviceList(this);
		// Reset every port's position before the stored order for this stage is applied
		for (int i = 0; i < deviceList.devices.size(); i++) {
			for (Port port : ((MPowerDevice)deviceList.devices.get(i)).sockets) {
				// Marks the port as having no stored position until loadSocketSettings assigns one.
				port.number = 99999;
				port.enabled = false;
			}
		}
		deviceList.store.loadSocketSettings(stageId, deviceList);
		ArrayList ports = deviceList.collectEntries();
		// Sorting comes after loadSocketSettings so that it sees the values loaded for this stage.
		Collections.sort(ports, deviceList.comparator);
		sortedPorts = ports;

		adapter = new SocketSortAdapter(this, sortedPorts);
		
		DynamicListView lv = (DynamicListView)findViewById(R.id.socketSortList);
		lv.itemList = sortedPorts;
		lv.setAdapter(adapter);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.socket_sort_screen, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
        	// Home leaves without saving but still returns RESULT_OK.
        	setResult(RESULT_OK, new Intent(this, MainActivity.class));
        	finish();
    		return true;
		case R.id.action_save:
			// Positions are written into the ports first, so storeEntries saves the order shown on
			// screen.
			adapter.updatePositions();
			deviceList.storeEntries(sortedPorts, stageId);
        	setResult(RESULT_OK, new Intent(this, MainActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
