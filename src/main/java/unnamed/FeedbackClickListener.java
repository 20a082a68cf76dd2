/*
 * Builds a feedback e-mail when its dialog button is clicked. onClick takes the last 500 log
 * lines, then cuts the last 1000 error-level lines down to exception lines and the lines that
 * follow them. It adds the app and device versions, the stored firmware version and file size, the
 * DeviceList dump, the PreferenceStore dump, and the network interfaces that are up and not
 * loopback. The text goes into an ACTION_SEND intent shown through a chooser. If the log can't be
 * read, a toast appears and nothing is sent. If the package lookup fails, nothing is sent and no
 * toast appears.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

public final class FeedbackClickListener implements DialogInterface.OnClickListener {

	final Context context;
	/**
	 * Only dumpDevices is used, to list the devices held in memory.
	 */
	final DeviceList info;

	public FeedbackClickListener(final Context context, final DeviceList info) {
		this.context = context;
		this.info = info;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		try {
			Process process = null;

			// starts high so that only lines from the first exception on are logged
			int messageCounter = 100;

			// -d dumps the buffer and exits, so readLine reaches the end of the stream. -t500
			// keeps the newest 500 lines, and -v time adds timestamps.
			process = Runtime.getRuntime().exec("logcat -d -t500 -v time");

			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			final StringBuilder log = new StringBuilder();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
			bufferedReader.close();
			// Each logcat process is destroyed only after its output has been read in full.
			process.destroy();

			log.append("\n\nWarning log:\n");
			log.append("****************************\n");

			// The *:e filter keeps error priority and above, from the newest 1000 lines.
			process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-t1000", "-v", "time", "*:e"});

			final BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(process.getInputStream()));

			// log each exception line and up to 50 lines following it
			while ((line = bufferedReader2.readLine()) != null) {
				// "xception" matches both "Exception" and "exception". Trace: a matching line sets
				// the counter to 0 and is appended, which raises it to 1. Later lines are appended
				// while the counter is under 50, so the match plus 49 more lines, unless another
				// match resets it.
				if ((messageCounter >= 50) && !line.contains("xception")) {
					continue;
				}

				if (line.contains("xception")) {
					messageCounter = 0;
				}

				log.append(line);
				log.append("\n");
				messageCounter++;
			}
			bufferedReader2.close();
			process.destroy();

			// A NameNotFoundException here jumps to the outer catch and ends onClick without
			// sending anything.
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			final PreferenceStore prefs = new PreferenceStore(context);

			final StringBuilder details = new StringBuilder();
			details.append("Please enter full details of the issue, giving as much detail as possible. If you report a bug, please include steps to reproduce");
			details.append("(minimized, easy-to-follow steps that will trigger the described problem)\n");
			details.append("=======================\n\n\n");

			// If anything in this block fails, the section is only cut short and the e-mail is
			// still built.
			try {
				details.append("\nApp version:");
				details.append(pInfo.versionCode);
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
			details.append("Latest firmware version:");
			// null means no firmware version has been stored under this key.
			final String version = prefs.getString("latestFirmwareVersion", null);
			if (version == null) {
				details.append("Firmware not downloaded\n");
			} else {
				details.append(version);
				details.append("\n");
			}

			details.append("\n");
			details.append("Latest firmware size:");
			final File firmwareFile = new File("/data/data/com.alvavia.mpower/firmware.bin");
			if (firmwareFile.exists()) {
				// Integer division rounds down: 3000 bytes shows as 2 KB, and a file under 1024
				// bytes shows as 0 KB.
				details.append(Integer.parseInt(String.valueOf(firmwareFile.length() / (1024))));
				details.append(" KB\n");
			} else {
				details.append("Firmware file doesn't exist.\n");
			}

			details.append("Device list from memory\n");
			details.append("=======================\n");
			details.append(info.dumpDevices());
			details.append("\n\nContent of an application storage\n");
			details.append("=======================\n");
			details.append(prefs.dump());
			details.append("\n\nApplication log\n");
			details.append("=======================\n");
			details.append(log.toString());

			// This has its own try, because isUp and the other interface queries can throw
			// SocketException, an IOException; that drops only the rest of this section.
			try {
				details.append("\n\nNetwork interfaces\n");
				details.append("=======================\n");

				// getNetworkInterfaces may return null, and the null check then ends the loop at
				// once.
				for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); (en != null) && en.hasMoreElements();) {
					final NetworkInterface intf = en.nextElement();
					// Only interfaces that are up and not loopback are listed.
					if (intf.isUp() && !intf.isLoopback()) {
						details.append(intf.getName());
						details.append("\n");
						details.append("-------------------------\n");

						details.append("UP: ");
						details.append(intf.isUp() ? "YES" : "NO");
						details.append(", ");

						details.append("POINT_TO_POINT: ");
						details.append(intf.isPointToPoint() ? "YES" : "NO");
						details.append(", ");

						details.append("MULTICAST: ");
						details.append(intf.supportsMulticast() ? "YES" : "NO");

						details.append("\n");

						final List<InterfaceAddress> interfaceAddress = intf.getInterfaceAddresses();
						for (final InterfaceAddress i : interfaceAddress) {
							final InetAddress addr = i.getAddress();
							// Only IPv4 addresses are written, back to back with no separator
							// before the line break.
							if (addr instanceof Inet4Address) {
								details.append(addr.toString());
							}
						}
						details.append("\n");
					}
				}
			} catch (final IOException e) {
				// ignored
			}

			final Intent Email = new Intent(Intent.ACTION_SEND);
			Email.setType("plain/text");
			Email.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@app-feedback.example" });
			Email.putExtra(Intent.EXTRA_SUBJECT, "Negative feedback report");
			Email.putExtra(Intent.EXTRA_TEXT, details.toString());

			try {
				// If no activity can handle the chooser, a toast is shown instead.
				context.startActivity(Intent.createChooser(Email, "Email:"));
			} catch (final ActivityNotFoundException ex2) {
				Toast.makeText(context, "Email app or account is not installed", Toast.LENGTH_LONG).show();
			}

		} catch (final IOException ex) {
			// Reached when logcat can't be started or read, so no e-mail is composed.
			ex.printStackTrace();
			Toast.makeText(context, "Debug log could not be read", Toast.LENGTH_LONG).show();
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
