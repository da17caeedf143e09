/*
 * Copies every asset below the "magazine" asset folder into the reader's local content directory,
 * keeping the tree but dropping the "magazine/" prefix. When it is done it launches the
 * single-issue screen. doInBackground first works out the number of files for progress reporting.
 * It uses the count from the plist unless that count is negative, in which case it walks the asset
 * tree. copyFileOrDir then recurses through directories, and copyFile streams each file and
 * publishes copied-versus-total counts.
 */
package com.allalin.androidreader.tasks;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsCopyTask extends AsyncTask<Void, Integer, Void> {

    private AssetManager assetManager;
    private Activity context;
    /**
     * totalCopied grows only when a file is fully written. totalItems is the expected total used
     * in progress updates.
     */
    private int totalItems, totalCopied;

    public AssetsCopyTask(Activity context) {
        this.context = context;
        totalItems = 0;
        assetManager = context.getAssets();
    }

    protected Void doInBackground(Void... voids) {
        totalItems = PlistProperties.getAssetFileCount();

        // A negative plist count means no count is given, so the tree is walked to count the
        // files.
        if (totalItems < 0) {
            countTotalFiles("magazine");
        }

        TMLog.i(this.getClass(), "Extracting assets from magazine folder");
        copyFileOrDir("magazine");

        return null;
    }

    protected void onPostExecute(Void result) {
        // Runs on the UI thread after every file has been tried, including ones that failed to
        // copy.
        ActivityLauncher.launchSingleIssue(context);
    }

    private void copyFileOrDir(String path) {
        TMLog.ed(this.getClass(), "copyFileOrDir");

        AssetManager assetManager = this.assetManager;
        String assets[];

        try {
            assets = assetManager.list(path);

            // A path whose listing is empty is treated as a file and copied. Any other path is a
            // directory that is recursed into.
            if (assets.length == 0) {
                copyFile(path);

            } else {
                File fullPath = FileLocator.getPathForUrl(getSanitizedFilePathname(path), context, 0, 0, 0, false);

                // The root "magazine" maps onto the base directory itself, so it is not created
                // here. mkdir creates one level only, which works because a parent directory is
                // always handled before its children.
                if (!fullPath.exists() && !path.equals("magazine")) {
                    fullPath.mkdir();
                }

                for (String asset: assets) {
                    copyFileOrDir(path + "/" + asset);
                }
            }

        } catch (IOException e) {
            TMLog.e(this.getClass(), "I/O Exception: " + e);
        }
    }

    private void copyFile(String filename) {
        TMLog.ed(this.getClass(), "copyFile");

        AssetManager assetManager = this.assetManager;

        InputStream in = null;
        OutputStream out = null;

        try {
            // The output path is the base directory plus the sanitized asset path, so
            // "magazine/a/b.html" is written to "<base>/a/b.html".
            String outputPath = FileLocator.getPathForUrl("", context, 0, 0, 0, false).toString() + "/" + getSanitizedFilePathname(filename);
            TMLog.i(this.getClass(), "Extracting: " + outputPath);

            in = new BufferedInputStream(assetManager.open(filename));
            out = new BufferedOutputStream(new FileOutputStream(outputPath));

            byte[] buffer = new byte[32768];
            int read;

            // Copies in 32 KB chunks until read returns -1 at end of stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            in.close();
            in = null;

            out.flush();
            out.close();
            out = null;

            totalCopied++;
            publishProgress(totalCopied, totalItems);

        } catch(Exception e) {
            // A failed file is logged and skipped, and the walk carries on with the next asset.
            TMLog.e(this.getClass(), e.getMessage());
        }
    }

    private void countTotalFiles(String path) {
        TMLog.ed(this.getClass(), "countTotalFiles");

        AssetManager assetManager = this.assetManager;
        String assets[];

        TMLog.i(this.getClass(), "Getting file count for: " + path);
        try {
            assets = assetManager.list(path);

            // Only leaf entries are counted. A directory adds the counts of its children.
            if (assets.length == 0) {
                totalItems++;

            } else {
                for (String asset : assets) {
                    // Entries ending in ".png" or ".jpg", in any case, are left out of the count,
                    // together with anything beneath a directory whose name ends that way.
                    if (!asset.toLowerCase().endsWith(".png") && !asset.toLowerCase().endsWith(".jpg")) {
                        countTotalFiles(path + "/" + asset);
                    }
                }
            }

        } catch (IOException e) {
            TMLog.e(this.getClass(), "I/O Exception: " + e);
        }
    }

    private String getSanitizedFilePathname(String path) {
        TMLog.ed(this.getClass(), "getSanitizedFilePathname");

        if (path.startsWith("magazine/")) {
            // The prefix "magazine/" is nine characters long, so "magazine/x/y" becomes "x/y". The
            // bare root "magazine" is returned unchanged.
            return path.substring(9, path.length());

        } else {
            return path;
        }
    }
}
