/*
 * Shows a dialog for one publication that offers two reading layouts, tablet (labelled smartphone
 * on phones) and magazine, and shows the download progress of each in place of its button.
 * onCreate loads the cover, wires both layout buttons and the cancel icons, and builds the
 * progress views. setupObserver registers one Observer on the application's publication status
 * observable. Its updates are posted to the parent's UI thread, where they swap a layout button
 * for its progress container, keep the latest status in observerMessages, and close the dialog on
 * a last message. The observer is added in onCreate, in onStart and before each download, and
 * removed in onStop. The application's inReadDialog flag is set in onCreate and cleared in
 * dismiss.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.adapters.ListenerAdapterTabletMagazine;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadMagazineLayout;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadTabletLayout;

public class ReadPublicationDialog extends AppCompatDialog {

    /**
     * Built once per dialog in onCreate for this publication and handed to the listener when the
     * matching layout button starts a download.
     */
    private DownloadTabletLayout downloadTabletLayout;
    private DownloadMagazineLayout downloadMagazineLayout;
    private ImageView crossView;
    private TextView tabletLayout;
    private TextView magazineLayout;

    /**
     * Activity used as the dialog context, as the download context, for string lookups, and to run
     * observer updates on its UI thread.
     */
    private Activity parent;
    private PublicationDate publicationDate;
    private Publication publication;
    private ListenerAdapterTabletMagazine listenerAdapterTabletMagazine;
    /**
     * Created lazily by setupObserver and kept, so the same instance can be added again and
     * removed in onStop.
     */
    private Observer statusObserver;

    /**
     * Progress views for the tablet layout, found in onCreate and hidden until the observer
     * receives a tablet status.
     */
    private View tabletContainer;
    private TextView tabletProgressBarMessage;
    private View tabletProgressBarCircular;
    private ProgressBar tabletProgressBar;
    private ImageView tabletCancelAction;
    /**
     * Progress views for the magazine layout, handled like the tablet set but fed by magazine
     * statuses.
     */
    private View magazineContainer;
    private TextView magazineProgressBarMessage;
    private View magazineProgressBarCircular;
    private ProgressBar magazineProgressBar;
    private ImageView magazineCancelAction;

    /**
     * Stores the arguments for onCreate; the transparent window background leaves only the
     * layout's own drawing visible around the content.
     */
    public ReadPublicationDialog(Activity parent, PublicationDate publicationDate, Publication publication, ListenerAdapterTabletMagazine listenerAdapterTabletMagazine) {
        super(parent);
        this.parent = parent;
        this.publicationDate = publicationDate;
        this.publication = publication;
        this.listenerAdapterTabletMagazine = listenerAdapterTabletMagazine;
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_publication_dialog);

        // Stays true until dismiss clears it; onStop does not reset it.
        RMGApplication.getInstance().inReadDialog = true;

        ImageView coverView = findViewById(R.id.read_publication_cover);
        final View loadingView = findViewById(R.id.read_publication_cover_loading);
        // Picks the cover source. With no local path, the remote cover is loaded. With a local
        // path whose file exists, that file is loaded. With a local path whose file is gone, the
        // remote cover is loaded and the path is cleared. Both Picasso callbacks hide the loading
        // view, so the spinner goes away on success and on error alike.
        if(publication.getLocalPathToCover() == null) {
            Picasso.get()
                    .load(publication.getCover())
                    .transform(new BitmapBorderTransformation(1, R.color.black))
                    .fit().centerInside()
                    .into(coverView, new Callback() {
                        @Override
                        public void onSuccess() {
                            loadingView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
        } else {
            File cover = new File(publication.getLocalPathToCover());
            if(cover.exists()) {
                Picasso.get()
                        .load(cover)
                        .transform(new BitmapBorderTransformation(1, R.color.black))
                        .fit().centerInside()
                        .into(coverView, new Callback() {
                            @Override
                            public void onSuccess() {
                                loadingView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
            } else {
                Picasso.get()
                        .load(publication.getCover())
                        .transform(new BitmapBorderTransformation(1, R.color.black))
                        .fit().centerInside()
                        .into(coverView, new Callback() {
                            @Override
                            public void onSuccess() {
                                loadingView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                // Clears the stale path on the shared publication object, so later code sees no
                // local cover for it.
                publication.setLocalPathToCover(null);
            }
        }

        crossView = findViewById(R.id.read_publication_cross);
        crossView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden dismiss, so inReadDialog is cleared too.
                getDialog().dismiss();
            }
        });

        tabletLayout = findViewById(R.id.read_publication_tablet_layout);
        // Only the label changes on phones; the button still starts the tablet download.
        if(Utils.isPhone(getContext())) {
            tabletLayout.setText(getContext().getResources().getString(R.string.smartphone_layout));
        }
        magazineLayout = findViewById(R.id.read_publication_magazine_layout);

        verifyBookmarks(tabletLayout, magazineLayout);

        // Both download objects exist before any click, so either button can pass its own object
        // to the listener.
        downloadTabletLayout = new DownloadTabletLayout(publicationDate, publication, parent);
        downloadMagazineLayout = new DownloadMagazineLayout(publicationDate, publication, parent);

        // Registers an observer at once, so progress from a download already running for this
        // publication shows when the dialog opens. The same observer is reused on every call and
        // is removed when the dialog stops.
        setupObserver();

        // Does nothing while LOCK_FUNCTIONALITIES is set. Offline, it shows the need-internet
        // toast if the tablet version is not on the device; otherwise, like the online path, it
        // starts only when no tablet download of this publication is running, so a second tap
        // during a download is ignored. Before the listener gets the download, the observer is
        // added and a status of 0 with the in-progress message is sent. If that status reaches the
        // observer, its message is not the downloading text, so the circular spinner shows and the
        // cancel icon hides.
        tabletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RMGApplication.getInstance().LOCK_FUNCTIONALITIES) {
                    if (!RMGApplication.getInstance().isDeviceConnected()) {
                        if (!Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) {
                            Utils.showToast(getContext(), getContext().getResources().getString(R.string.need_internet));
                        } else if (!DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                            // Adds the observer again before starting, so the first status of this
                            // download is received.
                            setupObserver();
                            downloadTabletLayout.notifyProgressionToObserver(0, publication, parent.getString(R.string.in_progress), false);
                            listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, downloadTabletLayout);
                            GlobalTracker.getInstance().trackSelectTwixlReaderPressed();
                        }
                    } else if (!DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                        setupObserver();
                        downloadTabletLayout.notifyProgressionToObserver(0, publication, parent.getString(R.string.in_progress), false);
                        listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, downloadTabletLayout);
                        GlobalTracker.getInstance().trackSelectTwixlReaderPressed();
                    }
                }
            }
        });

        // Same flow as the tablet button, but checks magazineVersionIsPresent and the magazine
        // download, and passes downloadMagazineLayout.
        magazineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RMGApplication.getInstance().LOCK_FUNCTIONALITIES) {
                    if (!RMGApplication.getInstance().isDeviceConnected()){
                        if (!Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
                            Utils.showToast(getContext(), getContext().getResources().getString(R.string.need_internet));
                        } else if (!DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                            setupObserver();
                            downloadMagazineLayout.notifyProgressionToObserver(0, publication, parent.getString(R.string.in_progress), false);
                            listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, downloadMagazineLayout);
                            GlobalTracker.getInstance().trackSelectPdfReaderPressed();
                        }
                    } else if (!DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                        setupObserver();
                        downloadMagazineLayout.notifyProgressionToObserver(0, publication, parent.getString(R.string.in_progress), false);
                        listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, downloadMagazineLayout);
                        GlobalTracker.getInstance().trackSelectPdfReaderPressed();
                    }
                }
            }
        });

        tabletContainer = findViewById(R.id.tablet_container);
        tabletProgressBarMessage = findViewById(R.id.read_dialog_tablet_progress_bar_message);
        tabletProgressBarCircular = findViewById(R.id.read_dialog_tablet_progress_bar_circular_message);
        tabletProgressBar = findViewById(R.id.read_dialog_tablet_progress_bar);
        tabletCancelAction = findViewById(R.id.cancel_action_tablet);
        // Only adds the publication key to the tablet cancel list; the dialog changes no views
        // here and waits for the download's later status updates.
        tabletCancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadTabletLayout.addPublicationToListOfPublicationToCancel(publication.getPublicationKey());
            }
        });

        magazineContainer = findViewById(R.id.magazine_container);
        magazineProgressBarMessage = findViewById(R.id.read_dialog_magazine_progress_bar_message);
        magazineProgressBarCircular = findViewById(R.id.read_dialog_magazine_progress_bar_circular_message);
        magazineProgressBar = findViewById(R.id.read_dialog_magazine_progress_bar);
        magazineCancelAction = findViewById(R.id.cancel_action_magazine);
        // Magazine counterpart of the tablet cancel action, using the magazine download's cancel
        // list.
        magazineCancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadMagazineLayout.addPublicationToListOfPublicationToCancel(publication.getPublicationKey());
            }
        });
        // Both containers start hidden, so the layout buttons show until the first status for
        // their layout arrives.
        tabletContainer.setVisibility(View.GONE);
        magazineContainer.setVisibility(View.GONE);

        TextView tabletAvailable = findViewById(R.id.tablet_available);
        TextView magazineAvailable = findViewById(R.id.magazine_available);

        // Shows an availability label when the layout is already stored for this publication, with
        // smaller 10sp text on phones.
        if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) {
            tabletAvailable.setVisibility(View.VISIBLE);
            if(Utils.isPhone(getContext())) {
                tabletAvailable.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            }
        }

        if (Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
            magazineAvailable.setVisibility(View.VISIBLE);
            if(Utils.isPhone(getContext())) {
                magazineAvailable.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            }
        }
    }

    /**
     * Clears all four compound drawables of a layout button when its layout is not bookmarked for
     * this publication, so only bookmarked layouts keep the drawable set in the layout file.
     */
    private void verifyBookmarks(TextView tabletLayout, TextView magazineLayout) {
        //Verify bookmarks
        if(!SharedPreferencesManager.isTwixlBookmark(getContext(), publication.getPublicationKey())) {
            tabletLayout.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        if(!SharedPreferencesManager.isMagazineBookmark(getContext(), publication.getPublicationKey()))
            magazineLayout.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Builds the Observer only on the first call and then adds it to the status observable on each
     * call. Updates are ignored unless they come from a PublicationItemStatusObservable. The
     * argument is cast to StatusPublication. The view work is posted with runOnUiThread because
     * the update may arrive on another thread.
     */
    private void setupObserver() {
        if (statusObserver == null) {
        statusObserver = new Observer() {
            @Override
            public void update(Observable o, final Object arg) {
                if(o instanceof RMGApplication.PublicationItemStatusObservable) {
                    final RMGApplication.PublicationItemStatusObservable.StatusPublication statusPublication = (RMGApplication.PublicationItemStatusObservable.StatusPublication) arg;
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Statuses for other publications share the observable and are skipped
                            // here.
                            if (publication.getPublicationKey().equals(statusPublication.publicationKey)) {
                                // Tablet status: the entry under the key plus "tablet" holds the
                                // latest status until the last message removes it. With the
                                // downloading message, the text shows the percentage padded to two
                                // digits, for example 7 becomes "Tablet : 07%", and the bar is
                                // hidden while the percentage is 0. Any other message shows the
                                // circular spinner with the raw text and hides the cancel icon.
                                if (statusPublication.isTabletlayout) {
                                    // Set before the message check, so the else branch below can
                                    // hide it again for non-downloading messages.
                                    tabletCancelAction.setVisibility(View.VISIBLE);
                                    RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey()+"tablet", statusPublication);
                                    tabletLayout.setVisibility(View.GONE);
                                    tabletContainer.setVisibility(View.VISIBLE);
                                    tabletProgressBar.setVisibility(View.VISIBLE);
                                    tabletProgressBarMessage.setVisibility(View.VISIBLE);
                                    tabletProgressBar.setProgress(statusPublication.percentage);
                                    if (statusPublication.message != null && statusPublication.message.equals(getContext().getResources().getString(R.string.downloading))) {
                                        if(Utils.isPhone(getContext())) {
                                            tabletProgressBarMessage.setText(getContext().getResources().getString(R.string.smartphone) + " : " + String.format("%02d", statusPublication.percentage) + "%");
                                        } else {
                                            tabletProgressBarMessage.setText(getContext().getResources().getString(R.string.tablet) + " : " + String.format("%02d", statusPublication.percentage) + "%");
                                        }
                                        tabletProgressBarCircular.setVisibility(View.GONE);
                                        if (statusPublication.percentage == 0)
                                            tabletProgressBar.setVisibility(View.INVISIBLE);
                                    } else {
                                        tabletProgressBarCircular.setVisibility(View.VISIBLE);
                                        tabletProgressBar.setVisibility(View.INVISIBLE);
                                        tabletProgressBarMessage.setText(statusPublication.message);
                                        tabletCancelAction.setVisibility(View.INVISIBLE);
                                    }
                                    // A last message restores the layout button, drops the stored
                                    // status and closes the dialog.
                                    if (statusPublication.lastMessage) {
                                        tabletContainer.setVisibility(View.GONE);
                                        tabletLayout.setVisibility(View.VISIBLE);
                                        RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey()+"tablet");
                                        // Dismisses only while the dialog is still showing and the
                                        // parent activity is not finishing.
                                        if (null != getDialog()
                                                && getDialog().isShowing()
                                                && !parent.isFinishing()) {
                                            dismiss();
                                        }
                                    }
                                } else {
                                    RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey()+"magazine", statusPublication);
                                    magazineLayout.setVisibility(View.GONE);
                                    magazineContainer.setVisibility(View.VISIBLE);
                                    magazineProgressBar.setVisibility(View.VISIBLE);
                                    magazineProgressBarMessage.setVisibility(View.VISIBLE);
                                    magazineProgressBar.setProgress(statusPublication.percentage);
                                    if (statusPublication.message != null && statusPublication.message.equals(getContext().getResources().getString(R.string.downloading))) {
                                        magazineCancelAction.setVisibility(View.VISIBLE);
                                        magazineProgressBarMessage.setText(getContext().getResources().getString(R.string.magazine) + " : " + String.format("%02d", statusPublication.percentage) + "%");
                                        magazineProgressBarCircular.setVisibility(View.GONE);
                                        if (statusPublication.percentage == 0)
                                            magazineProgressBar.setVisibility(View.INVISIBLE);
                                    } else {
                                        magazineProgressBarCircular.setVisibility(View.VISIBLE);
                                        magazineProgressBar.setVisibility(View.INVISIBLE);
                                        magazineProgressBarMessage.setText(statusPublication.message);
                                        magazineCancelAction.setVisibility(View.INVISIBLE);
                                    }
                                    if (statusPublication.lastMessage) {
                                        magazineContainer.setVisibility(View.GONE);
                                        magazineLayout.setVisibility(View.VISIBLE);
                                        RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey()+"magazine");
                                        if (null != getDialog()
                                                && getDialog().isShowing()
                                                && !parent.isFinishing()) {
                                            dismiss();
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        };
        }
        RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(statusObserver);
    }

    /**
     * Adds the observer again after an earlier onStop removed it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setupObserver();
    }

    /**
     * Stops updates while the dialog is stopped; entries already in observerMessages stay in
     * place.
     */
    @Override
    protected void onStop() {
        RMGApplication.getInstance().getPublicationItemStatusObservable().deleteObserver(statusObserver);
        super.onStop();
    }

    /**
     * Clears the flag before the actual dismiss, so it is false even when super.dismiss throws.
     * Such an exception is caught and only logged.
     */
    @Override
    public void dismiss() {
        RMGApplication.getInstance().inReadDialog = false;
        try {
            super.dismiss();
        } catch (Exception e) {
            Log.e("FATAL-ERROR", "Dialog not dismissed!");
        }
    }

    /**
     * Returns this dialog, for code inside the anonymous listeners where this is the listener.
     */
    public Dialog getDialog() {
        return this;
    }
}
