/*
 * Downloads the firmware over HTTP in the background into a temporary file in the app's data
 * directory. On success it renames the file to firmware.bin, so the final name only ever holds a
 * complete download. Success then records the version and asks the listener to start the update,
 * and any failure shows a network error toast. The progress dialog is shown without a cancel
 * option and is dismissed on completion or cancellation.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FirmwareDownloadTask extends AsyncTask {

    Activity activity;
    String url;
    String fileName;
    ProgressHelper progressDialog;
    DeviceListFragment listener;
    String firmwareVersion;
    MPowerDevice device;

    public FirmwareDownloadTask(Activity activity, DeviceListFragment listener, String url, String firmwareVersion, MPowerDevice device) {
        this.activity = activity;
        this.url = url;
        this.fileName = "firmware.tmp";
        this.listener = listener;
        this.firmwareVersion = firmwareVersion;
        this.device = device;
    }

    /**
     * Returns null on success or the exception it caught. Nothing is thrown to the caller.
     */
    private Exception download() {
        Exception error = null;
        File outputFile = null;
        FileOutputStream outputStream = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            // Connecting and each read give up after 8 seconds, and the timeout surfaces as the
            // returned exception.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");
            connection.connect();
            outputFile = new File("/data/data/com.alvavia.mpower/", "firmware.tmp");
            outputStream = new FileOutputStream(outputFile);
            InputStream inputStream = connection.getInputStream();
            // The content length can be -1 when the server doesn't send one, and it is only passed
            // along with the progress values.
            int totalSize = connection.getContentLength();
            byte[] buffer = new byte[1024];
            int bufferLength;
            int downloadedSize = 0;

            // The loop ends when read returns -1 at the end of the stream. A 2500-byte body gives
            // writes of 1024, 1024 and 452 bytes with progress 1024, 2048 and 2500.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                publishProgress(new Integer[] { downloadedSize, totalSize });
            }

            // The stream is closed before renaming so that every written byte is in the file that
            // gets the final name.
            outputStream.close();
            File finalFile = new File("/data/data/com.alvavia.mpower/", "firmware.bin");

            // A failed rename is turned into an IOException so that the catch block deletes the
            // temporary file.
            if(!outputFile.renameTo(finalFile)) {
                throw new IOException();
            }

        } catch (Exception e) {
            error = e;
            e.printStackTrace();

            // A partial temporary file is closed and deleted. Errors during cleanup are only
            // printed, and the original exception is the one returned.
            if (outputFile != null) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    if(outputFile.delete()) {
                        Log.v("MFI", "File was deleted.");
                    } else {
                        Log.v("MFI", "File was NOT deleted.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            // Releases the connection and its response stream
            if (connection != null) {
                connection.disconnect();
            }
        }

        return error;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return download();
    }

    @Override
    protected final void onCancelled() {
        progressDialog.dismiss();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Exception error = (Exception) result;

        try {
            progressDialog.dismiss();

            // Results are only shown while the activity is alive and the task was not cancelled.
            if (!activity.isFinishing() && !isCancelled()) {
                if (error != null) {
                    Utils.showToast(activity, "Firmware downloaded failed. Network error.");
                } else {
                    Utils.showToast(activity, "Firmware downloaded.");
                    new PreferenceStore(listener.getActivity()).setLatestFirmwareVersion(this.firmwareVersion);
                    listener.startFirmwareUpdate(device, this.firmwareVersion);
                }
            }
        } catch (WindowManager.BadTokenException ignored) {}
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = new ProgressHelper(activity, "Downloading firmware ...");
        progressDialog.disableCancel();
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        // Progress values are not displayed, and the only thing done here is query the
        // cancellation flag.
        isCancelled();
    }
}
