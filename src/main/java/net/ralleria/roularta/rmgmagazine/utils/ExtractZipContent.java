/*
 * Extracts a password-protected zip archive into a folder using TwixlZip and reports success as a
 * boolean. The constructor only stores the source, target and password. doDescryptZip then opens
 * the archive, sets and verifies the password, attaches a progress logger and unzips, closing the
 * archive on each path after a successful open.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.util.Log;

import com.allalin.androidreader.kits.TwixlZip;
import com.allalin.androidreader.kits.TwixlZipProgress;

import java.io.File;

public class ExtractZipContent {
    protected static final String TAG = "ExtractZipContent ";


    private File mFromFile = null;
    private File mToFolder = null;

    private String mPassword = "";


    public ExtractZipContent(String _password, File fromFile, File toFolder) {
        mFromFile = fromFile;
        mToFolder = toFolder;
        mPassword = _password;
    }

    public boolean doDescryptZip() {
        TwixlZip zip = new TwixlZip();

        try {
            // An archive that cannot be opened returns false after the library's error text is
            // logged.
            if (!zip.OpenZip(mFromFile.getAbsolutePath())) {
                Log.e("ERROR", zip.lastErrorText());
                return false;
            }
            zip.put_DecryptPassword(mPassword);

            // A wrong password is logged and nothing is extracted.
            if(!zip.VerifyPassword()){
                Log.e("ERROR", "wrong password for zip");
                zip.CloseZip();
                return false;
            }
            zip.put_EventCallbackObject(new TwixlZipProgress() {
                @Override
                public boolean PercentDone(int pctDone) {
                    Log.i("PROGRESS", "pctDone:" + pctDone);
                    return false;
                }
            });
            // A negative Unzip result counts as failure, and any files already written are left in
            // the target folder.
            if (zip.Unzip(mToFolder.getAbsolutePath()) < 0) {
                Log.e("ERROR", zip.lastErrorText());
                zip.CloseZip();
                return false;
            }
            zip.CloseZip();
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
            return false;
        }
        // True means the archive opened, the password was accepted and Unzip reported no failure.
        return true;
    }
}
