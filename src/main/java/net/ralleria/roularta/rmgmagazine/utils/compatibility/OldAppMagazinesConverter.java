package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * When upgrading the app from an old version,
 * the users will still have old locally saved magazines
 * This class will get all these old magazines ready for viewing in the upgraded app
 */

public class OldAppMagazinesConverter {

    private HomeActivity activity;
    /** Number of file transfers that failed during the current conversion. */
    private static int failedCopies;
    /** The old app's data folder; HomeActivity starts the conversion when it exists. */
    public static final String OLD_APP_FOLDER = Environment.getExternalStorageDirectory() + "/Android/data/be.appsolution.levif.tablet/.LV";
    /**
     * Folder where the old app kept one subfolder per downloaded magazine, named by its
     * publication key.
     */
    private static String OLD_DOWNLOAD_DIRECTORY = OLD_APP_FOLDER + "/pdf/";
    private static final String[] FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT = new String[]{
            "appArticles/",
            "JPG/",
            "asset.xml",
            "PIMG/",
            "content.xml",
            "pdfmerged.pdf",
            "INTERSTITIAL_JPG"
    };


    public OldAppMagazinesConverter(HomeActivity activity){
        this.activity = activity;
    }

    /**
     * Finds old magazine folders, matches them to cover rows, writes date and special JSON files,
     * copies the files into the new cache layout, then, unless a file transfer failed, deletes the
     * old .LV folder and restarts the
     * activity. When the old folder is missing it only deletes and restarts, on the calling
     * thread.
     */
    public void convertAllOldMagazines(){
        final ArrayList<String> allPublicationKeys = new ArrayList<>();
        DatabaseHandler databaseHandler = new DatabaseHandler(activity);

        File pdfFolder = new File(OLD_DOWNLOAD_DIRECTORY);
        if(pdfFolder.exists()){
            // listFiles gives null if the path is not a listable directory, which makes the loop
            // below throw.
            final File[] publicationFolders = pdfFolder.listFiles();
            /* loop all publication keys */
            for(int i=0; i<publicationFolders.length; i++){
                allPublicationKeys.add(publicationFolders[i].getName());
            }
            Log.d("DFEA", "all publicationkeys: " + allPublicationKeys.toString());

            /* return all covers from database */
            ArrayList<Publication> allpublications = databaseHandler.getAllOldCovers();
            ArrayList<Publication> downloadedPublications = new ArrayList<>();
            for(String publicationKey: allPublicationKeys){
                for(Publication allPub: allpublications){
                    // A folder with no matching row is left out here but is still copied later
                    // from the raw folder list.
                    if(allPub.getPublicationKey().equals(publicationKey)){
                        /* found publicationkey that corresponds with a downloaded magazine */
                        downloadedPublications.add(allPub);
                    }
                }
            }
            Log.d("DFEA", "all publications: " + downloadedPublications.toString());

            /* create new publicationdate JSON files to read downloaded magazine dates */
            final ArrayList<PublicationDate> publicationDatesContainingDownloadedCovers = new ArrayList<>();
            final ArrayList<Publication> oldExtraPublications = new ArrayList<>();
            for(Publication pub: downloadedPublications){
                /* watch out with specials */
                if(pub.getPublicationKey().contains("specials") ||
                        pub.getPublicationKey().contains("SPECIALS")){
                    /* dit is een special, we proberen het pub key te fixen en laten voor nu links liggen */
                    pub.setPublicationKey(pub.getEditionCode() + pub.getDate());
                    oldExtraPublications.add(pub);
                } else {
                    // The last 8 characters of the key are taken as the date; a key shorter than 8
                    // characters throws.
                    String publicationDate = pub.getPublicationKey().substring(pub.getPublicationKey().length()-8);
                    PublicationDate publicationDateObject = new PublicationDate(publicationDate, new ArrayList<Publication>());
                    /* loop and add other covers from the same date */
                    for(Publication pub1: allpublications){
                        String publicationDate1 = pub1.getPublicationKey().substring(pub1.getPublicationKey().length()-8);
                        if(publicationDate1.equals(publicationDate)){
                            publicationDateObject.getPublicationList().add(pub1);
                        }
                    }
                    // Two downloaded covers with the same date each add their own entry, so one
                    // date can appear twice.
                    publicationDatesContainingDownloadedCovers.add(publicationDateObject);
                }
            }

            /* start actual copying files */
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    failedCopies = 0;
                    for(PublicationDate date: publicationDatesContainingDownloadedCovers){
                        SavePublicationDate.savePublicationDateAsJson(date, activity);
                    }

                    for(Publication publication: oldExtraPublications){
                        SaveExtraPublication.savePublicationAsJson(publication, activity);
                    }

                    for(int i=0; i<publicationFolders.length; i++){
                        String publicationKey = publicationFolders[i].getName();
                        String extraPublicationKey = publicationKey;

                        if(publicationKey.contains("specials") ||
                                publicationKey.contains("SPECIALS")){
                            // The folder is matched to an extra publication only by its
                            // 8-character date suffix, so the first special with that date wins.
                            Publication extraPublication = getExtraPublication(oldExtraPublications, publicationFolders[i].getName());
                            if(extraPublication != null)
                                extraPublicationKey = extraPublication.getEditionCode() + extraPublication.getDate();
                        }

                        // A merged PDF means the magazine was already extracted, so the unpacked
                        // files are copied; otherwise only its zip parts are copied.
                        if(new File(OLD_DOWNLOAD_DIRECTORY + publicationKey  + "/pdfmerged.pdf").exists()){
                            copyAllMagazineFiles(publicationKey, extraPublicationKey);
                        } else {
                            /* get downloaded magazine info, we need it for the number of zip files */
                            Publication publication = getPublicationFromPublicationKey(publicationDatesContainingDownloadedCovers, publicationKey);
                            if(publication == null && (publicationKey.contains("specials") || publicationKey.contains("SPECIALS")))
                                publication = getExtraPublication(oldExtraPublications, publicationKey);
                            copyAllMagazineZipFiles(publicationKey, extraPublicationKey, publication);
                        }

                        if(new File(OLD_DOWNLOAD_DIRECTORY + publicationKey  + "/twixl/").exists()){
                            copyAllTwixlFiles(publicationKey, extraPublicationKey);
                        } else {
                            copyTwixlZip(publicationKey, extraPublicationKey);
                        }
                    }
                    /* delete old .LV Folder once we're done */
                    File oldFolder = new File(OLD_APP_FOLDER);
                    // Runs after all copies, and is skipped when a file transfer failed so the old
                    // files stay for a later run.
                    if(failedCopies == 0)
                        Utils.deleteRecursive(oldFolder);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressDialogOldMagazines.dismiss();
                            // The kept old folder is converted again at the next start; restarting
                            // now would retry at once, over and over.
                            if(failedCopies == 0)
                                activity.restartActivity();
                        }
                    });
                }
            });
            t.start();
        } else {
            /* delete old .LV Folder even if there is nothing there */
            File oldFolder = new File(OLD_APP_FOLDER);
            Utils.deleteRecursive(oldFolder);

            activity.progressDialogOldMagazines.dismiss();
            activity.restartActivity();
        }
    }

    /**
     * Copies each listed layout entry into the new cache and then writes all three end markers,
     * even if some entries were missing, unless a file transfer failed.
     */
    private void copyAllMagazineFiles(String oldPath, String publicationKey){
        int failedBefore = failedCopies;
        for (int i = 0; i < FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT.length; i++) {
            try {
                File src = new File(OLD_DOWNLOAD_DIRECTORY + oldPath + "/" + FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT[i]);
                File dest = new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/MAGAZINE_LAYOUT/" + FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT[i]);
                copyFileorDirectoryTo(src, dest);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /* create files that signal the end of a download */
        if(failedCopies != failedBefore) return;
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/MAGAZINE_LAYOUT/", ".end_download.txt"));
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/MAGAZINE_LAYOUT/", ".end_extraction.txt"));
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/MAGAZINE_LAYOUT/", ".end_fusion.txt"));
    }

    private void copyAllMagazineZipFiles(String oldPath, String publicationKey, Publication oldPublication){
        int failedBefore = failedCopies;
        if(oldPublication != null){
            // The part named after aantal_tar must exist before anything is copied; the parts are
            // numbered 1 to aantal_tar, e.g. 1.zip to 5.zip for aantal_tar 5.
            if(new File(OLD_DOWNLOAD_DIRECTORY + oldPath + "/" + oldPublication.getAantalTar() + ".zip").exists()){
                for (int i = 1; i <= oldPublication.getAantalTar(); i++) {
                    try {
                        File src = new File(OLD_DOWNLOAD_DIRECTORY + oldPath + "/" + i + ".zip");
                        File dest = new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/MAGAZINE_LAYOUT/" + i + ".zip");
                        copyFileorDirectoryTo(src, dest);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                /* create files that signal the end of a download */
                if(failedCopies == failedBefore)
                    Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/MAGAZINE_LAYOUT/", ".end_download.txt"));
            }
        }
    }

    /**
     * The twixl folder counts as both downloaded and extracted, so the download and extraction end
     * markers are written.
     */
    private void copyAllTwixlFiles(String oldPath, String publicationKey){
        int failedBefore = failedCopies;
        try{
            File src = new File(OLD_DOWNLOAD_DIRECTORY + oldPath + "/" + "twixl/");
            File dest = new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/TWIXL_LAYOUT/twixl/");
            copyFileorDirectoryTo(src, dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
        /* create files that signal the end of a download */
        if(failedCopies != failedBefore) return;
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/TWIXL_LAYOUT/", ".end_download.txt"));
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/TWIXL_LAYOUT/", ".end_extraction.txt"));
    }

    /**
     * The zip is only downloaded, not extracted, so only the download marker is written; nothing
     * happens if there is no zip.
     */
    private void copyTwixlZip(String oldPath, String publicationKey){
        File twixlZip = new File(OLD_DOWNLOAD_DIRECTORY + oldPath + "/" + "twixl.zip");
        if(twixlZip.exists()){
            int failedBefore = failedCopies;
            try{
                File dest = new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/TWIXL_LAYOUT/twixl.zip");
                copyFileorDirectoryTo(twixlZip, dest);
            } catch (IOException e) {
                e.printStackTrace();
            }

            /* create files that signal the end of a download */
            if(failedCopies == failedBefore)
                Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey + "/TWIXL_LAYOUT/", ".end_download.txt"));
        }
    }

    /**
     * Copies a file, or a directory tree recursively, creating parent folders as needed. An empty
     * directory falls through to the file branch, and opening it as a stream throws.
     */
    private static void copyFileorDirectoryTo(File src, File dest) throws IOException {
        if (src.isDirectory() && src.listFiles() != null) {

            if (!dest.exists()) {
                    dest.mkdirs();
            }

            String files[] = src.list();

            for (int i = 0; i < src.listFiles().length; i++) {
                    File srcFile = new File(src, files[i]);
                    File destFile = new File(dest, files[i]);
                    copyFileorDirectoryTo(srcFile, destFile);
            }

        } else {
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = new FileOutputStream(dest).getChannel();

            try {
                // A single transferTo call is relied on to move the whole file.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                e.printStackTrace();
                failedCopies++;
                throw e;
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }
    }

    /**
     * Returns the first publication with this exact key, or null when none matches. Specials are
     * never in these lists, so they always give null.
     */
    private Publication getPublicationFromPublicationKey(ArrayList<PublicationDate> publicationDates, String publicationKey){
        for(PublicationDate date: publicationDates){
            for(Publication pub: date.getPublicationList()){
                if(pub.getPublicationKey().equals(publicationKey)){
                    return pub;
                }
            }
        }
        return null;
    }

    private Publication getExtraPublication(ArrayList<Publication> extraPublications, String oldFolderName){
        // Throws when the folder name is shorter than 8 characters.
        String extraPublicationDate = oldFolderName.substring(oldFolderName.length()-8);
        for(Publication pub: extraPublications){
            String date = pub.getPublicationKey().substring(pub.getPublicationKey().length()-8);
            if(date.equals(extraPublicationDate)){
                return pub;
            }
        }
        return null;
    }

}
