package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.app.Activity;
import android.content.Intent;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.PdfActivity;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Opens a downloaded issue in the magazine layout (PdfActivity) when the download reports it ready
 * through RMGApplication's PDF reader observable.
 */
public class PdfReader implements Observer {
    private static PdfReader instance;
    private Publication publication;
    private Activity activity;

    private PdfReader() {
        RMGApplication.getInstance().getPDFReaderObservable().addObserver(this);
    }

    public static synchronized PdfReader getInstance() {
        if (instance == null)
            instance = new PdfReader();
        return instance;
    }

    public void setPublication(Publication publication) {
        this.publication = publication;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void update(Observable observable, Object data) {
        final Publication toRead = publication;
        final Activity from = activity;
        // A cancelled or failed download also reports; only a layout on disk is opened.
        if (toRead == null || from == null || !Utils.Publication.magazineVersionIsPresent(toRead.getPublicationKey()))
            return;
        from.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(from, PdfActivity.class);
                intent.putExtra("path", new File(Utils.Publication.getPublicationMagazinePathWithEndedSlash(toRead.getPublicationKey())).getPath());
                intent.putExtra("pdfPassword", Utils.Key.getPass(toRead));
                intent.putExtra("publication", toRead);
                intent.putExtra("pdfName", toRead.getMagazineName());
                from.startActivity(intent);
            }
        });
    }
}
