/*
 * Downloads one PDF from a URL into the PDF folder in the background while a polling thread
 * reports the percentage to the activity's progress dialog. Afterwards, on the UI thread, the task
 * drops itself from a static map, hides the dialog, and either opens the PDF viewer or deletes the
 * partial file. executeToPool starts the task and registers it in that map under its URL, and
 * tasksRunning lets callers check the map before starting a second download.
 */
package com.allalin.androidreader.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.github.kevinsawicki.http.HttpRequest;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class DownloadPdfTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Keyed by URL. An entry exists from executeToPool until onPostExecute, and a second task for
     * the same URL replaces the first one's entry.
     */
    private static HashMap<String, DownloadPdfTask> runningTasks = new HashMap<String, DownloadPdfTask>();
    private TwixlReaderAndroidActivity activity;
    private String urlString;
    private File destinationFile;
    private boolean isRunning;
    private boolean downloaded;

    public static boolean tasksRunning(String urlString) {
        return DownloadPdfTask.runningTasks.containsKey(urlString);
    }

    public DownloadPdfTask(TwixlReaderAndroidActivity activity, String urlString) {
        this.activity = activity;
        this.urlString = urlString;
    }

    protected Void doInBackground(final Void... voids) {
        try {
            TMLog.i(this.getClass(), "Opening URL: " + this.urlString);
            HttpRequest request = Util.getRequest(this.urlString);

            // Attempt to download the PDF file
            if (request.ok()) {
                // Get the filename of the URL
                String decodedUrl = FilenameUtils.getName(Uri.decode(FilenameUtils.getName(this.urlString)));

                // Create pdf path if it doesn't exist
                FileLocator.getPdfPath().mkdirs();

                this.destinationFile = FileLocator.getpathForPdf(decodedUrl);
                // The file is created before the poller starts, because the poller stops as soon
                // as the file does not exist.
                this.destinationFile.createNewFile();

                this.isRunning = true;

                // This is the Content-Length header, which is -1 when the server does not send
                // one.
                final int totalSize = request.getConnection().getContentLength();

                final Thread progressThread = new Thread() {
                    public void run() {
                        while (DownloadPdfTask.this.isRunning) {

                            if (!DownloadPdfTask.this.destinationFile.exists()) {
                                return;
                            }

                            // For example, 2,500,000 of 10,000,000 bytes on disk gives round(0.25
                            // × 100) = 25.
                            int progress = Math.round((DownloadPdfTask.this.destinationFile.length() / (float) totalSize) * 100);
                            updateProgress(progress);

                            SystemClock.sleep(100);
                        }
                    }
                };
                progressThread.start();

                // This blocks until the whole body is written. downloaded is set only after it
                // returns, so any exception leaves it false.
                request.receive(this.destinationFile);
                this.downloaded = true;
                this.isRunning = false;

            } else {
                TMLog.e(this.getClass(), "Error while downloading the PDF file: " + request.message());
            }

        } catch (Exception e) {
            TMLog.e(this.getClass(), "Error while downloading the PDF file: " + this.urlString + ", error: " + e);
        } finally {
            // Clearing the flag on every path lets the polling thread leave its loop.
            this.isRunning = false;
        }

        return null;
    }

    protected void onPostExecute(Void result) {
        DownloadPdfTask.runningTasks.remove(this.urlString);

        this.activity.hideBarDialog();

        // downloaded stays false if the response was not OK or an exception occurred. In the first
        // case no destination file was chosen.
        if (!this.downloaded) {
            TMLog.e(this.getClass(), "PDF file not available: " + this.urlString);
            // A partial file left on disk would be opened as the cached copy on the next tap.
            if (this.destinationFile != null)
                this.destinationFile.delete();
            return;
        }
        ActivityLauncher.launchPdfViewer(this.activity, this.destinationFile);
    }

    private void updateProgress(int progress) {
        this.activity.setBarDialogProgress(progress);
    }

    public void executeToPool() {
        TMLog.ed(this.getClass(), "executeToPool");

        // On Kindle Fire the default execute() is used. Elsewhere the task runs on the shared
        // thread-pool executor.
        if (ReaderApplication.isKindleFire) {
            this.execute();

        } else {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The task is registered after it is started, so tasksRunning reports it until
        // onPostExecute removes it.
        DownloadPdfTask.runningTasks.put(this.urlString, this);
    }
}
