/*
 * Shows the kiosk grid in a HomeActivity in one of three modes: the list of publication dates, the
 * publications of one chosen date, or the extra publications. The kiosk and extra buttons and the
 * home page switch between these modes. Data comes from WebservicesController and is merged with
 * entries saved on the device. For logged-out users it is priced through BillingInfo on a worker
 * thread before the adapter is posted back to the main thread. The current mode is kept in flags
 * on RMGApplication (showedPublicationDate, kioskPublicationDatesShowed, inExtraEditions):
 * onCreateView reads them to rebuild the same grid, and the set* methods update them. Tapping a
 * publication starts its download on a shared thread pool, and download-all attaches one Observer
 * per grid cell that redraws that cell's progress from status updates.
 */
package net.ralleria.roularta.rmgmagazine.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Future;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.executors.DownloadThreadPoolController;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.ListenerAdapterTabletMagazine;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationDateAdapter;
import net.ralleria.roularta.rmgmagazine.ui.reader.PdfReader;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.ui.reader.TwixlReader;
import net.ralleria.roularta.rmgmagazine.utils.BillingInfo;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadTabletLayout;

/**
 * Implements ListenerAdapterTabletMagazine so the adapters can hand back the publication and
 * downloader a user picked, and OnClickListener for the two top buttons and the activity's
 * download-all button.
 */
public class KioskFragment extends Fragment implements ListenerAdapterTabletMagazine, View.OnClickListener {

    /**
     * Adapter for one date's publications or for the extra publications; a new one is built each
     * time either grid is shown.
     */
    private PublicationAdapter publicationAdapter;

    /**
     * Adapter for the grid of publication dates, also reachable from outside through the getter
     * and setter below.
     */
    private PublicationDateAdapter publicationDateAdapter;
    private GridView gridView;

    private int index = 0;

    /**
     * Tablet-only switch between the date grid and the extras; on phones they are looked up but
     * their bar is hidden.
     */
    private Button kioskButton;
    private Button extraEditiesButton;


    /**
     * Host activity, cast in onCreateView; used to reach the activity-level download-all button
     * and handed to the readers.
     */
    public HomeActivity homeActivity;

    /**
     * Latest covers from WebservicesController; checkForOldDownloadedPublicationDates appends
     * saved entries into this same list.
     */
    ArrayList<PublicationDate> publicationDates;

    /**
     * Extra publications from getEsingles, merged in place with the saved ones by
     * checkForOldDownloadedExtraPublications.
     */
    ArrayList<Publication> extraPublications;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast assumes the host is a HomeActivity; any other host throws ClassCastException
        // here.
        homeActivity = (HomeActivity) getActivity();
        View view = inflater.inflate(R.layout.kiosk_fragment, container, false);

