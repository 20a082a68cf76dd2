/*
 * Background task that fetches the latest firmware version with FirmwareDownloader and deletes any
 * firmware.bin in the app's data directory. It then posts a PostResultTask to the activity's
 * handler to store the version. Any exception ends the run silently and nothing is posted.
 */
package unnamed;

import com.alvavia.mpower.MainActivity;

import java.io.File;

public final class FirmwareFetcher implements Runnable {
	final MainActivity activity;

	public FirmwareFetcher(MainActivity mainActivity) {
		this.activity = mainActivity;
	}
	
	@Override
	public final void run() {
		FirmwareDownloader firmwareDownloader = new FirmwareDownloader();
		try {
			String latestVersion = firmwareDownloader.fetchLatestVersion();
			File firmware = new File("/data/data/com.alvavia.mpower/firmware.bin");
			if (firmware.exists())
				firmware.delete();
			MainActivity.getHandler(activity).post(new PostResultTask(this, latestVersion));
		} catch (Exception e) {
			
		}
	}
}
