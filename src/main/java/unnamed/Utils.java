package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class Utils {
	/**
	 * Returns the first network whose ssid matches, or -1 for a null list or no match. ssid must
	 * not be null.
	 */
	public static int indexOfName(final ArrayList<WifiNetwork> list, String ssid) {
		if (list == null) {
			return -1;
		}

		if (ssid.startsWith("\"")) {
			// A leading quote is taken as quoting both ends: "\"Home\"" becomes "Home".
			ssid = ssid.substring(1, ssid.length() - 1);
		}

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).ssid.equals(ssid)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Shows a toast message on a screen
	 * 
	 * @param context
	 *            Application context
	 * @param message
	 *            Message to show
	 */
	public static void showToast(final Context context, final int message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows a toast message on a screen
	 * 
	 * @param context
	 *            Application context
	 * @param message
	 *            Message to show
	 */
	public static void showToast(final Context context, final String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Composes an e-mail message with device info and app log and sends it to
	 * the developer
	 * 
	 * @param context
	 *            Application context
	 * @param sheet
	 *            List of devices
	 */
	public static void sendDebugEmail(final Context context, final DeviceList sheet) {
		// Mails the last 500 log lines, device info, the device dump and stored preferences. An
		// IOException from logcat drops the whole email, and a toast says so.
		try {
			Process process = null;

			// -d dumps and exits, so the read loop ends. -t500 keeps only the last 500 lines.
			process = Runtime.getRuntime().exec("logcat -d -t500 -v time");

			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			final StringBuilder log = new StringBuilder();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
			bufferedReader.close();
			process.destroy();

			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			final PreferenceStore prefs = new PreferenceStore(context);

			final StringBuilder details = new StringBuilder();
			details.append("Full details of the issue, giving as much detail as possible. This must include steps to Reproduce(minimized, easy-to-follow steps that will trigger the described problem)\n");
			details.append("=======================\n\n\n");

			try {
				details.append("\nDevice manufacturer:");
				details.append(Build.MANUFACTURER);
				details.append("\nDevice model:");
				details.append(Build.MODEL);
				details.append("\nDevice version:");
				details.append(Build.VERSION.RELEASE);
			} catch (final Exception ex) {
				// no problem
			}

			details.append("\n");
			details.append("=======================\n");
			details.append("Device list from memory\n");
			details.append("=======================\n");
			details.append(sheet.dumpDevices());
			details.append("\n\nContent of an application storage\n");
			details.append("=======================\n");
			details.append(prefs.dump());
			details.append("\n\nApplication log\n");
			details.append("=======================\n");
			details.append(log.toString());

			final Intent Email = new Intent(Intent.ACTION_SEND);
			Email.setType("plain/text");
			Email.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@app-feedback.example" });
			// The subject carries the versionCode so reports can be told apart.
			Email.putExtra(Intent.EXTRA_SUBJECT, "Debug data for version " + pInfo.versionCode);
			Email.putExtra(Intent.EXTRA_TEXT, details.toString());

			try {
				// A chooser lets the user pick the mail app. Having no app is reported by toast
				// instead of crashing.
				context.startActivity(Intent.createChooser(Email, "Email:"));
			} catch (final ActivityNotFoundException ex2) {
				Toast.makeText(context, "Email app or account is not installed", Toast.LENGTH_LONG).show();
			}

		} catch (final IOException ex) {
			ex.printStackTrace();
			Toast.makeText(context, "Debug log could not be read", Toast.LENGTH_LONG).show();
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Validates whether a string is in hex format
	 */
	public static boolean isHex(final String value) {
		// Each character is parsed on its own as one hex digit: "1aF" is true, "g" false. An empty
		// string returns true. A null value throws NullPointerException.
		try {
			for (int i = 0; i < value.length(); i++) {
				Integer.parseInt(value.substring(i, i + 1), 16);
			}
		} catch (final NumberFormatException e) {
			return false;
		}

		return true;
	}
}
