/*
 * Lists the mPower device's schedules and lets the user add, edit and save them. onCreate reads
 * the connection details and port data from the intent extras, and onResume starts a
 * SwitchUpdateTask that reports back through onComplete, which parses the configuration text into
 * the config map and fills the adapter with cron entries. Edits go through showScheduleDialog for
 * ordinary entries and showEditDialog for vacation entries, both built around TimePickers whose
 * minute spinner may be switched to 5-minute steps. Saving rebuilds the cron configuration from
 * config plus the adapter's items and sends it with a SaveSettingsTask.
 */
package com.alvavia.mpower;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import unnamed.AuthException;
import unnamed.CancelClickListener2;
import unnamed.CronScheduleEntry;
import unnamed.MPowerDevice;
import unnamed.OffsetSeekBarListener;
import unnamed.OperationCallback;
import unnamed.PercentSeekListener;
import unnamed.SaveScheduleClickListener;
import unnamed.SaveSettingsTask;
import unnamed.ScheduleAdapter;
import unnamed.ScheduleItem;
import unnamed.ScheduleItemClickListener;
import unnamed.ScheduleModeListener;
import unnamed.ScheduleSaveListener;
import unnamed.ScheduleTypeListener;
import unnamed.ScheduleTypeListener2;
import unnamed.SunOffsetSeekListener;
import unnamed.SwitchUpdateTask;
import unnamed.TimeOffsetSeekListener;
import unnamed.Utils;
import unnamed.VacationSchedule;

