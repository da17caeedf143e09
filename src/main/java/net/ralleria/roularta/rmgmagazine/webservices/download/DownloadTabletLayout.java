/*
 * Runs one publication's tablet download as a task. The run method downloads and then finishes.
 * The doDownloadZipContent method picks the archive for the publication type, prepares the
 * publication's tablet folder and downloads to twixl.zip. It then decrypts and extracts that
 * archive and renames the extracted folder to twixl. The marker files .end_download.txt and
 * .end_extraction.txt in that folder let a later run tell finished steps from interrupted ones. A
 * static list of keys records cancel requests; cancel consumes a key, and onCancel deletes the
 * folder, drops queued tasks and clears the pool entry a second later. Progress reaches the UI
 * through application-wide observables.
 */
package net.ralleria.roularta.rmgmagazine.webservices.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.executors.DownloadThreadPoolController;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.utils.ExtractZipContent;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebserviceMess;

public class DownloadTabletLayout extends DownloadGlobal {

    /**
     * May be null; doDownloadZipContent then saves the publication itself as JSON instead of this
     * date entry.
     */
    private PublicationDate publicationDate;
    private Publication publication;
    private Context context;
    /**
     * Keys of publications with a pending cancel request, shared by every tablet download; a key
     * stays here until cancel finds and removes it.
     */
    private static ArrayList<String> listOfPublicationToCancel = new ArrayList<>();

    public DownloadTabletLayout(PublicationDate publicationDate,
                                Publication publication, Context context) {

        this.publicationDate = publicationDate;
        this.publication = publication;
        this.context = context;
    }

    @Override
    public void run() {
        // setupDownload comes from DownloadGlobal; onFinish always follows it, removing the key
        // from the tablet pool before the parent's finishing steps.
        setupDownload(publication, context);
        onFinish(publicationDate, publication, context);
    }

    public static void addPublicationToListOfPublicationToCancel(String publicationKey) {
        // Duplicate keys are skipped, so a single matching cancel call clears the request.
        if (!listOfPublicationToCancel.contains(publicationKey))
            listOfPublicationToCancel.add(publicationKey);
    }

    public static boolean isThereCurrentDownloadOfPublication(String publicationKey) {
        // Looks only at the tablet reader's pool of running downloads.
        return isThereCurrentDownloadOfPublication(Reader.TABLET, publicationKey);
    }

    @Override
    public void launchReader(Context context) {
        // The context argument is not used; the reader is marked changed and its observers are
        // notified.
        RMGApplication.getInstance().getTwixlReaderObservable().setToChanged();
        RMGApplication.getInstance().getTwixlReaderObservable().notifyObservers();
    }

    @Override
    public boolean cancel(String publicationKey) {
        // A true result consumes the request: the key is removed and onCancel deletes the folder,
        // so callers must stop and not touch destFile afterwards.
        if (listOfPublicationToCancel.contains(publicationKey)) {
            listOfPublicationToCancel.remove(publicationKey);
            onCancel();
            return true;
        }
        return false;
    }

