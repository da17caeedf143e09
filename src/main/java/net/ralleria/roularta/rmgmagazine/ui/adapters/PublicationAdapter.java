/*
 * Builds every kiosk grid cell for a list of publications up front, then returns those same
 * prebuilt views from getView instead of recycling. Each cell shows the cover, name, date and a
 * price or read state, picks which layout labels to show from the device type and publication
 * flags, and wires purchase, read, delete and cancel actions. Download progress arrives through
 * the application's publication status observable. Cell observers redraw progress on the UI thread
 * and record the latest status in the application's observerMessages map, so a newly built adapter
 * can replay downloads that are still running. Bookmark icons follow the bookmark observable while
 * a cell is attached.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Observable;
import java.util.Observer;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.ReadPublicationDialog;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadMagazineLayout;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadTabletLayout;

public class PublicationAdapter extends ArrayAdapter<Publication> {

    private Activity parentActivity;
    private KioskFragment parentFragment;
    private PublicationDate publicationDate;
    /**
     * One prebuilt cell per position, in the same order as the publication list given to the
     * constructor; getView indexes straight into it.
     */
    private ArrayList<View> adapterViews;
    private ListenerAdapterTabletMagazine listenerAdapterTabletMagazine;
    /**
     * SKU strings from the activity's purchase bundle, read once at construction; createView
     * checks them to decide whether a publication counts as already owned.
     */
    private ArrayList<String> boughtPublications;

    /**
     * Create custom adapter to fill gridView in kiosk
     * @param context Context of application
     * @param currentPublicationDate Publication date the publications belong to
     * @param publications List of publications for kiosk grid
     */
    public PublicationAdapter(Context context,
                              PublicationDate currentPublicationDate,
                              ArrayList<Publication> publications,
                              Activity parent,
                              KioskFragment parentFragm,
                              ListenerAdapterTabletMagazine listenerAdapter) {
        // Resource id 0 is passed because getView is overridden and never inflates through
        // ArrayAdapter's own resource.
        super(context, 0, publications);
        adapterViews = new ArrayList<>();

        parentActivity = parent;
        parentFragment = parentFragm;
        publicationDate = currentPublicationDate;
        listenerAdapterTabletMagazine = listenerAdapter;
        // Must run before the view loop, because createView reads boughtPublications when it
        // normalises each price.
        boughtPublications = getBoughtSkus();
        // Every cell is inflated and wired now, so n publications cost n inflations at
        // construction.
        for (int i = 0; i < publications.size(); i++) {
            adapterViews.add(createView(i));
        }
        // Replays stored statuses only after all cells exist, so a cell that registered its
        // observer in createView because its download was pooled gets its last known progress.
        // Keys are the publication key plus a suffix, e.g. key "abc" is looked up as "abctablet"
        // and "abcmagazine". A java.util.Observable notifies only when marked changed and clears
        // that mark after each delivery, so each notify is preceded by its own setToChanged call.
        try {
            for (Publication publication : publications) {
                if (RMGApplication.getInstance().observerMessages.containsKey(publication.getPublicationKey() + "tablet")) {
                    RMGApplication.getInstance().getPublicationItemStatusObservable().setToChanged();
                    RMGApplication.getInstance().getPublicationItemStatusObservable().notifyObservers(RMGApplication.getInstance().observerMessages.get(publication.getPublicationKey() + "tablet"));
                }
                if (RMGApplication.getInstance().observerMessages.containsKey(publication.getPublicationKey() + "magazine")) {
                    RMGApplication.getInstance().getPublicationItemStatusObservable().setToChanged();
                    RMGApplication.getInstance().getPublicationItemStatusObservable().notifyObservers(RMGApplication.getInstance().observerMessages.get(publication.getPublicationKey() + "magazine"));
                }
            }
        } catch (java.util.ConcurrentModificationException e) {
            // The catch sits outside the loop, so after this exception the remaining publications
            // are not replayed.
            Log.e("PubAdapter Error", "Observer hashmap concurrentmodification error => IS OK");
        }
    }

    /**
     * Returns the live list, not a copy, so callers see and share the adapter's own cells.
     */
    public ArrayList<View> getAdapterViews() {
        return adapterViews;
    }

    /**
     * Builds one complete cell for a position; the publication and every view below are final so
     * the listeners and observers created here can capture them for the cell's whole life.
     */
    private View createView(int position) {

        // Get data item of current position
        final Publication publication = getItem(position);

        // Inflate the grid item view
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_magazine,
                (ViewGroup) parentActivity.findViewById(R.id.kiosk_gridView),
                false);

        // Get grid item layout views
        final ImageView coverImage = (ImageView) convertView.findViewById(R.id.grid_cover);
        // Lookups assume grid_item_magazine contains all these ids; the progress, cancel and label
        // views are reused by the status observer below.
        final View coverViewLoading = convertView.findViewById(R.id.grid_cover_loading);
        final TextView magazineNameText = (TextView) convertView.findViewById(R.id.grid_name);
        final TextView dateText = (TextView) convertView.findViewById(R.id.grid_date);
        final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.kiosk_grid_item);
        Button button = (Button) convertView.findViewById(R.id.grid_lees_nu);
        final LinearLayout gridProgressTabletContainer = (LinearLayout) convertView.findViewById(R.id.tablet_download_container);
        final LinearLayout gridProgressMagazineContainer = (LinearLayout) convertView.findViewById(R.id.magazine_download_container);
        final View cancelTablet = convertView.findViewById(R.id.cancel_action_tablet);
        final View cancelMagazine = convertView.findViewById(R.id.cancel_action_magazine);
        final ImageView bookmarkImage = (ImageView) convertView.findViewById(R.id.grid_bookmark);
        final ImageView crossDelete = (ImageView) convertView.findViewById(R.id.delete_content_cross);
        // The delete cross gets its bitmap from Utils; it starts hidden and
        // setTabletMagazinLayoutColor decides later whether it shows.
        crossDelete.setImageBitmap(Utils.getCloseImage(getContext()));
        final TextView gridProgressMessageTablet = (TextView) convertView.findViewById(R.id.grid_cover_progress_bar_message_tablet);
        final TextView gridProgressMessageMagazine = (TextView) convertView.findViewById(R.id.grid_cover_progress_bar_message_magazine);
        final View gridProgressMessageCircularTablet = convertView.findViewById(R.id.grid_cover_progress_view_message_tablet);
        final View gridProgressMessageCircularMagazine = convertView.findViewById(R.id.grid_cover_progress_view_message_magazine);
        final ProgressBar progressBarTablet = (ProgressBar) convertView.findViewById(R.id.grid_cover_progress_bar_tablet);
        final ProgressBar progressBarMagazine = (ProgressBar) convertView.findViewById(R.id.grid_cover_progress_bar_magazine);
        final TextView tabletLayoutText = (TextView) convertView.findViewById(R.id.grid_tablet_layout_text);

        boolean isSmartphone = Utils.isPhone(getContext());

        // Phones show the tablet label with the smartphone text and only for SOL publications;
        // tablets show it for OTL or OTL PDF publications. INVISIBLE keeps the label's space in
        // the layout, unlike GONE.
        if (isSmartphone) {
            tabletLayoutText.setText(getContext().getResources().getString(R.string.smartphone_layout));
            if (publication.isSol()) {
                tabletLayoutText.setVisibility(View.VISIBLE);
            } else {
                tabletLayoutText.setVisibility(View.INVISIBLE);
            }
        } else {
            if (publication.isOtl() || publication.isOtlPdf()) {
                tabletLayoutText.setVisibility(View.VISIBLE);
            } else {
                tabletLayoutText.setVisibility(View.INVISIBLE);
            }
        }

        final TextView magazineLayoutText = (TextView) convertView.findViewById(R.id.grid_magazine_layout_text);

        // The magazine label shows only when the publication has a PDF edition.
        if (publication.isPdf()) {
            magazineLayoutText.setVisibility(View.VISIBLE);
        } else {
            magazineLayoutText.setVisibility(View.INVISIBLE);
        }


        // Owned publications become free: a bought SKU made of the lower-cased prefix, "specials"
        // and the publication date, or a magazine or tablet layout already on disk, sets the price
        // to "0".
        if ((boughtPublications.contains("LV".toLowerCase() + "specials" + publication.getPublicationDate())) ||
                Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey()) || Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) {
            publication.setPrice("0");
        }
        // An extra publication that is neither bought nor downloaded but still has price "0" gets
        // a null price, which the button logic below shows as not available. For example an extra
        // priced "0" with nothing on disk skips the first block and lands here.
        if (!(boughtPublications.contains("LV".toLowerCase() + "specials" + publication.getPublicationDate())) &&
                !Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey()) &&
                !Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey()) &&
                publication.getPrice().equals("0") &&
                publication.isExtra()
        ) {
            publication.setPrice(null);
        }
        // Progress containers start hidden; only status updates reach the observer, which reveals
        // them.
        gridProgressTabletContainer.setVisibility(View.GONE);
        gridProgressMagazineContainer.setVisibility(View.GONE);
        crossDelete.setVisibility(View.INVISIBLE);

        // With no local cover path the cover is loaded remotely. The loading overlay is hidden on
        // success and on error alike, so a failed load leaves an empty cover with no spinner.
        if (publication.getLocalPathToCover() == null) {
            Picasso.get()
                    .load(publication.getCover())
                    .transform(new BitmapBorderTransformation(1, R.color.black))
                    .fit()
                    .centerInside()
                    .into(coverImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            coverViewLoading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            coverViewLoading.setVisibility(View.GONE);
                        }
                    });
        } else {
            // A missing local file leaves the loading overlay visible and the image empty.
            File imgFile = new File(publication.getLocalPathToCover());
            if (imgFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 decodes at half width and half height, e.g. a 1200x1600 cover
                // becomes 600x800, a quarter of the pixels.
                options.inSampleSize = 2;
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                coverImage.setImageBitmap(myBitmap);
                coverViewLoading.setVisibility(View.GONE);
            }
        }

        // Reacts only to status messages whose publicationKey matches this cell's publication and
        // ignores all others. View work is posted through runOnUiThread, which runs at once when
        // already on the UI thread and queues otherwise.
        final Observer statusObserver = new Observer() {
            @Override
            public void update(Observable o, final Object arg) {

                if (o instanceof RMGApplication.PublicationItemStatusObservable) {

                    final RMGApplication.PublicationItemStatusObservable.StatusPublication statusPublication = (RMGApplication.PublicationItemStatusObservable.StatusPublication)arg;
                    if (publication.getPublicationKey().equals(statusPublication.publicationKey)) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Tablet status: the latest message is stored under key plus
                                // "tablet" so a rebuilt adapter can replay it, the label is
                                // swapped for the progress container, and the bar is set to the
                                // percentage.
                                if (statusPublication.isTabletlayout) {
                                    RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey()+"tablet",statusPublication);
                                    tabletLayoutText.setVisibility(View.GONE);
                                    gridProgressTabletContainer.setVisibility(View.VISIBLE);
                                    progressBarTablet.setProgress(statusPublication.percentage);
                                    progressBarTablet.setVisibility(View.VISIBLE);
                                    // Only the "downloading" message shows a cancel control and a
                                    // percentage, formatted with two digits, e.g. 7 gives "<label>
                                    // : 07%"; at 0 percent the bar is hidden. Any other message,
                                    // including null, is shown as text beside the circular
                                    // indicator with no cancel.
                                    if (statusPublication.message != null && statusPublication.message.equals(getContext().getResources().getString(R.string.downloading))) {
                                        cancelTablet.setVisibility(View.VISIBLE);
                                        if (Utils.isPhone(getContext())) {
                                            String str = getContext().getResources().getString(R.string.smartphone)+" : "+String.format("%02d",statusPublication.percentage)+"%";
                                            gridProgressMessageTablet.setText(str);
                                        } else {
                                            String str = getContext().getResources().getString(R.string.tablet)+" : "+String.format("%02d",statusPublication.percentage)+"%";
                                            gridProgressMessageTablet.setText(str);
                                        }
                                        gridProgressMessageCircularTablet.setVisibility(View.INVISIBLE);
                                        if (statusPublication.percentage == 0) {
                                            progressBarTablet.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        progressBarTablet.setVisibility(View.INVISIBLE);
                                        gridProgressMessageTablet.setText(statusPublication.message);
                                        gridProgressMessageCircularTablet.setVisibility(View.VISIBLE);
                                        cancelTablet.setVisibility(View.INVISIBLE);
                                    }

                                    // The final message hides the progress, restores the label,
                                    // recolours the labels and delete cross from what is now on
                                    // disk, and drops the stored message so it is never replayed.
                                    if (statusPublication.lastMessage) {
                                        gridProgressTabletContainer.setVisibility(View.GONE);
                                        tabletLayoutText.setVisibility(View.VISIBLE);
                                        setTabletMagazinLayoutColor(publication, tabletLayoutText, magazineLayoutText, crossDelete);
                                        RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey()+"tablet");
                                    }
                                } else {
                                    // Magazine status mirrors the tablet branch under key plus
                                    // "magazine", but always uses the magazine label in its
                                    // percentage text.
                                    RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey()+"magazine",statusPublication);
                                    magazineLayoutText.setVisibility(View.GONE);
                                    gridProgressMagazineContainer.setVisibility(View.VISIBLE);
                                    progressBarMagazine.setProgress(statusPublication.percentage);
                                    progressBarMagazine.setVisibility(View.VISIBLE);
                                    if (statusPublication.message != null&& statusPublication.message.equals(getContext().getResources().getString(R.string.downloading))) {
                                        cancelMagazine.setVisibility(View.VISIBLE);
                                        String str = getContext().getResources().getString(R.string.magazine)+" : "+String.format("%02d",statusPublication.percentage)+"%";
                                        gridProgressMessageMagazine.setText(str);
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
                                        magazineLayoutText.setVisibility(View.VISIBLE);
                                        setTabletMagazinLayoutColor(publication, tabletLayoutText, magazineLayoutText, crossDelete);
                                        RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey()+"magazine");
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };

        magazineNameText.setText(publication.getMagazineName());

        dateText.setText(publication.getDate());

        // Three button states: a non-zero price buys, "0" reads, null shows not available with no
        // click handler.
        if (publication.getPrice() != null) {
            if (!publication.getPrice().equals("0")) {

                button.setText(publication.getPrice());

                // The purchase handler is set on both the cell layout and the button, so a tap on
                // either starts the purchase and sends the same tracking event.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((BaseActivity) parentActivity).purchase(publication.getSkuId(), publication.isExtra());
                        GlobalTracker.getInstance().trackBuySingleEditionPressed(publication.getPublicationKey(), publication.getPrice(), "magazine_los");
                    }
                });

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((BaseActivity) parentActivity).purchase(publication.getSkuId(), publication.isExtra());
                        GlobalTracker.getInstance().trackBuySingleEditionPressed(publication.getPublicationKey(), publication.getPrice(), "magazine_los");
                    }
                });
            } else {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Offline with neither layout downloaded only shows a toast. Otherwise
                        // readPublication starts or offers a download and the status observer is
                        // registered; Observable.addObserver ignores an observer already present,
                        // so repeated taps do not duplicate it.
                        if ((!RMGApplication.getInstance().isDeviceConnected()) && !Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey()) && !Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) {
                            Utils.showToast(getContext(), getContext().getResources().getString(R.string.need_internet));
                        } else {
                            readPublication(publication);
                            RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(statusObserver);
                        }

                    }
                });
                // Making the button neither focusable nor clickable lets taps on it reach the
                // layout's read handler instead of being consumed by the button.
                button.setFocusable(false);
                button.setClickable(false);
            }
        } else {
            button.setText(getContext().getResources().getString(R.string.not_available));
            button.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_light_red_rectangle));
            // not clickable
        }

        // Deletion runs only after confirmation. The status observer is registered first so status
        // messages sent during deletion reach this cell. Both bookmark kinds are then cleared and
        // the bookmark observable is notified with the key, so this cell's bookmark icon updates,
        // and the publication is removed from the extra or the date JSON store according to
        // isExtra.
        final View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(parentActivity,
                        R.style.MyDialogTheme).create();
                alertDialog.setMessage(parentActivity.getResources().getString(R.string.confirm_delete));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        parentActivity.getResources().getString(R.string.no_non_nee), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        parentActivity.getResources().getString(R.string.yes_oui_ja),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(statusObserver);
                                Utils.Publication.deletePublicationCoverAsyncTask(publication.getPublicationKey(), parentActivity.getResources().getString(R.string.deleting));
                                SharedPreferencesManager.deleteTwixlBookmark(parentActivity.getApplicationContext(), publication.getPublicationKey());
                                SharedPreferencesManager.deleteMagazineBookmark(parentActivity.getApplicationContext(), publication.getPublicationKey());
                                RMGApplication.getInstance().getBookmarkObservable().setToChanged();
                                RMGApplication.getInstance().getBookmarkObservable().notifyObservers(publication.getPublicationKey());
                                alertDialog.dismiss();
                                if (!publication.isExtra()) {
                                    SavePublicationDate.deletePublicationFromJson(publication);
                                } else {
                                    SaveExtraPublication.deletePublicationFromJson(publication);
                                }
                                GlobalTracker.getInstance().trackDeletePublicationPressed();
                            }
                        });
                alertDialog.show();

            }
        };


        crossDelete.setOnClickListener(deleteListener);

        // Cancelling only queues the key with the downloader; the cell changes when the next
        // status message arrives, not here.
        cancelTablet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadTabletLayout.addPublicationToListOfPublicationToCancel(publication.getPublicationKey());
            }
        });

        cancelMagazine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadMagazineLayout.addPublicationToListOfPublicationToCancel(publication.getPublicationKey());
            }
        });

        // Initial colouring: labels for supported layouts turn gray, those already on disk take
        // the primary colour, and the delete cross shows if either layout is present.
        setTabletMagazinLayoutColor(publication, tabletLayoutText, magazineLayoutText, crossDelete);

        // Updates the bookmark icon whenever bookmarks for this publication change, including
        // bookmarks changed from the reader, while the item view is attached to a window.
        final Observer bookmarkObserver = new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                if (observable instanceof RMGApplication.BookmarkObservable) {
                    String publicationKey = (String) arg;
                    if (publication.getPublicationKey().equals(publicationKey)) {
                        if (isBookmarked(publication)) {
                            bookmarkImage.setVisibility(View.VISIBLE);
                        } else {
                            bookmarkImage.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        };
        convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                RMGApplication.getInstance().getBookmarkObservable().addObserver(bookmarkObserver);
                // Catches up on bookmark changes made while the view was detached.
                if (isBookmarked(publication)) {
                    bookmarkImage.setVisibility(View.VISIBLE);
                } else if (bookmarkImage.getVisibility() == View.VISIBLE) {
                    bookmarkImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // While detached the cell misses bookmark notifications, which is why attaching
                // re-checks the stored bookmarks.
                RMGApplication.getInstance().getBookmarkObservable().deleteObserver(bookmarkObserver);
            }
        });

        // The initial hidden state is GONE, while the observer hides with INVISIBLE. The attach
        // path only hides an icon that is VISIBLE, so a GONE icon stays GONE when a cell with no
        // bookmark is attached.
        if (isBookmarked(publication)) {
            bookmarkImage.setVisibility(View.VISIBLE);
        } else {
            bookmarkImage.setVisibility(View.GONE);
        }

        // A download of either layout already in the pools means progress messages are still
        // coming, so the observer is registered now rather than waiting for a tap.
        if (DownloadGlobal.poolOfDownloadPublicationMagazine.contains(publication.getPublicationKey()) ||
                DownloadGlobal.poolOfDownloadPublicationTablet.contains(publication.getPublicationKey())) {
            RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(statusObserver);
        }

        return convertView;
    }

    /** True when the publication has a magazine or a tablet layout bookmark. */
    private boolean isBookmarked(Publication publication) {
        // Reads preferences on every call, so the result always reflects the stored bookmarks
        // rather than a cached value.
        return SharedPreferencesManager.isMagazineBookmark(getContext(), publication.getPublicationKey()) ||
                SharedPreferencesManager.isTwixlBookmark(getContext(), publication.getPublicationKey());
    }

    /**
     * convertView and parent are ignored; the position must fall within the list built at
     * construction, and the same cell instance is returned on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapterViews.get(position);
    }

    /**
     * Chooses which layout to download. A phone with a non-SOL publication, or a tablet with a
     * non-OTL publication, gets the magazine layout and returns. Past those checks the device
     * supports the tablet layout: without a PDF the tablet layout is used, and with a PDF the
     * stored reader preference decides, else a dialog asks. Each branch starts nothing if a
     * download of that layout is already running for the key. Example: a tablet, isOtl and isPdf
     * true, no preference set, shows the dialog.
     */
    private void readPublication(Publication publication) {

        if (Utils.isPhone(getContext())) {
            if (!publication.isSol()) {
                if (!DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                    listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadMagazineLayout(publicationDate, publication, parentActivity));
                }
                return;
            }
        } else {
            if (!publication.isOtl() && !publication.isOtlPdf()) {
                if (!DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                    listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadMagazineLayout(publicationDate, publication, parentActivity));
                }
                return;
            }
        }

        // No PDF means only the tablet layout applies; the listener receives a new
        // DownloadTabletLayout for it.
        if (!publication.isPdf()) {
            // Tablet layout only
            if (!DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                if (Utils.isPhone(getContext())) {
                    if (publication.isSol()) {
                        listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadTabletLayout(publicationDate, publication, parentActivity));
                    }
                } else {
                    if (publication.isOtl() || publication.isOtlPdf()) {
                        listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadTabletLayout(publicationDate, publication, parentActivity));
                    }
                }
            }
        } else {
            // Both magazine and tablet layout PDF
            if (SharedPreferencesManager.getMagazinePreference(getContext()) == Reader.MAGAZINE.getReaderPrefCode()) {
                if (!DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                    listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadMagazineLayout(publicationDate, publication, parentActivity));
                }
            } else if (SharedPreferencesManager.getMagazinePreference(getContext()) == Reader.TABLET.getReaderPrefCode()) {
                if (!DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                    listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadTabletLayout(publicationDate, publication, parentActivity));
                }
            } else if ((publication.isOtlPdf() || publication.isOtl()) || (publication.isSol() && publication.isPdf())) {
                ReadPublicationDialog readPublicationDialog = new ReadPublicationDialog(parentActivity,
                        publicationDate,
                        publication,
                        listenerAdapterTabletMagazine);
                readPublicationDialog.show();
            }

        }
    }

    /**
     * Recomputes label colours and the delete cross from scratch: the cross is hidden, supported
     * labels turn gray and unsupported ones are hidden, then any layout present on disk recolours
     * its label and shows the cross. Labels are only hidden here, never made visible, so callers
     * show a label before calling and this may hide it again.
     */
    public void setTabletMagazinLayoutColor(Publication publication, TextView tabletLayoutText, TextView magazineLayoutText, ImageView deleteCross) {
        deleteCross.setVisibility(View.INVISIBLE);

        if (Utils.isPhone(getContext())) {
            if (publication.isSol()) {
                tabletLayoutText.setTextColor(Color.GRAY);
            } else {
                tabletLayoutText.setVisibility(View.INVISIBLE);
            }
        } else {
            if (publication.isOtl() || publication.isOtlPdf()) {
                tabletLayoutText.setTextColor(Color.GRAY);
            } else {
                tabletLayoutText.setVisibility(View.INVISIBLE);
            }
        }

        if (publication.isPdf()) {
            magazineLayoutText.setTextColor(Color.GRAY);
        } else {
            magazineLayoutText.setVisibility(View.INVISIBLE);
        }


        if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) {
            deleteCross.setVisibility(View.VISIBLE);
            // Context.getColor exists from API 23 (M); older releases fall back to
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tabletLayoutText.setTextColor(parentActivity.getColor(R.color.colorPrimary));
            } else {
                tabletLayoutText.setTextColor(parentActivity.getResources().getColor(R.color.colorPrimary));
            }
        }

        // Either layout on disk is enough to show the cross, since the delete action removes the
        // whole publication.
        if (Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
            deleteCross.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                magazineLayoutText.setTextColor(parentActivity.getColor(R.color.colorPrimary));
            } else {
                magazineLayoutText.setTextColor(parentActivity.getResources().getColor(R.color.colorPrimary));
            }
        }
    }

    /**
     * Casts parentActivity to HomeActivity, so the adapter must be hosted by one. A missing bundle
     * or a response code other than 0 yields an empty list; code 0 returns the
     * "INAPP_PURCHASE_ITEM_LIST" entry.
     */
    private ArrayList<String> getBoughtSkus() {
        Bundle bundle = ((HomeActivity) parentActivity).getBoughtBundle();
        if (bundle != null) {
            int response = bundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                return bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            }
            return new ArrayList<>();
        }
        return new ArrayList<>();
    }
}
