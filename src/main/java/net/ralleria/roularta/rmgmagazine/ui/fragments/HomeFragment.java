/*
 * Builds the home screen: a large cover for one publication, a row or grid of cover thumbnails for
 * every publication of one publication date, an optional ad banner web view and a table of
 * contents list for the selected issue. The publication date is the first one the web service
 * returns; if it returns none, the latest date saved as JSON is used instead. The selected
 * thumbnail index is kept in RMGApplication.currentMagazinePosition, and each thumbnail click
 * updates the big cover, the contents list and that index together. Reading an issue either opens
 * a login or purchase dialog, or moves the HomeActivity pager to page 1 and passes the publication
 * date to the KioskFragment there.
 */
package net.ralleria.roularta.rmgmagazine.ui.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.IssueContent;
import net.ralleria.roularta.rmgmagazine.models.IssueContentProvider;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.InhoudAdapter;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.HomeScreenDialog;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays null when the device is offline or the fetch gives nothing; onClick checks it before
     * it opens the contents list.
     */
    private IssueContent inhoudContent;
    private ImageView imageCover;
    private TextView inhoudTextView;
    private ListView inhoudContainer;
    private Button leesNuButton;
    /**
     * Set once in onCreateView and null when no covers exist at all; click listeners that reach
     * readMagazine are only attached when it is non-null.
     */
    private PublicationDate publicationDate;
    private View inhoudArrow;
    private View inhoudBackground;
    /**
     * Every Picasso callback hides this view, on success and on error, thumbnails included, so the
     * spinner never outlives the first finished load.
     */
    private View loadingView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Connectivity is read once here and decides both whether the ad loads and whether the
        // contents are fetched.
        final boolean hasInternet = RMGApplication.getInstance().isDeviceConnected();
        final View view = inflater.inflate(R.layout.home_fragment, container, false);
        // The covers come back synchronously; an empty list sends the code to the saved-JSON
        // fallback below.
        final ArrayList<PublicationDate> dates = WebservicesController.getCovers(getActivity());
        imageCover = (ImageView) view.findViewById(R.id.imageCover);
        loadingView = view.findViewById(R.id.imageCoverLoading);
        inhoudTextView = (TextView) view.findViewById(R.id.inhoud_textview);
        leesNuButton = (Button) view.findViewById(R.id.lees_nu_button);
        inhoudContainer = (ListView) view.findViewById(R.id.inhoud_container);
        inhoudArrow = view.findViewById(R.id.inhoud_arrow);
        inhoudBackground = view.findViewById(R.id.inhoud_background);

        if (hasInternet){
            WebView advertisement = (WebView) view.findViewById(R.id.advertisement);
            advertisement.getSettings().setJavaScriptEnabled(true);
            advertisement.getSettings().setLoadWithOverviewMode(true);
            advertisement.getSettings().setUseWideViewPort(true);
            // setMixedContentMode exists only from Lollipop onward; MIXED_CONTENT_ALWAYS_ALLOW
            // lets the banner page load http resources inside an https page.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                advertisement.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // Phones get their own banner URL; every other device gets HOME_AD_BANNER_URL.
            if (Utils.isPhone(getContext())){
                advertisement.loadUrl(new WebserviceConstants().HOME_AD_BANNER_URL_PHONE);
            } else{
                advertisement.loadUrl(new WebserviceConstants().HOME_AD_BANNER_URL);
            }
        }

        // The first date in the web service list is taken as the current one, with no date
        // comparison.
        if (!dates.isEmpty()) {
            publicationDate = dates.get(0);
        } else {
            ArrayList<PublicationDate> fileDates = SavePublicationDate.readFromJson();
            if (fileDates != null && !fileDates.isEmpty()){
                if (fileDates.size() > 1){
                    // more than one so compare it and get the latest
                    PublicationDate latestDate = fileDates.get(0);
                    // The loop also compares the first entry with itself, which changes nothing. A
                    // date replaces the current latest only if it is strictly later, so on equal
                    // dates the earlier entry wins. For example, 20190101, 20190315 and 20190201
                    // end as 20190315. An entry that fails to parse is skipped after its stack
                    // trace is printed.
                    for (PublicationDate date : fileDates){
                        // yyyyMMdd dates parse to midnight of that day, so comparing them orders
                        // by calendar day.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                        try {
                            Date latestParsedDate = dateFormat.parse(latestDate.getDate());
                            Date theDate = dateFormat.parse(date.getDate());
                            if (latestParsedDate.before(theDate)){
                                latestDate = date;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    publicationDate = latestDate;
                } else{
                    publicationDate = fileDates.get(0);
                }

            } else{
                // -> GEEN COVERS COME, SO HIDE SOME VIEW'S
                loadingView.setVisibility(View.GONE);
                // With no date from either source, no thumbnails, contents or click listeners are
                // set up below, because publicationDate stays null.
                leesNuButton.setVisibility(View.GONE);
                inhoudTextView.setVisibility(View.GONE);
                publicationDate = null;
            }

        }

        if (publicationDate != null) {

            // currentMagazinePosition lives on the application and outlives this fragment; a
            // position past this date's publication list goes back to the first cover.
            if (RMGApplication.getInstance().currentMagazinePosition >= publicationDate.getPublicationList().size()) {
                RMGApplication.getInstance().currentMagazinePosition = 0;
            }

            if (hasInternet){
                // The three arguments are the edition code, year and number of the publication at
                // the stored position. This happens after the index has been clamped above, so
                // get() stays inside the list.
                inhoudContent = WebservicesController.getHomePageInhoud(publicationDate.getPublicationList().get(RMGApplication.getInstance().currentMagazinePosition).getEditionCode(), publicationDate.getPublicationList().get(RMGApplication.getInstance().currentMagazinePosition).getYear(), publicationDate.getPublicationList().get(RMGApplication.getInstance().currentMagazinePosition).getNr());
            } else{
                inhoudContent = null;
            }


            // The big cover shows the stored position, so rotating the screen or recreating the
            // fragment keeps the last chosen issue.
            loadPicassoImage(publicationDate.getPublicationList().get(RMGApplication.getInstance().currentMagazinePosition), imageCover);

            // In landscape, thumbnails go into rows of four inside magazinesLayout.
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {

                // number of rows of four covers, rounded up
                int loops = publicationDate.getPublicationList().size() % 4 == 0 ? publicationDate.getPublicationList().size() / 4 : (publicationDate.getPublicationList().size() - publicationDate.getPublicationList().size() % 4) / 4 + 1;
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.magazinesLayout);

                // Example: with 10 publications, 10 % 4 = 2, so loops = (10 - 2) / 4 + 1 = 3 rows,
                // holding 4, 4 and 2 covers.
                for (int i = 0; i < loops; i++) {
                    LinearLayout subLayout = new LinearLayout(getContext());
                    if (i == 0) {
                        // Only the first row gets the cover_layout id, so a lookup by that id
                        // finds the top row.
                        subLayout.setId(R.id.cover_layout);
                    }

                    // Each row has weight 1 inside the parent, so all rows share the height
                    // equally.
                    subLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    subLayout.setGravity(Gravity.TOP);

                    // Row i holds indexes i*4 to i*4+3, and the loop stops early at the end of the
                    // list for a short last row.
                    for (int ii = i * 4; ii < (i * 4) + 4 && publicationDate.getPublicationList().size() > ii; ii++) {
                        View magazineView = inflater.inflate(R.layout.home_screen_magazine, null);
                        magazineView.findViewById(R.id.magazineImageViewLoading);
                        ImageView magazineView1 = (ImageView) magazineView.findViewById(R.id.magazineImageView);
                        // A copy is taken so the click listener keeps this index; a click loads
                        // the cover, fetches that issue's contents and stores the index for the
                        // next time the view is built.
                        final int position = ii;
                        magazineView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadCover(publicationDate.getPublicationList().get(position));
                                loadInhoud(publicationDate.getPublicationList().get(position).getEditionCode(),
                                        publicationDate.getPublicationList().get(position).getYear(),
                                        publicationDate.getPublicationList().get(position).getNr());
                                RMGApplication.getInstance().currentMagazinePosition = position;
                            }
                        });

                        loadPicassoImage(publicationDate.getPublicationList().get(ii), magazineView1);
                        subLayout.addView(magazineView);
                    }

                    linearLayout.addView(subLayout);
                }
            }

            // In portrait, every publication goes into one scrolling linear_scrollview, and that
            // container itself takes the cover_layout id.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout subLayout = (LinearLayout) view.findViewById(R.id.linear_scrollview);
                subLayout.setId(R.id.cover_layout);
                if (publicationDate != null) {
                    for (int i = 0; i < publicationDate.getPublicationList().size(); i++) {
                        // Capturing the Publication object lets the listener use it directly,
                        // unlike the landscape branch, which looks it up again by position.
                        final Publication publication = publicationDate.getPublicationList().get(i);
                        final View magazine = inflater.inflate(R.layout.home_screen_magazine, null);
                        magazine.findViewById(R.id.magazineImageViewLoading);

                        ImageView quickMagazineView = (ImageView) magazine.findViewById(R.id.magazineImageView);

                        final int position = i;

                        quickMagazineView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadCover(publication);
                                loadInhoud(publication.getEditionCode(), publication.getYear(), publication.getNr());
                                RMGApplication.getInstance().currentMagazinePosition = position;
                            }
                        });

                        loadPicassoImage(publication, quickMagazineView);
                        subLayout.addView(magazine);

                    }
                }
            }
            // Only when contents exist do the list items, the contents label, the big cover and
            // the dark background get click handling; any list item opens the reader instead of a
            // single section.
            if (inhoudContent != null) {
                ArrayList<IssueContentProvider> rubrieken = inhoudContent.getRubriekListAsIssueContent();
                InhoudAdapter inhoudAdapter = new InhoudAdapter(getContext(), rubrieken);
                inhoudContainer.setAdapter(inhoudAdapter);
                inhoudContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        readMagazine();
                    }
                });
                inhoudTextView.setOnClickListener(this);
                imageCover.setOnClickListener(this);

                inhoudBackground.setOnClickListener(this);
            }
            // The read button works whenever a publication date exists, even with no contents
            // loaded.
            leesNuButton.setOnClickListener(this);
        }

        return view;
    }

    /**
     * - Loads the clicked magazine cover in the big image view
     */
    private void loadCover(Publication magazine) {
        loadPicassoImage(magazine, imageCover);
    }

    /**
     * Fetches the contents again for the given issue without checking connectivity. If the fetch
     * returns null, the list keeps its previous adapter while inhoudContent becomes null, so the
     * contents label no longer opens the list.
     */
    private void loadInhoud(String magazineKey, int year, int noMagazine) {
        inhoudContent = WebservicesController.getHomePageInhoud(magazineKey, year, noMagazine);
        if (inhoudContent != null) {
            ArrayList<IssueContentProvider> rubrieken = inhoudContent.getRubriekListAsIssueContent();
            InhoudAdapter inhoudAdapter = new InhoudAdapter(getContext(), rubrieken);
            inhoudContainer.setAdapter(inhoudAdapter);
            inhoudTextView.setOnClickListener(this);
        }
        leesNuButton.setOnClickListener(this);
    }

    /**
     * The screen-open event is tracked only when this page becomes visible to the user, not each
     * time the view is built.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            GlobalTracker.getInstance().trackOpenScreen("Home-page");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.inhoud_textview:
                // The list only opens when contents exist and have at least one rubriek; when it
                // is already showing, a tap on the label closes it.
                if (inhoudContainer.getVisibility() == View.GONE) {
                    if (inhoudContent != null) {
                        if (!inhoudContent.getRubriekArrayList().isEmpty()) {
                            setInhoudVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    setInhoudVisibility(View.GONE);
                }
                break;
            // The read button and the big cover fall through to the same action.
            case R.id.lees_nu_button:
            case R.id.imageCover:
                readMagazine();
                break;
            // A tap on the background behind the open list closes it; when the list is closed, the
            // tap does nothing.
            case R.id.inhoud_background:
                if(inhoudContainer.getVisibility() == View.VISIBLE){
                    setInhoudVisibility(View.GONE);
                }
                break;
        }
    }

    private void readMagazine() {
        // The dialog appears only when all three checks fail: no publication of this date is
        // stored on the device, the user is not logged in, and the lowercased key of the first
        // publication is not among the bought products. For the purchase test, only the first
        // publication's key is checked, whatever cover is selected.
        if (!userHasDownloadedThePublication() && !Utils.Login.isLoggedIn(getActivity()) && !hasUserBoughtMagazine(publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase())) {
            //SHOW DIALOG ABOUT LOGIN OR BUY
            new HomeScreenDialog((HomeActivity) getActivity(), publicationDate).show();
        } else {
            // Otherwise the pager moves to page 1. The KioskFragment update is posted to the view
            // pager's queue, so it runs after the page change. The activity is checked again
            // inside the Runnable because the fragment may have been detached by the time it runs.
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).setViewPagerPage(1);
                //UPDATE THE KIOSKFRAGMENT'S DATA
                ((HomeActivity) getActivity()).viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && getActivity() instanceof HomeActivity) {
                            // The pager adapter's fragment at index 1 is assumed to be the
                            // KioskFragment; the cast throws if any other fragment is there.
                            KioskFragment kioskFragment = ((KioskFragment) ((HomeActivity) getActivity()).fragmentPagerAdapter.fragments.get(1));
                            kioskFragment.setPublicationAdapterFromHomePage(publicationDate);
                        }
                    }
                });
            }
        }
        // The contents list is closed after every read attempt, whether the dialog or the kiosk
        // page comes next.
        if(inhoudContainer.getVisibility() == View.VISIBLE){
            inhoudContainer.setVisibility(View.GONE);
            inhoudArrow.setVisibility(View.INVISIBLE);
            inhoudBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Exposes the list's state to callers outside this fragment, for example to decide whether a
     * back press should close it first.
     */
    public int getInhoudVisibility(){
        return inhoudContainer.getVisibility();
    }

    /**
     * The arrow becomes INVISIBLE instead of GONE, so it keeps its place in the layout; the list
     * and the background take the given value as it is.
     */
    public void setInhoudVisibility(int visibility){
        if (visibility == View.GONE){
            inhoudArrow.setVisibility(View.INVISIBLE);
        } else{
            inhoudArrow.setVisibility(visibility);
        }
        inhoudContainer.setVisibility(visibility);
        inhoudBackground.setVisibility(visibility);
    }

    /**
     * A local cover file, when its path is set, is used before the remote cover URL. Both loads
     * add a border of width 1 in R.color.black.
     */
    private void loadPicassoImage(Publication magazine, ImageView imageView) {
        if (magazine.getLocalPathToCover() != null) {
            Picasso.get().load(new File(magazine.getLocalPathToCover())).transform(new BitmapBorderTransformation(1, R.color.black)).into(imageView, new Callback() {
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
            Picasso.get().load(magazine.getCover()).transform(new BitmapBorderTransformation(1, R.color.black)).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Returns true as soon as any publication of the current date has its tablet or magazine
     * version present, and false for an empty list.
     */
    private boolean userHasDownloadedThePublication() {
        boolean hasMagazineStored = false;
        for (Publication pub : publicationDate.getPublicationList()) {
            if (Utils.Publication.tabletVersionIsPresent(pub.getPublicationKey()) || Utils.Publication.magazineVersionIsPresent(pub.getPublicationKey())) {
                hasMagazineStored = true;
                break;
            }
        }
        return hasMagazineStored;
    }

    /**
     * Returns false when the activity has no bundle or RESPONSE_CODE is not 0; otherwise it
     * reports whether the key is in INAPP_PURCHASE_ITEM_LIST, and the comparison is
     * case-sensitive.
     */
    private boolean hasUserBoughtMagazine(String key) {
        Bundle inappProducts = ((HomeActivity) getActivity()).getBoughtBundle();
        if (inappProducts != null && inappProducts.getInt("RESPONSE_CODE") == 0) { //0 = success
            ArrayList<String> productList = inappProducts.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            return productList.contains(key);
        } else {
            return false;
        }
    }
}