    @Override
    public WebserviceMess doDownloadZipContent() {
        listOfPublicationToCancel.add("Tablet");
        Utils.debugLog(listOfPublicationToCancel.toString());
        // wMess is handed to downZipFile, while retMess is what the method returns. Its error code
        // stays 0 on success, becomes 1 on failure and 2 on cancellation.
        WebserviceMess wMess = new WebserviceMess();
        wMess.setMessId(17);
        WebserviceMess retMess = new WebserviceMess();
        retMess.setMessId(17);
        retMess.setErrorCode(0);
        String file = null;
        // Example with path /p: a SOL publication on a phone fetches /p/SOL.zip and an OtlPdf one
        // fetches /p/Android.zip. Anything else, including SOL on a tablet, fetches
        // /p/Android10.zip.
        if (publication.isSol() && Utils.isPhone(context)) {
            file = publication.getPath() + "/SOL.zip";
        } else if (publication.isOtlPdf()) {
            file = publication.getPath() + "/Android.zip";
        } else file = publication.getPath() + "/Android10.zip";

        File destFile = new File(Utils.Publication.getPublicationTabletPathWithEndedSlash(publication.getPublicationKey()));
        // A folder without .end_download.txt is left from an interrupted download and is removed
        // so the download starts clean; a finished one is kept.
        if (destFile.exists()) {
            if (!new File(destFile, ".end_download.txt").exists()) {
                Utils.deleteRecursive(destFile);
            }
        }

        destFile.mkdirs();

        Utils.debugLog("destination = " + destFile.getAbsolutePath());
        // mkdirs reports failure without throwing, so existence is checked again and error 1
        // returned.
        if (!destFile.exists()) {
            retMess.setErrorCode(1);
            return retMess;
        }
        // The archive key is read before downloading and passed later to ExtractZipContent.
        String key = Utils.Key.getPass(publication);


        // *************************************************** //
        // Check if the download has been cancelled by the user
        // /*************************************************** //
        if (cancel(publication.getPublicationKey())) {
            retMess.setErrorCode(2);
            return retMess;
        }

        String resultDown = downZipFile(file,
                destFile.getAbsolutePath() + "/twixl.zip",
                wMess,
                publicationDate,
                publication, context, 1, true);

        // *************************************************** //
        // Check if the download has been cancelled by the user
        // /*************************************************** //
        if (cancel(publication.getPublicationKey())) {
            retMess.setErrorCode(2);
            return retMess;
        }

        // A null result means the download failed. A non-null one saves the publication data as
        // JSON and writes the download marker.
        if (null != resultDown) {
            if (null != publicationDate) SavePublicationDate.savePublicationDateAsJson(publicationDate, context);
            else SaveExtraPublication.savePublicationAsJson(publication, context);
            Utils.createEmptyFile(destFile, ".end_download.txt");
            Utils.debugLog("END OF DOWNLOAD");

            // An empty result carries no path. Unless extraction had already finished, the partly
            // extracted folder for this type is removed and extraction reruns from twixl.zip in
            // the folder.
            if (resultDown.equals("") && !new File(destFile, ".end_extraction.txt").exists()) {
                if (publication.isOtlPdf()) {
                    File tmpDir = new File(destFile, "Android");
                    Utils.deleteRecursive(tmpDir);
                } else if (publication.isSol()) {
                    File tmpDir = new File(destFile, "SOL");
                    Utils.deleteRecursive(tmpDir);
                } else {
                    File tmpDir = new File(destFile, "Android10");
                    Utils.deleteRecursive(tmpDir);
                }
                resultDown = destFile.getAbsolutePath() + "/twixl.zip";
            }

            // Still empty here only when the extraction marker exists, so extraction is skipped.
            if (!resultDown.equals("")) {
                File zipFile = new File(resultDown);

                Utils.debugLog("BEGIN UNZIP");
                // The extracting message is shown during the unzip and cleared right after,
                // whatever the outcome.
                notifyProgressionToObserver(0, publication, context.getResources().getString(R.string.extracting), false);
                ExtractZipContent extractAssets = new ExtractZipContent(key, zipFile, destFile);
                boolean isUnzip = extractAssets.doDescryptZip();
                notifyProgressionToObserver(0, publication, null, true);

                Utils.debugLog("END UNZIP");

                // A cancel request arriving during extraction is consumed here too; the zip is
                // then deleted and error 1 is returned, not 2.
                if (isUnzip && !cancel(publication.getPublicationKey())) {

                    Utils.createEmptyFile(destFile, ".end_extraction.txt");
                    // Whichever extracted folder exists is renamed to twixl, so the content ends
                    // up under one name whatever archive was fetched.
                    File tmpDir = new File(destFile, "publication_nonretina");
                    if (tmpDir.exists()) {
                        tmpDir.renameTo(new File(destFile, "twixl"));
                    }
                    tmpDir = new File(destFile, "Android10");
                    if (tmpDir.exists()) {
                        tmpDir.renameTo(new File(destFile, "twixl"));
                    }
                    tmpDir = new File(destFile, "Android");
                    if (tmpDir.exists()) {
                        tmpDir.renameTo(new File(destFile, "twixl"));
                    }
                    tmpDir = new File(destFile, "SOL");
                    if (tmpDir.exists()) {
                        tmpDir.renameTo(new File(destFile, "twixl"));
                    }
                    Utils.Publication.deleteAllFilesAfterSetupTablet(publication);
                } else {
                    zipFile.delete();
                    retMess.setErrorCode(1);
                }

            }
            // This closing notification with an empty message is sent on both the success and the
            // extraction-failure path.
            notifyProgressionToObserver(0, publication, "", true);
            return retMess;
        } else retMess.setErrorCode(1);

        return retMess;
    }

    @Override
    public void notifyProgressionToObserver(int percent,
                                            Publication pub,
                                            String msg, boolean change) {
        RMGApplication.PublicationItemStatusObservable.StatusPublication sp =
                new RMGApplication.PublicationItemStatusObservable.StatusPublication(percent,
                        pub.getPublicationKey(), msg, change, true);

        // The observable is marked changed before each notification, with a fresh
        // StatusPublication built per call.
        RMGApplication.getInstance().getPublicationItemStatusObservable().setToChanged();
        RMGApplication.getInstance().getPublicationItemStatusObservable().notifyObservers(sp);
    }

    @Override
    public void onFinish(PublicationDate publicationDate,
                         Publication publication,
                         Context context) {
        // Removal happens even after a cancel, where the delayed task in onCancel also removes the
        // key.
        DownloadGlobal.removeFromPoolOfDownloadPublication(Reader.TABLET, publication.getPublicationKey());
        super.onFinish(publicationDate, publication, context);
    }

    protected void onCancel() {
        Utils.debugLog("Cancel on Publication <" + publication.getPublicationKey() + ">");
        //Show the cancel message in the list
        notifyProgressionToObserver(0, publication, context.getResources().getString(R.string.cancel_download), false);

        // Delete the partially downloaded files
        File destFile = new File(Utils.Publication.getPublicationTabletPathWithEndedSlash(publication.getPublicationKey()));
        // Deleting the whole folder also removes both marker files, so a new download starts from
        // scratch.
        if (destFile.exists()) {
            Utils.deleteRecursive(destFile);
        }

        //Remove from thread pool executor possible threads waiting in the queue.
        DownloadThreadPoolController.cancelRunnable(publication.getPublicationKey());

        // One second later, on the main thread, the key is removed from the tablet pool and the
        // status message cleared. Every status observer is dropped once all pools are empty and no
        // publication is being deleted.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeFromPoolOfDownloadPublication(Reader.TABLET, publication.getPublicationKey());
                notifyProgressionToObserver(0, publication, "", true);
                if (poolsAreEmpty() &&
                        !RMGApplication.getInstance().deletingPublication)
                    RMGApplication.getInstance().getPublicationItemStatusObservable().deleteObservers();
            }
        }, 1000);
    }

}