        gridView = (GridView) view.findViewById(R.id.kiosk_gridView);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 0 is AbsListView.SCROLL_STATE_IDLE, so the cells are redrawn once when scrolling
                // stops rather than on every scroll step.
                if (scrollState == 0) {
                    gridView.invalidateViews();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Loaded before the branches below because the empty-extras check further down reads
        // extraPublications.
        getDataFromWebservices();

        if (getActivity() != null) {
            // A date chosen earlier through setPublicationAdapterFromHomePage survives view
            // recreation in RMGApplication, so its publications are shown again instead of the
            // date grid, and download-all is made visible.
            if (RMGApplication.getInstance().showedPublicationDate != null) {
                PublicationDate publicationDate = RMGApplication.getInstance().showedPublicationDate;
                publicationAdapter = new PublicationAdapter(getActivity(), publicationDate, publicationDate.getPublicationList(), getActivity(), this, this);
                gridView.setAdapter(publicationAdapter);
                RMGApplication.getInstance().kioskPublicationDatesShowed = false;
                RMGApplication.getInstance().inExtraEditions = false;
                homeActivity.findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
            } else {
                setupPublicationDateAdapter();
            }

            kioskButton = view.findViewById(R.id.kiosk_kiosk_button);
            extraEditiesButton = view.findViewById(R.id.kiosk_extra_edities_button);

            homeActivity.findViewById(R.id.download_all_button).setOnClickListener(this);
            // On phones the top kiosk/extra buttons are hidden and get no click listeners; the
            // phone's route to the extras is the navigation menu item that is hidden below when
            // there are none.
            if (Utils.isPhone(getActivity())) {
                view.findViewById(R.id.top_button_layout).setVisibility(View.GONE);
            } else {
                kioskButton.setOnClickListener(this);
                extraEditiesButton.setOnClickListener(this);
                // Reset on tablets before the check below, which sets it back to true when there
                // are no extras at all.
                RMGApplication.getInstance().emptyExtraPublication = false;
            }

            // The helper appends saved extras into extraPublications, so the result is empty only
            // when both the service and the device have none; the extras entry point is then
            // hidden (the menu item on a phone, the whole top bar on a tablet).
            if (checkForOldDownloadedExtraPublications(extraPublications).isEmpty()) {
                RMGApplication.getInstance().emptyExtraPublication = true;
                if (Utils.isPhone(getActivity())) {
                    NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                    Menu nav_Menu = navigationView.getMenu();
                    nav_Menu.findItem(R.id.nav_extra_editions).setVisible(false);
                } else {
                    view.findViewById(R.id.top_button_layout).setVisibility(View.GONE);
                }
            }

            // Restores the extras grid if it was showing when the view was last built, replacing
            // whichever adapter was set above.
            if (RMGApplication.getInstance().inExtraEditions) {
                setupExtraView();
            }
        }

        return view;
    }

    /**
     * Fills both cached lists; the two setup methods fetch again on their own, so these copies
     * mainly feed the empty-extras check in onCreateView.
     */
    public void getDataFromWebservices() {
        // Get data from webservices
        extraPublications = WebservicesController.getEsingles();
        publicationDates = WebservicesController.getCovers(getActivity());
    }

