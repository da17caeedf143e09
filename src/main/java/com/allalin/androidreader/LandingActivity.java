/*
 * Decides at launch whether the reader can open a publication straight away or must first extract
 * one from an OBB expansion file. It then opens the issue, shows an error, or starts extraction
 * while a copy layout is on screen. onCreate gets a PublicationStatus from
 * checkIfDownloadIsNeeded, which looks for a bundled magazine asset folder, a finish file, the
 * publication XMLs, and the newest OBB version compared with a stored .version marker. Extraction
 * goes through an AsyncTask kept in ReaderApplication.initTask, which hands off to UnzipTask. The
 * shared COPYSTATUS preference is set to BUSY while a copy runs and to FINISHED when the observer
 * is notified.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.tasks.UnzipTask;
import com.allalin.androidreader.topbar.BookmarkHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class LandingActivity extends Activity {

    /**
     * Set only while an extraction is in progress; the observer sets it back to null once
     * UnzipTask reports.
     */
    private UnzipTask unzipper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TMLog.ed(this.getClass(), "onCreate");

        ReaderApplication.setWidthHeight(this);

        PublicationStatus status = checkIfDownloadIsNeeded();

        TMLog.i(this.getClass(), "Publication status: " + status);

        // doLoad opens the extracted single issue. doLoadCombinedBuild comes from a magazine
        // folder in the assets and opens the magazine issue without touching any OBB.
        if (status == PublicationStatus.doLoad) {
            ActivityLauncher.launchSingleIssue(this);
        } else if (status == PublicationStatus.doLoadCombinedBuild) {
            ActivityLauncher.launchMagazineIssue(this);
        } else {

            showCopyLayout();

            // Only on API level 23 does the error ask for a restart; every other level shows the
            // expected OBB directory path.
            if (status == PublicationStatus.obbNotFound){
                File file = FileLocator.getObbDir(this);
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                    ActivityLauncher.launchError(this, "Please restart your device and relaunch the app.");
                }else{
                    ActivityLauncher.launchError(this, "Unable to find an OBB file.\n" + file.getAbsolutePath());
                }
            } else {

                BookmarkHandler.update_found = true;
                // Both doUnzip and doNothing reach this point. doNothing means the finish file
                // exists, so the task is built but not executed and only the copy layout stays on
                // screen. doUnzip has no finish file, so the task runs.
                createUnzipTask();

                // only start the unzip task when it isn't running and no earlier unzip has finished
                File finishfile = FileLocator.getPathForUrl("finishfile", this, 0, 0, 0, false);
                if (ReaderApplication.initTask != null) {
                    AsyncTask.Status taskstatus = ReaderApplication.initTask.getStatus();
                    if (taskstatus != AsyncTask.Status.RUNNING && finishfile.exists() == false) {
                        // The activity is passed as the only parameter. doInBackground stores it,
                        // and onPostExecute starts the unzip on the main thread.
                        ReaderApplication.initTask.execute(this);
                    }
                }
            }
        }
    }

    private void showCopyLayout(){
        TMLog.ed(this.getClass(), "showCopyLayout");
                setContentView(R.layout.landinglayout);
    }

    /**
     * The checks run in order. A magazine asset folder wins first, then an existing finish file,
     * then whether any publication XML exists. With no publication, a named OBB that exists gives
     * doUnzip and anything else gives obbNotFound. With a publication present, an OBB newer than
     * the stored marker gives doUnzip, otherwise doLoad.
     */
    private PublicationStatus checkIfDownloadIsNeeded(){
        TMLog.ed(this.getClass(), "checkIfDownloadIsNeeded");

        boolean foundMagazine = false;
        try
        {
            // list("") enumerates the asset root. An IOException is only logged and falls through
            // to the OBB checks.
            String[] list = getResources().getAssets().list("");
            for (String file: list)
            {
                if (file.equalsIgnoreCase("magazine")){

                    foundMagazine = true;
                }

            }
        } catch (IOException e)
        {
            TMLog.e(this.getClass(), e);
        }

        if (foundMagazine == true){
            TMLog.i(this.getClass(), "Found magazine folder in assets, loading test/amazon build");
           return PublicationStatus.doLoadCombinedBuild;
        } else {
            TMLog.i(this.getClass(), "No magazine in assets folder, checking OBB files");
        }

        //check if there is a OBB file
        String OBBfilename = getObbFilenameByList();

        // When no OBB is found the name is empty, so this File resolves to the OBB directory
        // itself. That is why the check below also requires a non-empty name.
        File obbfile = new File(FileLocator.getObbDir(this),
                OBBfilename);

        File finishfile = FileLocator.getPathForUrl("finishfile", this, 0, 0, 0, false);

        TMLog.i(this.getClass(), "Checking for finish file: " + finishfile);
        if (finishfile != null && finishfile.exists() == true)
        {
            TMLog.i(this.getClass(), "Found finish file, returning doNothing");
            return PublicationStatus.doNothing;
        }
        else if (publicationNotFound()){

            if (obbfile.exists() == true && OBBfilename.equalsIgnoreCase("") == false){
                //there is a obb files, do a unzip
                TMLog.i(this.getClass(), "Unzip OBB file");
                return PublicationStatus.doUnzip;

            }else{

                TMLog.i(this.getClass(), "OBB file not found");
                return PublicationStatus.obbNotFound;
            }
        } else {
            if (updatedObbFile(OBBfilename) == true){
                TMLog.i(this.getClass(), "Unzip updated OBB file");
                return PublicationStatus.doUnzip;

            }else{
                TMLog.i(this.getClass(), "Load the publication");
                return PublicationStatus.doLoad;
            }

        }
    }

    /**
     * Returns false as soon as any path from Constants.publicationXmls exists. Returns true when
     * none exist, including when the list is empty.
     */
    private boolean publicationNotFound(){
        TMLog.ed(this.getClass(), "publicationNotFound");

        List<File> fileList = new ArrayList<File>();

        for (String url : Constants.publicationXmls){

            File file = FileLocator.getPathForUrl(url, this, 0, 0, 0, false);

            fileList.add(file);
        }

        for (File file : fileList){
            if ((file != null && file.exists() == true)){

                return false;
            }
        }
        return true;
    }

    private boolean updatedObbFile(String filename){
        TMLog.ed(this.getClass(), "updatedObbFile");

        String[] fileparts = filename.split("\\.");
        // Compares the version field of a name like main.12.<package>.obb with the stored marker.
        // Against a marker of 11 it returns true; against 12 or higher it returns false. An empty
        // name returns false before any parsing.
        if(filename.equals("") || fileparts.length < 2 || Integer.parseInt(fileparts[1]) <= getUnzippedVersion(false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The background step only captures the activity. The real work happens in onPostExecute,
     * which calls unzipObbFile on the activity that created this task, using the OBB name resolved
     * again at that moment.
     */
    private void createUnzipTask(){
        TMLog.ed(this.getClass(), "createUnzipTask");

        ReaderApplication.initTask = new AsyncTask<LandingActivity, Void, Void>() {
            LandingActivity activity;

            @Override
            protected Void doInBackground(LandingActivity... params) {
                activity = params[0];
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                unzipObbFile(getObbFilenameByList(),
                        FileLocator.getObbDir(activity), FileLocator.getRootPathForSaving(activity),
                        activity);
            }
        };

    }

    private void unzipObbFile(final String obbFileName, File folderLocation,
                              final File localStoragePath, final LandingActivity activity) {
        TMLog.ed(this.getClass(), "unzipObbFile");

        // The observer is attached before unzip() is called, so it is in place whenever the result
        // is reported.
        unzipper = new UnzipTask(obbFileName, folderLocation, localStoragePath, activity);
        // Runs once the unzip reports back: marks the copy FINISHED, replaces the version marker
        // and opens the issue. A failed unzip shows an error and keeps the old marker instead, so
        // the next start extracts again.
        unzipper.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                unzipper = null;
                SharedPreferences.Editor edit = ReaderApplication.globalprefs.edit();
                edit.putString(ReaderApplication.COPYSTATUS, ReaderApplication.CopyState.FINISHED.toString());
                edit.commit();
                // Only a data value equal to Boolean.TRUE counts as success; null or any other
                // object takes the error path.
                if (!Boolean.TRUE.equals(data)) {
                    ActivityLauncher.launchError(activity, "Unable to extract the publication.");
                    return;
                }
                removeVersionsAndSaveLatest(obbFileName, localStoragePath);
                ActivityLauncher.launchSingleIssue(activity);
            }
        });
        SharedPreferences prefs = ReaderApplication.globalprefs;
        SharedPreferences.Editor edit = prefs.edit();
        // While COPYSTATUS already reads BUSY, a call builds the UnzipTask and observer but never
        // starts unzip().
        if (!prefs.getString(ReaderApplication.COPYSTATUS, "").equals(ReaderApplication.CopyState.BUSY.toString())) {
            edit.putString(ReaderApplication.COPYSTATUS, ReaderApplication.CopyState.BUSY.toString());
            edit.commit();
            unzipper.unzip();
        }
    }

    private void removeVersionsAndSaveLatest(String obbFileName, File storagePath){
        TMLog.ed(this.getClass(), "removeVersionsAndSaveLatest");
        // First deletes every .version file under the publication path. Then, when the OBB name
        // has more than two dot-separated parts, it creates an empty marker in storagePath named
        // after the version field; for example main.12.<package>.obb gives 12.version.
        getUnzippedVersion(true);
        String[] fileparts = obbFileName.split("\\.");
        if(fileparts.length > 2) {
            File file = new File(storagePath, fileparts[1] + ".version");
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * With remove set to true, it deletes every file ending in .version and returns -1. With
     * remove false, it returns the number from the first listed name that splits into exactly two
     * parts; for example 12.version gives 12. It returns -1 when no such name exists or its first
     * part is not an integer.
     */
    public int getUnzippedVersion(boolean remove) {
        TMLog.ed(this.getClass(), "getUnzippedVersion");

        File folder = FileLocator.getPublicationpath(this);
        String[] list = folder.list();
        for(String path : list){
            if(path.endsWith(".version")) {
                if(remove) {
                    File file = new File(folder, path);
                    file.delete();
                } else {
                    try {
                        String[] parts = path.split("\\.");
                        if (parts.length == 2) {
                            return Integer.valueOf(Integer.parseInt(parts[0]));
                        }
                    } catch (java.lang.NumberFormatException e) {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Keeps the highest version among names that pass isValidObbFile, then rebuilds the file name
     * from that version and the package name. For example, main.3 and main.7 files for this
     * package give main.7.<package>.obb. Returns an empty string when the folder is missing,
     * empty, or holds no valid OBB.
     */
    private String getObbFilenameByList() {
        TMLog.ed(this.getClass(), "getObbFilenameByList");

        File obbDirectory = FileLocator.getObbDir(this);
        TMLog.i(this.getClass(), "OBB root folder: " + obbDirectory);
        if (!obbDirectory.exists()) {
            TMLog.i(this.getClass(), "OBB folder doesn't exist");
            return "";
        }
        TMLog.i(this.getClass(), "Listing OBB files in: " + obbDirectory);
        File[] files = obbDirectory.listFiles();
        if (files == null || files.length == 0) {
            TMLog.i(this.getClass(), "No OBB files were found in: " + obbDirectory);
            return "";
        }
        int version = -1;
        for (File file : files) {
            TMLog.i(this.getClass(), "Checking OBB file: " + file);
            String[] str = file.getName().split("\\.");
            int nversion = -1;
            if (isValidObbFile(str)) {
                TMLog.i(this.getClass(), "OBB version: " + str[1]);
                nversion = Integer.parseInt(str[1]);
            }
            if (nversion > version) {
                version = nversion;
            }
        }
        if (version != -1) {
            String file = "main." + version + "." + getPackageName() + ".obb";
            TMLog.i(this.getClass(), "Found OBB file: " + file);
            return file;
        }
        return "";
    }

    private boolean isValidObbFile(String[] parts) {
        TMLog.ed(this.getClass(), "isValidObbFile");

        // The name split on dots must read: main, an integer version, the package segments, then
        // obb. For example, main.5.com.example.app.obb has six parts, and parts 2 to 4 rejoin as
        // com.example.app.
        if(parts.length < 4) {
            return false;
        } else if(!parts[0].equals("main")) {
            return false;
        } else if(!isInteger(parts[1])){
            return false;
        }
        String packageName = "";
        for(int i = 2; i < parts.length - 1; i++) {
            packageName += i == parts.length - 2 ? parts[i] : parts[i] + ".";
        }

        if(!getPackageName().equals(packageName)){
            return false;
        }
        return parts[parts.length - 1].equals("obb");

    }

    /**
     * Accepts anything Integer.parseInt accepts, including a leading sign. Values outside the int
     * range, or null, return false.
     */
    public static boolean isInteger(String str) {
        try
        {
            Integer.parseInt(str);
            return true;
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
    }


    /**
     * These are the outcomes of checkIfDownloadIsNeeded. onCreate launches an issue for doLoad and
     * doLoadCombinedBuild, shows an error for obbNotFound, and sends doUnzip and doNothing down
     * the unzip path.
     */
    enum PublicationStatus{
        doUnzip, obbNotFound, doLoad, doNothing, doLoadCombinedBuild
    }
}
