/*
 * Runs on the activity's handler after FirmwareFetcher succeeds and saves the fetched version as
 * the latest firmware version in PreferenceStore.
 */
package unnamed;

final class PostResultTask implements Runnable {
	final FirmwareFetcher task;
	final String version;
	
	PostResultTask(FirmwareFetcher task, String version) {
		this.task = task;
		this.version = version;
	}

	@Override
	public final void run() {
		new PreferenceStore(this.task.activity).setLatestFirmwareVersion(this.version);
	}
}