public class SchedulingScreen extends ActionBarActivity
implements OperationCallback {
	private AlertDialog alertDialog = null;
	private MPowerDevice device;
	private SwitchUpdateTask updateTask = null;
	/**
	 * Port names from the intent; their count decides whether the dialogs show a port spinner.
	 */
	private ArrayList socketNames = null;
	private ListView scheduleList;
	/**
	 * Holds the parsed device configuration once a load succeeds; it stays null until then and is
	 * the base for the configuration built on save.
	 */
	HashMap config = null;
	private ScheduleAdapter adapter;
	/**
	 * Set by any completed load, success or failure, so onResume starts no further load
	 * afterwards.
	 */
	private boolean dataLoaded = false;
	private boolean dimmerCapable = false;
	private boolean singlePort = false;
	/**
	 * Index preselected in the port spinner of new or edited cron schedules.
	 */
	private int selectedSocket = 0;
	/**
	 * When true, leaving the screen just finishes it instead of starting MainActivity.
	 */
	private boolean closeOnExit = false;

	/**
	 * A null configText means the load failed. An AuthException sends the user back to MainActivity
	 * with "loginFailed"; any other failure shows a toast and leaves the screen.
	 */
	@Override
	public final void onComplete(MPowerDevice device, String configText,
			boolean dimmerMode, Exception e) {
		// Set first so that every path below, including both failure paths, marks the load as
		// done.
		dataLoaded = true;
		if (configText == null) {
			AuthException authEx = null;
			if (e instanceof AuthException) {
				authEx = (AuthException)e;
			}
			if (authEx != null) {
				Intent i = new Intent(this, MainActivity.class);
				setResult(RESULT_OK, i);
				i.putExtra("loginFailed", true);
				finish();
			}
			else {
				Utils.showToast(this, "Connection failed.");
				goBack(null);
			}
		}
		else {
			// The cron jobs are parsed from the same map kept in config, using the port names and
			// the dimmer and single-port flags taken from the intent.
			config = MPowerDevice.parseConfig(configText);
			ArrayList list = MPowerDevice.parseCronJobs(config, socketNames,
					dimmerCapable, singlePort);
			// Items are appended to the adapter's existing list rather than replacing it.
			adapter.items.addAll(list);
			adapter.notifyDataSetChanged();
			findViewById(R.id.loadingScheduleFrame).setVisibility(View.GONE);
			findViewById(R.id.loadedScheduleFrame).setVisibility(View.VISIBLE);

			// A missing or empty latitude, longitude or timezone triggers the warning; all three
			// must be non-empty to skip it. "Continue" only dismisses the dialog, while "Go back"
			// hands control to CancelClickListener2.
			if (!config.containsKey("system.latitude") ||
					((String)config.get("system.latitude")).length() <= 0 ||
					!config.containsKey("system.longitude") ||
					((String)config.get("system.longitude")).length() <= 0 ||
					!config.containsKey("system.timezone") ||
					((String)config.get("system.timezone")).length() <= 0) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
					.setTitle("Location not set")
					.setMessage("Scheduling requires timezone and latitude/longitude to be set in the device settings.")
					.setPositiveButton("Continue", null);
				alertDialog.setNegativeButton("Go back", new CancelClickListener2(this));
				alertDialog.show();
			}
		}
	}

	/**
	 * Callers in this class pass null for the view. Unless closeOnExit is set, MainActivity is
	 * started with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing instance forward and closes
	 * the activities above it, with viewId set to 1.
	 */
	public void goBack(View v) {
		if (closeOnExit) {
			finish();
			return;
		}
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("viewId", 1);
		startActivity(i);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Exposes the private adapter to code outside the class that holds a SchedulingScreen
	 * reference.
	 */
	public static ScheduleAdapter getAdapter(SchedulingScreen activity) {
		return activity.adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_list);
		scheduleList = (ListView)findViewById(R.id.scheduleList);

		Bundle b = getIntent().getExtras();
		
		setTitle("Scheduling");

		// Builds the device from the "ip", "port", "username" and "password" extras; the extras
		// bundle must be present because b is used without a null check.
		device = new MPowerDevice(this, b.getString("ip"), b.getInt("port"), b.getString("username"), b.getString("password"), false, null, true, null);

		socketNames = b.getStringArrayList("socketNames");
		dimmerCapable = b.getBoolean("isDimmerCapable");
		singlePort = b.getBoolean("isSinglePort");
		selectedSocket = b.getInt("selectedSocket", 0);
		closeOnExit = b.getBoolean("closeOnExit", false);

		// The adapter starts empty; onComplete fills it after the load.
		adapter = new ScheduleAdapter(this, new ArrayList());	
		scheduleList.setOnItemClickListener(new ScheduleItemClickListener(this));
        scheduleList.setAdapter(adapter);
        scheduleList.setEmptyView(findViewById(R.id.emptyList));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.schedule_screen, menu);
		return true;
	}

	// Switches the picker's minute spinner to 5-minute steps; returns whether that worked.
	private static Boolean configureMinutePicker(TimePicker tp) {
		boolean modifiedStepSize = true;
		try {
			// Looks up the framework's internal id of the TimePicker's minute NumberPicker by
			// reflection; if the class, field or view lookup fails, the exception is caught and
			// false is returned, leaving the picker in 1-minute steps.
			Class rClass = Class.forName("com.android.internal.R$id");
			Field minuteField = rClass.getField("minute");
			int minuteId = minuteField.getInt(null);
			NumberPicker minuteSpinner = (NumberPicker)tp.findViewById(minuteId);
			// With a range of 0 to 11 the spinner's value is an index of 5-minute steps, so value
			// 7 means 35 minutes; callers therefore divide minutes by 5 before setting it.
			minuteSpinner.setMinValue(0);
			minuteSpinner.setMaxValue(11);
			List displayedValues = new ArrayList();
			for(int i = 0; i < 60; i += 5) {
			    displayedValues.add(String.format("%02d", i));
			}
			for(int i = 0; i < 60; i += 5) {
			    displayedValues.add(String.format("%02d", i));
			}
			minuteSpinner.setDisplayedValues((String[])displayedValues.toArray(new String[0]));
			// modifiedStepSize is always true on this path; false comes only from the catch.
			return modifiedStepSize;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds and shows the add or edit dialog for one cron schedule; index and editingItem are
	 * both null when adding. The views and editingItem are handed to ScheduleSaveListener, which
	 * runs when the positive button is pressed.
	 */
	private void showScheduleDialog(Integer index, CronScheduleEntry editingItem) {
		LayoutInflater li = getLayoutInflater();
		View alertDialogView = li.inflate(R.layout.schedule, null);

		RadioGroup scheduleType = (RadioGroup)alertDialogView.findViewById(R.id.scheduleType);
		LinearLayout scheduleTimeFrame = (LinearLayout)alertDialogView.findViewById(R.id.scheduleTimeFrame);
		LinearLayout scheduleSunriseSunsetFrame = (LinearLayout)alertDialogView.findViewById(R.id.scheduleSunriseSunsetFrame);
		TimePicker scheduleTime = (TimePicker)alertDialogView.findViewById(R.id.scheduleTime);
		// The result decides below whether minutes are divided by 5 before being set on the
		// picker.
		boolean modifiedStepSize = configureMinutePicker(scheduleTime);

		Spinner days = (Spinner)alertDialogView.findViewById(R.id.scheduleDays);
		RadioGroup action = (RadioGroup)alertDialogView.findViewById(R.id.scheduleAction);

		scheduleType.setOnCheckedChangeListener(new ScheduleTypeListener(this, scheduleTimeFrame, scheduleSunriseSunsetFrame));

		SeekBar offsetSeek = (SeekBar)alertDialogView.findViewById(R.id.offsetSeek);
		TextView offsetLabel = (TextView)alertDialogView.findViewById(R.id.offsetLabel);
		offsetSeek.setOnSeekBarChangeListener(new SunOffsetSeekListener(this, offsetLabel));

		SeekBar brightnessSeek = null;
		// Without dimmer support the brightness section is hidden and brightnessSeek stays null,
		// which the save listener receives as is.
		if (!dimmerCapable) {
			alertDialogView.findViewById(R.id.scheduleBrightness).setVisibility(View.GONE);
		}
		else {
			brightnessSeek = (SeekBar)alertDialogView.findViewById(R.id.brightnessSeek);
			TextView brightnessLabel = (TextView)alertDialogView.findViewById(R.id.brightnessLabel);
			brightnessSeek.setOnSeekBarChangeListener(new PercentSeekListener(this, brightnessLabel));
		}
		
		Spinner portSpinner = null;
		// With a single port the port frame is hidden and portSpinner stays null.
		if (socketNames.size() > 1) {
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, socketNames);
			portSpinner = (Spinner)alertDialogView.findViewById(R.id.schedulePort);
			portSpinner.setAdapter(spinnerAdapter);
			portSpinner.setSelection(selectedSocket);
		}
		else {
			alertDialogView.findViewById(R.id.schedulePortFrame).setVisibility(View.GONE);
		}

		Calendar c = Calendar.getInstance(); 
		int minute = c.get(Calendar.MINUTE);

		// The type codes match getScheduleType: 1 is a fixed time, 2 sunrise, 3 sunset; any other
		// type leaves the type group unchanged.
		if (editingItem != null) {
			switch(editingItem.getType()) {
			case 2:
				scheduleType.check(R.id.scheduleTypeSunrise);
				if (modifiedStepSize) {
					// For sun-based entries the picker shows the current minute rounded down to a
					// 5-minute step, e.g. minute 47 becomes step 9.
					scheduleTime.setCurrentMinute(minute/5);
				}
				// The offset seek bar counts 15-minute steps with 12 as zero, so an offset of 30
				// gives progress 14 and -45 gives 9.
				offsetSeek.setProgress(12+editingItem.getOffset()/15);
				break;
			case 3:
				scheduleType.check(R.id.scheduleTypeSunset);
				if (modifiedStepSize) {
					scheduleTime.setCurrentMinute(minute/5);
				}
				offsetSeek.setProgress(12+editingItem.getOffset()/15);
				break;
			case 1:
				scheduleType.check(R.id.scheduleTypeTime);
				scheduleTime.setCurrentHour(editingItem.getHours());
				if (modifiedStepSize) {
					scheduleTime.setCurrentMinute(editingItem.getMinutes()/5);
				}
				else {
					scheduleTime.setCurrentMinute(editingItem.getMinutes());
				}
				// The spinner position is the entry's day plus 3, so day 0 selects position 3.
				days.setSelection(editingItem.day+3);
				break;
			default:
				break;
			}
			action.check(editingItem.isEnabled() ?
					R.id.scheduleActionOn : R.id.scheduleActionOff);
			if (dimmerCapable) {
				Integer dimmerValue = editingItem.dimmerValue;
				if (dimmerValue != null) {
					// Brightness is shown in tenths, so a stored value of 75 sets progress 7.
					brightnessSeek.setProgress(dimmerValue/10);
				}
			}
		}
		else {
			// For a new entry only the minute is set, from the current time; the hour stays at the
			// picker's own default.
			Time time = new Time();
			time.setToNow();
			minute = time.minute;
			scheduleTime.setCurrentMinute(modifiedStepSize ? minute/5 : minute);
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setInverseBackgroundForced(true);
		if (editingItem == null) {
			alertDialog.setTitle("Add a new schedule");
		}
		else {
			alertDialog.setTitle("Update schedule");			
		}
		alertDialog.setView(alertDialogView);
		alertDialog.setCancelable(true);
		alertDialog.setNegativeButton("Cancel", null);
		// The listener reads the dialog's views when clicked, so the picker state and the
		// modifiedStepSize passed here must agree on the minute unit.
		alertDialog.setPositiveButton(editingItem == null ? "Add" : "Update",
				new ScheduleSaveListener(this, scheduleType, scheduleTime, modifiedStepSize, days,
						offsetSeek, action, brightnessSeek, portSpinner, editingItem, index));
		alertDialog.show();
	}
	
	/**
	 * Vacation items get their own two-part dialog with a From and a To time; every other item is
	 * cast to CronScheduleEntry and edited through showScheduleDialog.
	 */
	public static void showEditDialog(SchedulingScreen activity, int index, ScheduleItem editingItem) {
		if (editingItem instanceof VacationSchedule) {
			VacationSchedule vacation = (VacationSchedule)editingItem;
			View vacationView = activity.getLayoutInflater().inflate(R.layout.vacation_schedule_dialog, null);

			RadioGroup scheduleTypeFrom = (RadioGroup)vacationView.findViewById(R.id.scheduleTypeFrom);
			LinearLayout scheduleTimeFrameFrom = (LinearLayout)vacationView.findViewById(R.id.scheduleTimeFrameFrom);
			LinearLayout scheduleSunriseSunsetFrameFrom = (LinearLayout)vacationView.findViewById(R.id.scheduleSunriseSunsetFrameFrom);
			TimePicker scheduleTimeFrom = (TimePicker)vacationView.findViewById(R.id.scheduleTimeFrom);
			// Only the From picker's result is kept; it also governs how the To picker's minutes
			// are set below and is passed to the save listener.
			Boolean modifiedStepSize = configureMinutePicker(scheduleTimeFrom);
			scheduleTypeFrom.setOnCheckedChangeListener(new ScheduleModeListener(activity, scheduleTimeFrameFrom, scheduleSunriseSunsetFrameFrom));

			SeekBar offsetSeekFrom = (SeekBar)vacationView.findViewById(R.id.offsetSeekFrom);
			TextView offsetLabelFrom = (TextView)vacationView.findViewById(R.id.offsetLabelFrom);
			offsetSeekFrom.setOnSeekBarChangeListener(new OffsetSeekBarListener(activity, offsetLabelFrom));

			RadioGroup scheduleTypeTo = (RadioGroup)vacationView.findViewById(R.id.scheduleTypeTo);
			LinearLayout scheduleTimeFrameTo = (LinearLayout)vacationView.findViewById(R.id.scheduleTimeFrameTo);
			LinearLayout scheduleSunriseSunsetFrameTo = (LinearLayout)vacationView.findViewById(R.id.scheduleSunriseSunsetFrameTo);
			TimePicker scheduleTimeTo = (TimePicker)vacationView.findViewById(R.id.scheduleTimeTo);
			configureMinutePicker(scheduleTimeTo);
			scheduleTypeTo.setOnCheckedChangeListener(new ScheduleTypeListener2(activity, scheduleTimeFrameTo, scheduleSunriseSunsetFrameTo));

			SeekBar offsetSeekTo = (SeekBar)vacationView.findViewById(R.id.offsetSeekTo);
			TextView offsetLabelTo = (TextView)vacationView.findViewById(R.id.offsetLabelTo);
			offsetSeekTo.setOnSeekBarChangeListener(new TimeOffsetSeekListener(activity, offsetLabelTo));

			Spinner portSpinner;
			if (activity.socketNames.size() > 1) {
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity,
						android.R.layout.simple_spinner_dropdown_item, activity.socketNames);
				portSpinner = (Spinner)vacationView.findViewById(R.id.schedulePort);
				portSpinner.setAdapter(spinnerAdapter);
				// The vacation's action value selects the port one-based, so action 1 selects the
				// first port.
				portSpinner.setSelection(vacation.getAction() - 1);
			}
			else {
				vacationView.findViewById(R.id.schedulePortFrame).setVisibility(View.GONE);
				portSpinner = null;
			}

			Calendar c = Calendar.getInstance();

			// The start uses the same type codes and offset scale as the cron dialog: 1 sets hour
			// and minute, 2 and 3 set the sunrise or sunset offset.
			switch(vacation.getType()) {
			case 1:
				scheduleTypeFrom.check(R.id.scheduleTypeTime);
				scheduleTimeFrom.setCurrentHour(vacation.getHours());
				if (modifiedStepSize) {
					scheduleTimeFrom.setCurrentMinute(vacation.getMinutes()/5);
					break;
				}
				scheduleTimeFrom.setCurrentMinute(vacation.getMinutes());
				break;
			case 2:
				scheduleTypeFrom.check(R.id.scheduleTypeSunrise);
				offsetSeekFrom.setProgress(vacation.getOffset()/15+12);
				if (modifiedStepSize) {
					scheduleTimeFrom.setCurrentMinute(c.get(Calendar.MINUTE)/5);
				}
				break;
			case 3:
				scheduleTypeFrom.check(R.id.scheduleTypeSunset);
				offsetSeekFrom.setProgress(vacation.getOffset()/15+12);
				if (modifiedStepSize) {
					scheduleTimeFrom.setCurrentMinute(c.get(Calendar.MINUTE)/5);
				}
				break;
			default:
				break;
			}

			// The end is read from endType, endHour, endMinute and endOffset with the same codes
			// and scaling as the start.
			switch(vacation.endType) {
			case 1:
				scheduleTypeTo.check(R.id.scheduleTypeTime);
				scheduleTimeTo.setCurrentHour(vacation.endHour);
				if (modifiedStepSize) {
					scheduleTimeTo.setCurrentMinute(vacation.endMinute/5);
					break;
				}
				scheduleTimeTo.setCurrentMinute(vacation.endMinute);
				break;
			case 2:
				scheduleTypeTo.check(R.id.scheduleTypeSunrise);
				if (modifiedStepSize) {
					scheduleTimeTo.setCurrentMinute(c.get(Calendar.MINUTE)/5);
				}
				offsetSeekTo.setProgress(vacation.endOffset/15+12);
				break;
			case 3:
				scheduleTypeTo.check(R.id.scheduleTypeSunset);
				if (modifiedStepSize) {
					scheduleTimeTo.setCurrentMinute(c.get(Calendar.MINUTE)/5);
				}
				offsetSeekTo.setProgress(vacation.endOffset/15+12);
				break;
			default:
				break;
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			alertDialog.setInverseBackgroundForced(true);
			alertDialog.setTitle("Set Vacation Mode");
			alertDialog.setView(vacationView);
			alertDialog.setCancelable(true);
			alertDialog.setNegativeButton("Cancel", null);
			alertDialog.setPositiveButton("Update",
					new SaveScheduleClickListener(activity, scheduleTypeFrom, scheduleTypeTo, scheduleTimeFrom,
							modifiedStepSize, offsetSeekFrom, scheduleTimeTo, offsetSeekTo, portSpinner, vacation));
			alertDialog.show();
		}
		else {
			activity.showScheduleDialog(index, (CronScheduleEntry)editingItem);			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops a running load without interrupting its thread; the task is created in onResume.
		updateTask.cancel(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The load runs on each resume until onComplete has run once.
		if (!dataLoaded) {
			updateTask = new SwitchUpdateTask(this, device, false);
			updateTask.execute();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
		case android.R.id.home:
            goBack(null);
			return true;
        case R.id.action_add_schedule:
        	showScheduleDialog(null, null);
        	break;
		case R.id.action_save:
			// Built from the map parsed at load time plus the adapter's current items, so edits
			// made in the dialogs reach the device only through this save.
			String newConfig = MPowerDevice.buildCronConfig(config, adapter.items);
			Log.v("MFI", newConfig);
			SaveSettingsTask saveTask = new SaveSettingsTask(this, device, newConfig);
			saveTask.execute();
			break;
        }
        // The add and save items fall through to the superclass call after their action.
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Turns a count of 15-minute steps into a signed "H:MM hour(s)" label; the variable hours
	 * first holds total minutes. For -5 it is 75, giving 15 minutes and 1 hour, so "-1:15 hour"; 9
	 * gives "+2:15 hours"; 0 gives "+0:00 hour".
	 */
	public static String formatDuration(int quarterHours) {
    	int hours = Math.abs(quarterHours)*15;
    	int minutesPart = hours % 60;
    	hours /= 60;
    	StringBuilder s = new StringBuilder(quarterHours < 0 ? "-" : "+");
        s.append(hours);
        s.append(":");
        s.append(String.format("%02d", minutesPart));
        s.append(" hour");
        if (hours > 1) {
        	s.append("s");
        }
    	return s.toString();
	}

	public static boolean isSinglePort(SchedulingScreen activity) {
		return activity.singlePort;
	}

	public static ArrayList getSocketNames(SchedulingScreen activity) {
		return activity.socketNames;
	}

	/**
	 * Maps the checked radio button to a type code: sunrise 2, sunset 3, anything else, including
	 * no selection, 1.
	 */
	public static int getScheduleType(RadioGroup activeTypeGroup) {
	    int type = 1;
	    switch (activeTypeGroup.getCheckedRadioButtonId()) {
	    case R.id.scheduleTypeSunrise:
	        type = 2;
	        break;
	    case R.id.scheduleTypeSunset:
	        type = 3;
	        break;
	    }
		return type;
	}
}