    public void setupPublicationDateAdapter() {
        // Returns early once detached, since getCovers is given the activity.
        if (getActivity() == null) {
            return;
        }
        publicationDates = WebservicesController.getCovers(getActivity());
        // load the main information on the grid of the home page
        if (!publicationDates.isEmpty()) {
            // For logged-in users there is no price lookup, so the merged grid is built right away
            // on the calling thread.
            if (Utils.Login.isLoggedIn(getActivity())) {
                ArrayList<PublicationDate> completePublicationDates = checkForOldDownloadedPublicationDates(publicationDates);
                publicationDateAdapter = new PublicationDateAdapter(getActivity(), completePublicationDates, KioskFragment.this, KioskFragment.this);
                gridView.setAdapter(publicationDateAdapter);
            }
            // not logged in verify costs
            else {
                // Pricing through BillingInfo runs off the main thread; the finished adapter is
                // posted back with a Handler because only the main thread may set it on the grid.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<PublicationDate> completePublicationDates = checkForOldDownloadedPublicationDates(publicationDates);

                        ArrayList<PublicationDate> payableCovers = BillingInfo.getPayableCovers(getActivity(), completePublicationDates);

                        // A null result makes the grid fall back to the saved dates alone,
                        // dropping the online ones.
                        if (payableCovers == null) {
                            completePublicationDates = SavePublicationDate.readFromJson();
                        } else {
                            // Each date takes the price of every payable entry that its first
                            // publication's key matches, so with several matches the last one
                            // wins; get(0) needs each date to have a publication, and the empty
                            // entry is inserted only after this loop, so it never reaches get(0).
                            for (PublicationDate publicationDate : completePublicationDates) {
                                for (PublicationDate payable : payableCovers) {
                                    if (Utils.Publication.isPublicationDatePayable(publicationDate.getPublicationList()
                                            .get(0).getPublicationKey(), payable.getPublicationDateKey())) {
                                        publicationDate.setPrice(payable.getPrice());
                                    }
                                }
                            }
                        }

                        if (!completePublicationDates.isEmpty() && getActivity() != null) {
                            // The empty entry with a null date shifts the real dates one position
                            // right, e.g. three dates end up at positions 1 to 3.
                            completePublicationDates.add(0, new PublicationDate(null, new ArrayList<Publication>()));
                            // getFragment() stands for this fragment here, because inside the
                            // Runnable the word this refers to the Runnable.
                            publicationDateAdapter = new PublicationDateAdapter(getActivity(), completePublicationDates, getFragment(), getFragment());
                            // the adapter is set on the grid from the main thread (refresh error)
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    gridView.setAdapter(publicationDateAdapter);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        // storedMagazine
        else if (Utils.Publication.isLocalStoredMagazine()) {
            ArrayList<PublicationDate> localPublicationDates = SavePublicationDate.readFromJson();
            // Logged out and online (the backend unreachable), the adapter turns position 0 into
            // the subscribe tile, so the saved dates get the same empty first entry as above.
            if (!Utils.Login.isLoggedIn(getActivity()) && RMGApplication.getInstance().isDeviceConnected())
                localPublicationDates.add(0, new PublicationDate(null, new ArrayList<Publication>()));
            // The saved dates are used as read, with no merge and no price lookup.
            publicationDateAdapter = new PublicationDateAdapter(getActivity(), localPublicationDates, KioskFragment.this, KioskFragment.this);
            gridView.setAdapter(publicationDateAdapter);
        }
    }

    // set the publication adapter
    private void setupPublicationAdapter() {
        // Fetched again on each call, replacing the copy loaded in onCreateView.
        extraPublications = WebservicesController.getEsingles();
        // if there is no connection, the extra publications are retrieved from the downloaded ones
        if (!extraPublications.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Publication> completeExtraPublications = checkForOldDownloadedExtraPublications(extraPublications);

                    // Works like the date path: a null result shows the saved extras alone;
                    // otherwise each publication whose key matches a payable entry's SKU copies
                    // that entry's price and SKU, and the last match wins.
                    ArrayList<Publication> payableExtraCovers = BillingInfo.getPayableExtraCovers(KioskFragment.this.getActivity(), completeExtraPublications);
                    if (payableExtraCovers == null) {
                        completeExtraPublications = SaveExtraPublication.readFromJson();
                    } else {
                        for (Publication publication : completeExtraPublications) {
                            for (Publication payablePublication : payableExtraCovers) {
                                if (Utils.Publication.isPublicationPayable(publication.getPublicationKey(), payablePublication.getSkuId())) {
                                    publication.setPrice(payablePublication.getPrice());
                                    publication.setSkuId(payablePublication.getSkuId());
                                }
                            }
                        }
                    }

                    // Final copy needed because the anonymous Runnable can only capture final
                    // locals, and completeExtraPublications is reassigned above.
                    final ArrayList<Publication> finalpublicationsToShow = completeExtraPublications;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the date path, the adapter itself is built on the main
                            // thread; it gets a null date because the extras belong to no
                            // publication date.
                            publicationAdapter = new PublicationAdapter(KioskFragment.this.getActivity(), null, finalpublicationsToShow, homeActivity, KioskFragment.this.getFragment(), KioskFragment.this.getFragment());
                            gridView.setAdapter(publicationAdapter);
                        }
                    });
                }
            }).start();
        }
        // storedMagazine
        else if (Utils.Publication.isLocalStoredMagazine()) {
            ArrayList<Publication> savedExtraPublications = SaveExtraPublication.readFromJson();
            publicationAdapter = new PublicationAdapter(getActivity(), null, savedExtraPublications, homeActivity, KioskFragment.this, KioskFragment.this);
            gridView.setAdapter(publicationAdapter);
        }
    }

    public PublicationDateAdapter getPublicationDateAdapter() {
        return publicationDateAdapter;
    }

    public void setPublicationDateAdapter(PublicationDateAdapter publicationDateAdapter) {
        this.publicationDateAdapter = publicationDateAdapter;
    }

    /**
     * Records a screen open each time the fragment is reported visible; becoming hidden is not
     * tracked.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (isVisibleToUser) {
            GlobalTracker.getInstance().trackOpenScreen("Kiosk-page");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_all_button:
                // Download-all needs a connection; when offline it only shows a toast and starts
                // nothing.
                if (RMGApplication.getInstance().isDeviceConnected()) {
                    clickDownloadAll();
                } else {
                    Utils.showCustomToast(getActivity(), getString(R.string.need_internet));
                }
                break;

            case R.id.kiosk_kiosk_button:
                setKioskView();
                break;

            case R.id.kiosk_extra_edities_button:
                setExtraView();
                break;
        }
    }

    /**
     * Only rebuilds the date grid and the button colours; the global mode flags are left to
     * setKioskView.
     */
    private void setupKioskView() {
        setupPublicationDateAdapter();
        kioskButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        extraEditiesButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
    }

    private void setupExtraView() {
        // getResources needs an attached fragment, so the whole step is skipped when detached.
        if (isAdded() && getActivity() != null) {
            setupPublicationAdapter();
            extraEditiesButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            kioskButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
        }
    }

    @Override
    public void onClickLayout(PublicationDate date, Publication publication, DownloadGlobal downloadGlobal) {
        Utils.debugLog(publication.toString());
        // A DownloadTabletLayout goes to TwixlReader and anything else to PdfReader; the other
        // reader's publication is cleared so only one reader holds the current publication.
        if (downloadGlobal instanceof DownloadTabletLayout) {
            TwixlReader.getInstance().setPublication(publication);
            PdfReader.getInstance().setPublication(null);
            TwixlReader.getInstance().setActivity(homeActivity);
            // The publication is registered as downloading before the task is submitted, and the
            // returned Future is stored under the publication key so the running task can later be
            // found by that key.
            DownloadGlobal.addToPoolOfDownloadPublication(Reader.TABLET, publication.getPublicationKey());
            Future<?> task = DownloadThreadPoolController.getThreadPoolExecutor().submit(downloadGlobal);
            DownloadThreadPoolController.addRunnable(publication.getPublicationKey(), task);

            // The tracking call passes the last 8 characters of the key, e.g. abcdefghij gives
            // cdefghij; a key shorter than 8 throws StringIndexOutOfBoundsException here, after
            // the download has already been submitted.
            FirebaseController.getInstance().editionDownload(publication,
                    publication.getPublicationKey().substring(publication.getPublicationKey().length() - 8, publication.getPublicationKey().length()),
                    (Utils.isPhone(getContext())) ? "sol" : "tol");

        } else {
            PdfReader.getInstance().setPublication(publication);
            TwixlReader.getInstance().setPublication(null);
            PdfReader.getInstance().setActivity(homeActivity);
            PdfReader.getInstance().setPublication(publication);
            DownloadGlobal.addToPoolOfDownloadPublication(Reader.MAGAZINE, publication.getPublicationKey());
            Future<?> task = DownloadThreadPoolController.getThreadPoolExecutor().submit(downloadGlobal);
            DownloadThreadPoolController.addRunnable(publication.getPublicationKey(), task);

            FirebaseController.getInstance().editionDownload(publication,
                    publication.getPublicationKey().substring(publication.getPublicationKey().length() - 8, publication.getPublicationKey().length()),
                    "pdf");

        }
    }

    private void clickDownloadAll() {
        // Acts only while one date's publications are shown; on the date grid or the extras grid
        // showedPublicationDate is null and the button does nothing.
        if (RMGApplication.getInstance().showedPublicationDate != null) {
            for (int i = 0; i < RMGApplication.getInstance().showedPublicationDate.getPublicationList().size(); i++) {

                Publication publication = RMGApplication.getInstance().showedPublicationDate.getPublicationList().get(i);

                // One observer per publication, built with grid position i so it can find that
                // cell's views; all are registered before the download starts so the first status
                // updates reach them.
                RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(createProgressObserver(publication, i));
            }
            Utils.Download.downloadAllPublicationsForPublicationDate(getContext(), RMGApplication.getInstance().showedPublicationDate);
        }
    }

    /**
     * Merges the device-saved dates into the online list in place and returns that same list; a
     * saved date is appended only if no entry with an equal date is already there, and the online
     * order is kept in front.
     */
    private ArrayList<PublicationDate> checkForOldDownloadedPublicationDates(ArrayList<PublicationDate> onlinePublications) {
        ArrayList<PublicationDate> localPublicationsDates = SavePublicationDate.readFromJson();
        for (PublicationDate localPublicationDate : localPublicationsDates) {
            boolean isPresent = false;
            for (PublicationDate onlinePublication : onlinePublications) {
                // Appended entries join the list that later saved dates are checked against, so
                // two saved entries with the same date are added once. Example: online [A, B] and
                // saved [B, C] give [A, B, C].
                if (localPublicationDate.getDate().equals(onlinePublication.getDate())) {
                    isPresent = true;
                }
            }
            if (!isPresent) {
                onlinePublications.add(localPublicationDate);
            }
        }

        return onlinePublications;
    }

    /**
     * Same merge as for dates, matched by publication key instead of date; the argument list is
     * modified and returned.
     */
    private ArrayList<Publication> checkForOldDownloadedExtraPublications(ArrayList<Publication> onlineExtraPublications) {
        ArrayList<Publication> localExtraPublications = SaveExtraPublication.readFromJson();
        for (Publication localPublication : localExtraPublications) {
            boolean isPresent = false;
            for (Publication onlinePublication : onlineExtraPublications) {
                if (localPublication.getPublicationKey().equals(onlinePublication.getPublicationKey())) {
                    isPresent = true;
                }
            }
            if (!isPresent) {
                onlineExtraPublications.add(localPublication);
            }
        }

        return onlineExtraPublications;
    }

    /**
     * Rebuilds whichever grid the inExtraEditions flag names without changing any flag; a shown
     * single date is not an extras view, so it falls back to the date grid.
     */
    public void reloadAdapter() {
        if (isAdded() && getActivity() != null) {
            if (!RMGApplication.getInstance().inExtraEditions) {
                setupKioskView();
            } else {
                setupExtraView();
            }
        }
    }

    public void setKioskView() {
        if (isAdded() && getActivity() != null) {
            setupKioskView();
            // Clearing showedPublicationDate keeps onCreateView from reopening a single date, and
            // download-all is hidden because it acts only on a single date.
            RMGApplication.getInstance().kioskPublicationDatesShowed = true;
            RMGApplication.getInstance().showedPublicationDate = null;

            getActivity().findViewById(R.id.download_all_button).setVisibility(View.GONE);
            RMGApplication.getInstance().inExtraEditions = false;
        }

    }

    public void setExtraView() {
        if (isAdded() && getActivity() != null) {
            setupExtraView();
            // onCreateView reads inExtraEditions to restore this grid when the view is rebuilt.
            RMGApplication.getInstance().inExtraEditions = true;
            RMGApplication.getInstance().kioskPublicationDatesShowed = false;
            RMGApplication.getInstance().showedPublicationDate = null;

            getActivity().findViewById(R.id.download_all_button).setVisibility(View.GONE);
        }
    }

    /**
     * Entry from the home page: shows the given date's publications and records the date as
     * showedPublicationDate, which onCreateView and download-all both read.
     */
    public void setPublicationAdapterFromHomePage(PublicationDate publicationDate) {
        if (isAdded() && getActivity() != null) {
            publicationAdapter = new PublicationAdapter(getActivity(), publicationDate, publicationDate.getPublicationList(), getActivity(), KioskFragment.this, KioskFragment.this);
            gridView.setAdapter(publicationAdapter);
            RMGApplication.getInstance().showedPublicationDate = publicationDate;
            RMGApplication.getInstance().kioskPublicationDatesShowed = false;
            RMGApplication.getInstance().inExtraEditions = false;
            homeActivity.findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the views of the cell at the given position once, when the observer is made, so
     * every later update writes to those same views; the position must lie within the adapter's
     * list of views.
     */
    private Observer createProgressObserver(final Publication publication, int position) {
        if (gridView.getAdapter() != null && gridView.getAdapter() instanceof PublicationAdapter) {
            View currentView = ((PublicationAdapter) gridView.getAdapter()).getAdapterViews().get(position);

            final LinearLayout gridProgressTabletContainer = currentView.findViewById(R.id.tablet_download_container);
            final LinearLayout gridProgressMagazineContainer = currentView.findViewById(R.id.magazine_download_container);

            final TextView gridProgressMessageTablet = currentView.findViewById(R.id.grid_cover_progress_bar_message_tablet);
            final TextView gridProgressMessageMagazine = currentView.findViewById(R.id.grid_cover_progress_bar_message_magazine);

            final View gridProgressMessageCircularTablet = currentView.findViewById(R.id.grid_cover_progress_view_message_tablet);
            final View gridProgressMessageCircularMagazine = currentView.findViewById(R.id.grid_cover_progress_view_message_magazine);

            final ProgressBar progressBarTablet = (ProgressBar) currentView.findViewById(R.id.grid_cover_progress_bar_tablet);
            final ProgressBar progressBarMagazine = (ProgressBar) currentView.findViewById(R.id.grid_cover_progress_bar_magazine);
            final TextView tabletLayoutText = currentView.findViewById(R.id.grid_tablet_layout_text);
            final TextView magazineLayouttext = currentView.findViewById(R.id.grid_magazine_layout_text);

            final View cancelTablet = currentView.findViewById(R.id.cancel_action_tablet);
            final View cancelMagazine = currentView.findViewById(R.id.cancel_action_magazine);

            final ImageView crossDelete = currentView.findViewById(R.id.delete_content_cross);
            crossDelete.setImageBitmap(Utils.getCloseImage(getContext()));

            return new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // All observers share one Observable, so each one ignores updates for other
                    // publications by comparing keys.
                    if (!(o instanceof RMGApplication.PublicationItemStatusObservable)) return;

                    final RMGApplication.PublicationItemStatusObservable.StatusPublication statusPublication = (RMGApplication.PublicationItemStatusObservable.StatusPublication) arg;
                    if (!publication.getPublicationKey().equals(statusPublication.publicationKey)) {
                        return;
                    }

                    if (getActivity() != null) {
                        // View changes are moved onto the UI thread; if the fragment has no
                        // activity the update is dropped.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (statusPublication.isTabletlayout) {
                                        // The latest status is kept in observerMessages under the
                                        // key plus tablet and is removed again when the last
                                        // message arrives.
                                        RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey() + "tablet", statusPublication);

                                        tabletLayoutText.setVisibility(View.GONE);
                                        gridProgressTabletContainer.setVisibility(View.VISIBLE);

                                        progressBarTablet.setProgress(statusPublication.percentage);
                                        progressBarTablet.setVisibility(View.VISIBLE);

                                        // Only the downloading message shows a percentage and the
                                        // cancel control; any other message is shown as plain text
                                        // next to the circular indicator.
                                        if (statusPublication.message != null && statusPublication.message.equals(getActivity().getResources().getString(R.string.downloading))) {
                                            cancelTablet.setVisibility(View.VISIBLE);
                                            if (Utils.isPhone(getActivity())) {
                                                // %02d pads to two digits: 7 gives 07%, while 100
                                                // stays 100%.
                                                String progressMessage = getActivity().getResources().getString(R.string.smartphone) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                                gridProgressMessageTablet.setText(progressMessage);
                                            } else {
                                                String progressMessage = getActivity().getResources().getString(R.string.tablet) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                                gridProgressMessageTablet.setText(progressMessage);
                                            }
                                            gridProgressMessageCircularTablet.setVisibility(View.INVISIBLE);
                                            // At 0 percent the bar is hidden while the text still
                                            // reads 00%.
                                            if (statusPublication.percentage == 0) {
                                                progressBarTablet.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            progressBarTablet.setVisibility(View.INVISIBLE);
                                            gridProgressMessageTablet.setText(statusPublication.message);
                                            gridProgressMessageCircularTablet.setVisibility(View.VISIBLE);
                                            cancelTablet.setVisibility(View.INVISIBLE);
                                        }

                                        // The final message hides the progress area and lets the
                                        // adapter recolour the cell's layout labels and delete
                                        // cross for the new state.
                                        if (statusPublication.lastMessage) {
                                            gridProgressTabletContainer.setVisibility(View.GONE);
                                            tabletLayoutText.setVisibility(View.VISIBLE);

                                            if (gridView.getAdapter() != null && gridView.getAdapter() instanceof PublicationAdapter) {
                                                ((PublicationAdapter) gridView.getAdapter()).setTabletMagazinLayoutColor(publication, tabletLayoutText, magazineLayouttext, crossDelete);
                                            }

                                            RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey() + "tablet");
                                        }
                                    } else {
                                        // Same steps for the magazine download, with its own views
                                        // and the magazine key suffix; its label is always
                                        // magazine, with no phone check.
                                        RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey() + "magazine", statusPublication);

                                        magazineLayouttext.setVisibility(View.GONE);
                                        gridProgressMagazineContainer.setVisibility(View.VISIBLE);

                                        progressBarMagazine.setProgress(statusPublication.percentage);
                                        progressBarMagazine.setVisibility(View.VISIBLE);

                                        if (statusPublication.message != null && statusPublication.message.equals(getActivity().getResources().getString(R.string.downloading))) {
                                            cancelMagazine.setVisibility(View.VISIBLE);
                                            String progressMessage = getActivity().getResources().getString(R.string.magazine) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                            gridProgressMessageMagazine.setText(progressMessage);

                                            gridProgressMessageCircularMagazine.setVisibility(View.INVISIBLE);
                                            if (statusPublication.percentage == 0) {
                                                progressBarMagazine.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            progressBarMagazine.setVisibility(View.INVISIBLE);
                                            gridProgressMessageMagazine.setText(statusPublication.message);

                                            gridProgressMessageCircularMagazine.setVisibility(View.VISIBLE);
                                            cancelMagazine.setVisibility(View.INVISIBLE);
                                        }
                                        if (statusPublication.lastMessage) {
                                            gridProgressMagazineContainer.setVisibility(View.GONE);
                                            magazineLayouttext.setVisibility(View.VISIBLE);
                                            if (gridView.getAdapter() != null && gridView.getAdapter() instanceof PublicationAdapter) {
                                                ((PublicationAdapter) gridView.getAdapter()).setTabletMagazinLayoutColor(publication, tabletLayoutText, magazineLayouttext, crossDelete);
                                            }

                                            RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey() + "magazine");
                                        }
                                    }

                                } catch (NullPointerException e) {
                                    // Views or resources that are gone once the fragment detaches
                                    // end up here and are only logged.
                                    Log.e("OBSERVER", "Activity was null?");
                                }
                            }
                        });
                    }
                }
            };
        }

        // When the grid is not showing a PublicationAdapter, a no-op observer is returned so the
        // caller still has something to register.
        return new Observer() {
            @Override
            public void update(Observable o, Object arg) { }
        };
    }

    /**
     * Lets anonymous inner classes pass this fragment as the adapter's listeners.
     */
    public KioskFragment getFragment() {
        return KioskFragment.this;
    }

}
