/*
 * A single instance, created on the first getInstance call, registers with the PDF reader
 * observable. After a ready report, isOnDisk checks for the magazine version by publication key,
 * and open starts PdfActivity with the path, password, publication and name extras.
 */
package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.app.Activity;
import android.content.Intent;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.PdfActivity;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import java.io.File;

/**
 * Opens a downloaded issue in the magazine layout (PdfActivity) when the download reports it ready
 * through RMGApplication's PDF reader observable.
 */
public class PdfReader extends DownloadedIssueReader {
    private static PdfReader instance;

    private PdfReader() {
        super(RMGApplication.getInstance().getPDFReaderObservable());
    }

    /**
     * Synchronized so that two threads cannot create two instances. Each would register as an
     * observer, and the issue would open twice.
     */
    public static synchronized PdfReader getInstance() {
        if (instance == null)
            instance = new PdfReader();
        return instance;
    }

    @Override
    protected boolean isOnDisk(Publication publication) {
        return Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey());
    }

    @Override
    protected void open(Activity from, Publication toRead) {
        Intent intent = new Intent(from, PdfActivity.class);
        // Passing through File normalizes the path and drops the trailing slash, e.g. "…/key/"
        // becomes "…/key".
        intent.putExtra("path", new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(toRead.getPublicationKey())).getPath());
        intent.putExtra("pdfPassword", Utils.Key.getPass(toRead));
        intent.putExtra("publication", toRead);
        intent.putExtra("pdfName", toRead.getMagazineName());
        from.startActivity(intent);
    }
}
