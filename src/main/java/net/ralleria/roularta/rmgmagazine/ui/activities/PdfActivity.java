/*
 * Displays a downloaded magazine issue as a PDF in a Radaee layout view and adds issue features on
 * top of it: a bookmark toggle, a contents popup, a horizontal thumbnail scrubber,
 * enrichment-content buttons, interstitial ads, hotspot article links and reading analytics.
 * onCreate reads the intent extras and the issue contents. onPostCreate opens the document, starts
 * annotation drawing, wires the controls, and then posts a short-delayed jump to the restored or
 * bookmarked page. The reader reports page changes and taps back through the PDFLayoutListener
 * callbacks. OnPDFPageChanged stores currentPage and then refreshes every page-dependent control
 * and the tracking calls. Most features read the assets list held by pdfDrawAnnotation and check
 * that it exists first; page numbers are zero-based inside the activity and one-based when passed
 * to trackers, file names or the article screen.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.util.RadaeePDFManager;
import com.radaee.view.ILayoutView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.IssueContent;
import net.ralleria.roularta.rmgmagazine.models.IssueContentProvider;
import net.ralleria.roularta.rmgmagazine.models.PdfAssetsEntry;
import net.ralleria.roularta.rmgmagazine.models.PdfIndexEntry;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.SelligentData;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.tracking.SelligentTracker;
import net.ralleria.roularta.rmgmagazine.tracking.TrackingHelper;
import net.ralleria.roularta.rmgmagazine.ui.adapters.InhoudAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.ListenerPdfIndexAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PdfIndexAdapter;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.WebViewDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.WebViewDialogAdvertisement;
import net.ralleria.roularta.rmgmagazine.ui.reader.PdfDrawAnnotation;
import net.ralleria.roularta.rmgmagazine.ui.views.CustomPDFLayoutView;
import net.ralleria.roularta.rmgmagazine.utils.FileNameFactory;
import net.ralleria.roularta.rmgmagazine.utils.ParseTwixlAssetData;
import net.ralleria.roularta.rmgmagazine.utils.QuickAction;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * reader activity
 */

public class PdfActivity extends AppCompatActivity implements ListenerPdfIndexAdapter, ILayoutView.PDFLayoutListener {

    /**
     * Full path of the merged PDF, built in onCreate from the issue folder passed as the "path"
     * extra.
     */
    private String path;
    private String password;
    private String pdfName;
    private PdfDrawAnnotation pdfDrawAnnotation;
    private ImageView actionBookmark;
    private CustomPDFLayoutView mReader;
    private RelativeLayout rlViewer;
    private Toolbar toolbar;
    private Publication publication;
    private Button buttonPaginaDown;
    private Button buttonPaginaUp;
    private PopupWindow extraPopupLeft;
    private PopupWindow extraPopupRight;
    private RelativeLayout fillerRelativeLayout;
    private RecyclerView listviewPdfIndex;
    /**
     * Thumbnail adapter for the scrubber strip; it is created once in onPostCreate and told the
     * current page on every page change and jump.
     */
    PdfIndexAdapter pdfIndexAdapter;
    /**
     * One entry per thumbnail image found in the issue's JPG folder; an empty or null list closes
     * the activity.
     */
    ArrayList<PdfIndexEntry> pdfIndexEntries;
    private IssueContent inhoudContent;
    private boolean isPortrait;
    private TextView actionMoreContentLeft;
    private TextView actionMoreContentRight;
    /**
     * Issue folder taken from the "path" extra; the PDF, the JPG thumbnails and the annotation
     * assets are all read relative to it.
     */
    private String directory;
    /**
     * Zero-based index of the displayed page. OnPDFPageChanged and the restored instance state set
     * it, and the bookmark, hotspot, enrichment, ad and tracking code all read it.
     */
    int currentPage;
    /**
     * Last odd page reported while in landscape, taken as the left page of the current spread.
     * Zero means no spread has been seen yet.
     */
    int currentLeftLandscapePage = 0;
    private String issueIdentifier;
    private SelligentTracker selligentTracker;
    private boolean isHandlingMoveEvent = false;
    private float axex = 0;
    private float axey = 0;
    /**
     * True while a delayed read may still be pending in the trackers, so clearDelayedRead knows
     * whether it needs to cancel one.
     */
    private boolean delayedReadOngoing = false;

    @Override
    public void onBackPressed() {
        // When the thumbnail scrubber is open, back closes it instead of leaving the reader.
        if (listviewPdfIndex.getVisibility() == View.VISIBLE) {
            showScrubber(false);
        } else {
            super.onBackPressed();
        }
    }

    private int getNavigationBarBackgroundColor() {
        // Context.getColor exists from API 23 onward; older devices use the Resources variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(R.color.colorPrimary);
        } else {
            return getResources().getColor(R.color.colorPrimary);
        }
    }

    private int getNavigationBarForegroundColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getColor(R.color.white);
        } else {
            return getResources().getColor(R.color.white);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("PERF-DEBUG", "PdfActivity first create at: " + System.currentTimeMillis());
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait, so the landscape spread handling below is reached on
        // tablets.
        if (Utils.isPhone(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        RMGApplication.getInstance().setBaseActivityContext(this);

        // Library-wide reader settings and the license are set before the layout, which holds the
        // reader view, is inflated.
        initPdfReaderSettings();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.pdf);

        if (Utils.isPhone(this))
            findViewById(R.id.pdf_phone_toolbar).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.pdf_tablet_toolbar).setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        directory = intent.getStringExtra("path");
        // The "path" extra names the issue folder, and the document is always the pdfmerged.pdf
        // file inside it.
        path = intent.getStringExtra("path") + "/pdfmerged.pdf";
        password = intent.getStringExtra("pdfPassword");
        publication = intent.getParcelableExtra("publication");
        pdfName = intent.getStringExtra("pdfName");
        selligentTracker = new SelligentTracker();
        // A missing identifier becomes an empty string rather than null.
        if (intent.hasExtra("issueIdentifier")) {
            issueIdentifier = intent.getStringExtra("issueIdentifier");
        } else {
            issueIdentifier = "";
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Portrait means the height is at least the width; a square screen counts as portrait.
        isPortrait = width > height ? false : true;

        toolbar = (Toolbar) findViewById(R.id.pdfToolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setBackgroundColor(getBaseContext().getColor(R.color.colorPrimary));
        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(pdfName);

        //colorize toolbar
        int toolbarColor = getNavigationBarBackgroundColor();
        int toolbarTextColor = getNavigationBarForegroundColor();
        rlViewer = (RelativeLayout) findViewById(R.id.rlViewer);

        if (toolbar != null) {
            toolbar.setBackgroundColor(toolbarColor);
            toolbar.setTitleTextColor(toolbarTextColor);
        }

        // Contents of the issue, keyed by publication key; they drive the contents button and gate
        // the open-PDF tracking call.
        inhoudContent = Utils.Publication.getLocalPublicationInhoud(publication.getPublicationKey());

        // Phone and tablet layouts each carry their own toolbar, so each toolbar control has a
        // phone id and a tablet id, and the one matching the device is used.
        if (Utils.isPhone(this))
            actionBookmark = (ImageView) findViewById(R.id.action_bookmark_phone);
        else
            actionBookmark = (ImageView) findViewById(R.id.action_bookmark);

        Log.d("PERF-DEBUG", "PdfActivity end onCreate at: " + System.currentTimeMillis());
    }

    /**
     * Activates the PDF library license and sets its static globals: no annotation transparency,
     * no annotation highlight, a white background and the view mode used by the layout. Because
     * these are library globals, they apply to every reader view in the process.
     */
    private void initPdfReaderSettings() {
        RadaeePDFManager license = new RadaeePDFManager();
        license.activateLicense(this, 1, "Example Publisher", "license@publisher.example", "YOUR-RADAEE-LICENSE-KEY");
        Global.setAnnotTransparency(0);
        Global.highlight_annotation = false;
        Global.readerViewBgColor = Color.WHITE;

        // view mode used by the reader
        Global.def_view = 6;
        Global.debug_mode = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d("PERF-DEBUG", "PdfActivity onPostCreate at: " + System.currentTimeMillis());
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        mReader = (CustomPDFLayoutView) findViewById(R.id.view);
        mReader.setEnabled(true);
        mReader.setClickable(true);
        Document mDoc = new Document();
        mDoc.Close();
        Log.d("PERF-DEBUG", "PdfActivity open doc at: " + System.currentTimeMillis());
        // Open returns 0 on success and a negative code for each failure listed below. Any
        // non-zero result calls finish(), but finish() does not return, so the rest of
        // onPostCreate still runs.
        int result = mDoc.Open(path, password);
        Log.d("PERF-DEBUG", "opendoc result: " + result);
        switch (result) {
            case 0:
                Utils.debugLog("PDF open = succeeded, and continue");
                // Cache file in the library temp folder; onDestroy clears that folder with
                // Global.RemoveTmp.
                mDoc.SetCache(Global.tmp_path + "/temp.dat");
                // Passing this as the listener routes page changes, taps and the other reader
                // events to the On* callbacks of this activity.
                mReader.PDFOpen(mDoc, this);
                Log.d("PERF-DEBUG", "PdfActivity postCreate reader opened doc at: " + System.currentTimeMillis());
                pdfDrawAnnotation = new PdfDrawAnnotation();

                // The open tracking and the extra content read the parsed assets, so they wait
                // for the annotations.
                pdfDrawAnnotation.drawAnnotationInPDFReader(mReader, directory, new Runnable() {
                    @Override
                    public void run() {
                        Log.d("PERF-DEBUG", "PdfActivity postCreate annotations drawn at: " + System.currentTimeMillis());

                        // trackings
                        trackOpen();
                        // The enrichment buttons depend on the parsed assets, so they are
                        // refreshed again once the annotations exist; any earlier call returns
                        // without effect while the assets list is missing.
                        showEnrichementContent();
                    }
                });

                Log.d("PERF-DEBUG", "PdfActivity postCreate reader ready at: " + System.currentTimeMillis());

                break;
            case -1:// - required password
                Utils.debugLog("PDF open = need input password");
                finish();
                break;
            case -10:// - access denied or invalid file path
                Utils.debugLog("PDF open = access denied or invalid file path");
                finish();
                break;
            case -3:// - damaged or invalid format
                Utils.debugLog("PDF open = damaged or invalid format");
                finish();
                break;
            case -2:// - unknown encryption
                Utils.debugLog("PDF open = unknown encryption");
                finish();
                break;
            default:
                finish();
                break;


        }
        Log.d("PERF-DEBUG", "PdfActivity end switch at: " + System.currentTimeMillis());
        // Colors the bookmark icon for the page known at this point.
        checkForBookmark();
        // While functionalities are locked, the icon still shows the bookmark state, but tapping
        // it does nothing.
        if (!RMGApplication.getInstance().LOCK_FUNCTIONALITIES) {
            actionBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A stored value of 0 means no bookmark. Tapping on the bookmarked page clears
                    // it, tapping on any other page moves it there, and tapping with none set
                    // creates one. For example, with a bookmark on 12, a tap on page 12 stores 0
                    // and a tap on page 5 stores 5. Page 0 can never hold a visible bookmark,
                    // because storing 0 is the same as clearing.
                    int bookmarkPage = SharedPreferencesManager.getMagazineBookmark(getApplicationContext(), publication.getPublicationKey());

                    //remove bookmark
                    if (bookmarkPage != 0) {

                        if (bookmarkPage == currentPage) {
                            SharedPreferencesManager.setMagazineBookmark(getApplicationContext(), publication.getPublicationKey(), 0);
                        } else {
                            bookmarkPage = currentPage;
                            SharedPreferencesManager.setMagazineBookmark(getApplicationContext(), publication.getPublicationKey(), bookmarkPage);
                        }
                    } else {
                        bookmarkPage = currentPage;
                        SharedPreferencesManager.setMagazineBookmark(getApplicationContext(), publication.getPublicationKey(), bookmarkPage);
                    }
                    // The icon is recolored and then the app-wide bookmark observable is flagged
                    // and notified with the publication key.
                    checkForBookmark();
                    RMGApplication.getInstance().getBookmarkObservable().setToChanged();
                    RMGApplication.getInstance().getBookmarkObservable().notifyObservers(publication.getPublicationKey());

                }
            });
        }
        actionMoreContentLeft = (TextView) findViewById(R.id.action_more_content_left);
        actionMoreContentRight = (TextView) findViewById(R.id.action_more_content_right);
        // This call needs the two enrichment TextViews, so it runs only after they have been
        // looked up.
        showEnrichementContent();
        ImageView actionText;
        if (Utils.isPhone(this)) {
            actionText = (ImageView) findViewById(R.id.action_text_phone);
        } else {
            actionText = (ImageView) findViewById(R.id.action_text);
        }
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hotspots arrive in the reversed sort order used by getHotSpotsOnCurrentPage. The
                // first open_article hotspot in that order is opened, and the loop returns so only
                // one article starts.
                ArrayList<HotSpot> hotspots = getHotSpotsOnCurrentPage();
                if (hotspots.size() > 0) {
                    for (final HotSpot hotSpot: hotspots) {
                        if (hotSpot.getActionType().equals("open_article") == true) {
                            Utils.debugLog("OK FOR LAUNCHING OPEN_ARTICLE");
                            Intent intent = new Intent(PdfActivity.this, ArticleCoverDetailActivity.class);
                            intent.putExtra("publication", publication);
                            // The article screen receives a one-based page, as on the annotation path.
                            intent.putExtra("page", currentPage + 1);
                            intent.putExtra("article", hotSpot.getTarget());
                            callTrackingRead(hotSpot, null);
                            startActivity(intent);
                            return;
                        }
                    }
                } else {
                    Utils.debugLog("nothing to show : there is no hotspot");
                }
            }
        });
        // Shows the text button only when the visible page or spread has an open_article hotspot;
        // OnPDFPageChanged repeats this on every page change.
        verifyOpenArticleHotSpot();
        ImageView actionInhoud;
        if (Utils.isPhone(this)) {
            actionInhoud = (ImageView) findViewById(R.id.action_inhoud_phone);
        } else {
            actionInhoud = (ImageView) findViewById(R.id.action_inhoud);
        }
        // With no rubrieken, the contents button is hidden and gets no listener.
        if (!inhoudContent.getRubriekArrayList().isEmpty()) {
            actionInhoud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.debugLog("onitemclicklistener : FILE");
                    View contentView = View.inflate(PdfActivity.this, R.layout.inhoud_quick_action, null);
                    ListView inhoudItems = (ListView) contentView.findViewById(R.id.inhoud_container);
                    // The popup list is rebuilt from the issue contents on each tap, and the
                    // anonymous listener below reads items by position from this same list.
                    final ArrayList<IssueContentProvider> issueContentProviderArrayList = inhoudContent.getRubriekListAsIssueContent();
                    inhoudItems.setAdapter(new InhoudAdapter(getApplicationContext(), issueContentProviderArrayList));
                    final QuickAction quickAction = new QuickAction(actionInhoud, contentView);
                    inhoudItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            quickAction.dismiss();
                            // Contents entries hold one-based article pages, while goToPage takes
                            // a zero-based index. For example, article page 7 leads to
                            // goToPage(6).
                            goToPage(issueContentProviderArrayList.get(i).getArticlePage() - 1);
                        }
                    });
                    quickAction.dismiss();
                    quickAction.show();
                }
            });
        } else {
            actionInhoud.setVisibility(View.GONE);
        }
        // The open and close buttons of the scrubber carry the same label text.
        String paginaUpButtonText = getResources().getString(R.string.page) + getResources().getString(R.string.more_than_one);

        fillerRelativeLayout = (RelativeLayout) findViewById(R.id.filler_relative_layout);

        buttonPaginaUp = (Button) findViewById(R.id.pagina_up);
        buttonPaginaUp.setText(paginaUpButtonText);
        buttonPaginaDown = (Button) findViewById(R.id.pagina_down);
        buttonPaginaDown.setText(paginaUpButtonText);

        listviewPdfIndex = (RecyclerView) findViewById(R.id.listviewPdfIndex);
        // Lays the thumbnails out in one horizontal strip.
        LinearLayoutManager c = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        listviewPdfIndex.setLayoutManager(c);

        String imagePath = directory + File.separator + "JPG";
        pdfIndexEntries = Utils.getPdfIndexEntry(imagePath);

        // Without thumbnails the activity closes, and the return also leaves the scrubber
        // listeners and the initial page jump unset.
        if (pdfIndexEntries == null || pdfIndexEntries.size() < 1) {
            //something went wrong
            finish();
            return;
        }


        // The adapter is created only once, even if this code runs again.
        if (pdfIndexAdapter == null) {
            pdfIndexAdapter = new PdfIndexAdapter(pdfIndexEntries, this);
            listviewPdfIndex.setAdapter(pdfIndexAdapter);
        }

        buttonPaginaDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showScrubber(false);
            }
        });

        buttonPaginaUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) listviewPdfIndex.getLayoutManager();
                // Scrolls the strip so the thumbnail of the current page sits at its left edge
                // before the strip is shown.
                layoutManager.scrollToPositionWithOffset(currentPage, 0);

                showScrubber(true);
            }
        });

        // The filler view covers the area around the strip, so a tap outside the thumbnails closes
        // the scrubber.
        fillerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showScrubber(false);
            }
        });

        // The scrubber starts closed, with only the open button showing.
        showScrubber(false);
        // goToPage does nothing while the reader has no layout, and the first jump is posted with
        // a 10 ms delay instead of running now. A saved page takes priority; otherwise the stored
        // bookmark is used, and 0 (no bookmark) opens the first page.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                if (savedInstanceState != null) {
                    currentPage = savedInstanceState.getInt("currentPage");
                    // The reader is told the restored page before the jump itself.
                    mReader.OnPageChanged(currentPage);
                    goToPage(currentPage);
                } else {
                    goToPage(SharedPreferencesManager.getMagazineBookmark(getApplicationContext(), publication.getPublicationKey()));
                }
            }
        }, 10);

        Log.d("PERF-DEBUG", "PdfActivity end postCreate at: " + System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the library temp folder, including the document cache set when the PDF was
        // opened.
        Global.RemoveTmp();
    }

    @Override
    public void onclickItem(int page) {
        showScrubber(false);
        goToPage(page - 1);
    }

    /**
     * Switches between two states. Open shows the close button, the strip and the filler; closed
     * shows only the open button. Exactly one of the two buttons is visible at any time.
     */
    public void showScrubber(boolean show) {
        if (show) {
            buttonPaginaDown.setVisibility(View.VISIBLE);
            listviewPdfIndex.setVisibility(View.VISIBLE);
            fillerRelativeLayout.setVisibility(View.VISIBLE);
            buttonPaginaUp.setVisibility(View.GONE);
        } else {
            buttonPaginaDown.setVisibility(View.GONE);
            listviewPdfIndex.setVisibility(View.GONE);
            fillerRelativeLayout.setVisibility(View.GONE);
            buttonPaginaUp.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // Closes any interstitial ad dialog before the activity leaves the foreground.
        WebViewDialogAdvertisement.dismiss();
        super.onPause();
    }

    @Override
    public void OnPDFPageChanged(int pageno) {
        // currentPage is stored first because every helper called below reads it instead of
        // pageno.
        currentPage = pageno;

        pdfIndexAdapter.setCurrentPage(pageno);
        pdfIndexAdapter.notifyDataSetChanged();
        checkForBookmark();
        launchAdvertisingIfNeeded();
        showEnrichementContent();
        verifyOpenArticleHotSpot();

        // track it
        // if landscape
        if (Utils.isLanscape(this)) {
            // In landscape, both pages of a spread are tracked only when no spread has been
            // recorded yet or the new page is more than one page away from the recorded left page.
            // For example, with left page 5, moving to 6 tracks nothing, while moving to 7 tracks
            // 7 and 8. Portrait tracks every page change.
            if (currentLeftLandscapePage == 0 || Math.abs((currentLeftLandscapePage - pageno)) > 1) {
                clearDelayedRead();
                trackingCalls(pageno);
                // and now the right page
                trackingCalls(pageno + 1);
            }
        } else {
            clearDelayedRead();
            // else => appel unique
            trackingCalls(pageno);
        }

        // Odd pages start a landscape spread (see goToPage), so only they update the recorded left
        // page. This update also runs in portrait.
        if (pageno % 2 == 1) {
            currentLeftLandscapePage = pageno;
        }

		/*
		* warn : quand il y a un hotspot, on le voit en affichage paysage meme sur la page
		* d'avant
		*/
        Page currPage = mReader.PDFGetDoc().GetPage(pageno);
        // GetPage can return null. Only a page with exactly one annotation starts a delayed read,
        // and only when that annotation is of type open_article.
        if (currPage != null) {
            if (currPage.GetAnnotCount() == 1 && currPage.GetAnnot(0) != null) {
                String uri = currPage.GetAnnot(0).GetURI();
                // Annotation URIs have the form "type|||target". Pattern.quote is needed because
                // "|" is a regex metacharacter. A URI without the separator gets an empty target.
                String[] parsedUri = uri.split(Pattern.quote("|||"));
                String type = parsedUri[0];
                String target = parsedUri.length > 1 ? parsedUri[1] : "";
                if (type.equals("open_article")) {
                    getHospotReadingTimeAndCallSelligentDelayedRead(target);
                }
            }
        }
    }

    /**
     * Shows the enrichment entry points for the visible page or spread. On tablets this is a
     * labeled button with a popup for each side; on phones it is one floating action menu.
     * Everything is hidden while offline. In landscape, pages after the first use entries
     * currentPage and currentPage + 1 as left and right, and page 0 uses only the left side. In
     * portrait, the single page is handled as the right side. An index outside the list is caught,
     * and that side stays null.
     */
    private void showEnrichementContent() {
        if (pdfDrawAnnotation != null && pdfDrawAnnotation.getAssetsEntries() != null) {
            if (RMGApplication.getInstance().isDeviceConnected()) {
                PdfAssetsEntry assetsLeft = null;
                PdfAssetsEntry assetsRight = null;
                if (Utils.isLanscape(this)) {
                    if (currentPage > 0) {
                        try {
                            assetsLeft = pdfDrawAnnotation.getAssetsEntries().get(currentPage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            assetsRight = pdfDrawAnnotation.getAssetsEntries().get(currentPage + 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            assetsLeft = pdfDrawAnnotation.getAssetsEntries().get(currentPage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        assetsRight = pdfDrawAnnotation.getAssetsEntries().get(currentPage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (assetsLeft != null)
                    Utils.debugLog(" LEFT = " + assetsLeft.toString());
                if (assetsRight != null)
                    Utils.debugLog("RIGHT = " + assetsRight.toString());

                // left
                String propertyLeftLabel = "";
                String propertyLeftLabelURL = "";
                String propertyRightLabel = "";
                String propertyRightLabelURL = "";

                // A summary label with a URL takes priority; otherwise the first collection's
                // type, upper-cased, and its src are used. For example, type "video" becomes the
                // label "VIDEO", which the case-insensitive checks below still match.
                if (assetsLeft != null) {
                    if (assetsLeft.getCollectionSummaryLabel() != null && assetsLeft.getCollectionSummaryUrl() != null) {
                        propertyLeftLabel = assetsLeft.getCollectionSummaryLabel();
                        propertyLeftLabelURL = assetsLeft.getCollectionSummaryUrl();
                    } else if (assetsLeft.getCollections() != null && assetsLeft.getCollections().size() > 0 && assetsLeft.getCollections().get(0).getType() != null && assetsLeft.getCollections().get(0).getSrc() != null) {
                        propertyLeftLabel = assetsLeft.getCollections().get(0).getType().toUpperCase();
                        propertyLeftLabelURL = assetsLeft.getCollections().get(0).getSrc();
                    }
                }

                if (assetsRight != null) {
                    if (assetsRight.getCollectionSummaryLabel() != null && assetsRight.getCollectionSummaryUrl() != null) {
                        propertyRightLabel = assetsRight.getCollectionSummaryLabel();
                        propertyRightLabelURL = assetsRight.getCollectionSummaryUrl();
                    } else if (assetsRight.getCollections() != null && assetsRight.getCollections().size() > 0 && assetsRight.getCollections().get(0).getType() != null && assetsRight.getCollections().get(0).getSrc() != null) {
                        propertyRightLabel = assetsRight.getCollections().get(0).getType().toUpperCase();
                        propertyRightLabelURL = assetsRight.getCollections().get(0).getSrc();
                    }
                }

                // Both the left and the right branch hide or fill the same phone menu. Because the
                // right side runs second, an empty right side hides the menu even when the left
                // side just showed it, and when both sides have content the right side's label and
                // URL end up on the shared button.
                if (propertyLeftLabel.isEmpty() && propertyLeftLabelURL.isEmpty()) {
                    actionMoreContentLeft.setVisibility(View.INVISIBLE);
                    if (extraPopupLeft != null) {
                        extraPopupLeft.dismiss();
                    }
                    findViewById(R.id.pdf_floating_action_menu).setVisibility(View.GONE);
                } else if (!Utils.isPhone(this)) {
                    actionMoreContentLeft.setVisibility(View.VISIBLE);
                    actionMoreContentLeft.setText(propertyLeftLabel);

                    if (extraPopupLeft != null) {
                        extraPopupLeft.dismiss();
                    }

                    // The previous popup was dismissed just above, so only one left popup is on
                    // screen at a time.
                    extraPopupLeft = new PopupWindow(actionMoreContentLeft, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    View pdfExtraPopupLeft = View.inflate(this, R.layout.pdf_extra_popup_left, null);
                    // The popup is measured with no size limit to get its natural width, then
                    // centered under the button. For example, a button centered at x 400 with a
                    // 120 px wide popup gives x 340, and y is the button's bottom edge.
                    pdfExtraPopupLeft.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    extraPopupLeft.setContentView(pdfExtraPopupLeft);
                    Rect location = locateView(actionMoreContentLeft);
                    extraPopupLeft.showAtLocation((View) findViewById(R.id.rlViewer), Gravity.LEFT | Gravity.TOP, location.centerX() - pdfExtraPopupLeft.getMeasuredWidth() / 2, location.bottom);

                    Utils.debugLog("ESEL EXTRA CONTENT LEFT");
                    // The tracking reference is the first collection reference, or an empty string
                    // when there is none.
                    String tmpRef = "";
                    if (assetsLeft.getCollectionsRef() != null && !assetsLeft.getCollectionsRef().isEmpty()) {
                        tmpRef = assetsLeft.getCollectionsRef().get(0);
                    }

                    final String reference = tmpRef;
                    final String finalLeftLabel = propertyLeftLabel;
                    final String finalLeftLabelURL = propertyLeftLabelURL;
                    View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tracking event is chosen by label, ignoring case: video, foto or
                            // image, audio, and anything else as verrijking. The left side reports
                            // the current page as one-based, and the URL dialog opens after
                            // tracking.
                            if (finalLeftLabel.equalsIgnoreCase("video")) {
                                GlobalTracker.getInstance().trackForVideo(
                                        getActivity(),
                                        publication.getPublicationKey(),
                                        currentPage + 1,
                                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), currentPage + 1),
                                        reference);
                            } else if (finalLeftLabel.equalsIgnoreCase("foto") || finalLeftLabel.equalsIgnoreCase("image")) {
                                GlobalTracker.getInstance().trackForPhotos(
                                        getActivity(),
                                        publication.getPublicationKey(),
                                        currentPage + 1,
                                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), currentPage + 1),
                                        reference);
                            } else if (finalLeftLabel.equalsIgnoreCase("audio")) {
                                GlobalTracker.getInstance().trackForAudio(
                                        getActivity(),
                                        publication.getPublicationKey(),
                                        currentPage + 1,
                                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), currentPage + 1),
                                        reference);
                            } else {
                                GlobalTracker.getInstance().trackForVerrijking(
                                        getActivity(),
                                        publication.getPublicationKey(),
                                        currentPage + 1,
                                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), currentPage + 1),
                                        reference);
                            }

                            openWebviewDialog(finalLeftLabelURL);
                        }
                    };

                    // The button and its popup share one listener, so tapping either one tracks
                    // and opens the same content.
                    actionMoreContentLeft.setOnClickListener(onClick);
                    pdfExtraPopupLeft.setOnClickListener(onClick);
                } else {
                    // now for phone
                    setupFloatingActionButton(propertyLeftLabel, propertyLeftLabelURL, assetsLeft);
                }
                // end of left


                if (propertyRightLabel.isEmpty() && propertyRightLabelURL.isEmpty()) {
                    actionMoreContentRight.setVisibility(View.INVISIBLE);
                    if (extraPopupRight != null) {
                        extraPopupRight.dismiss();
                    }
                    findViewById(R.id.pdf_floating_action_menu).setVisibility(View.GONE);
                } else if (!Utils.isPhone(this)) {
                    actionMoreContentRight.setVisibility(View.VISIBLE);
                    actionMoreContentRight.setText(propertyRightLabel);

                    if (extraPopupRight != null) {
                        extraPopupRight.dismiss();
                    }

                    extraPopupRight = new PopupWindow(actionMoreContentRight, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    View pdfExtraPopupRight = View.inflate(this, R.layout.pdf_extra_popup_right, null);
                    pdfExtraPopupRight.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    extraPopupRight.setContentView(pdfExtraPopupRight);
                    Rect locationRight = locateView(actionMoreContentRight);
                    extraPopupRight.showAtLocation((View) findViewById(R.id.rlViewer), Gravity.START | Gravity.TOP, locationRight.centerX() - pdfExtraPopupRight.getMeasuredWidth() / 2, locationRight.bottom);

                    String tmpRef = "";
                    if (assetsRight.getCollectionsRef() != null && !assetsRight.getCollectionsRef().isEmpty()) {
                        tmpRef = assetsRight.getCollectionsRef().get(0);
                    }

                    final String reference = tmpRef;
                    final String finalRightLabel = propertyRightLabel;
                    final String finalRightLabelURL = propertyRightLabelURL;
                    View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The right side's one-based page number is currentPage + 2 in
                            // landscape, which is the right page of the spread, and currentPage +
                            // 1 in portrait. For example, landscape page index 5 is tracked as
                            // page 7.
                            int tmpPageToRead = currentPage;

                            if (Utils.isLanscape(getActivity())) {
                                tmpPageToRead += 2;
                            } else {
                                tmpPageToRead += 1;
                            }
                            final int pageToRead = tmpPageToRead;

                            if (finalRightLabel.equalsIgnoreCase("video")) {
                                GlobalTracker.getInstance().trackForVideo(
                                        getActivity(),
                                        publication.getPublicationKey(),
                                        pageToRead,
                                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), pageToRead),
                                        reference);
                            } else if (finalRightLabel.equalsIgnoreCase("foto") || finalRightLabel.equalsIgnoreCase("image")) {
                                GlobalTracker.getInstance().trackForPhotos(
                                        getActivity(),
                                        publication.getPublicationKey(),
                                        pageToRead,
                                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), pageToRead),
                                        reference);
                            } else if (finalRightLabel.equalsIgnoreCase("audio")) {
                                GlobalTracker.getInstance().trackForAudio(
                                        getActivity(),
                                        publication.getPublicationKey(),
                                        pageToRead,
                                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), pageToRead),
                                        reference);
                            } else {
                                GlobalTracker.getInstance().trackForVerrijking(
                                        getActivity(),
                                        publication.getPublicationKey(),
                                        pageToRead,
                                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), pageToRead),
                                        reference);
                            }


                            openWebviewDialog(finalRightLabelURL);
                        }
                    };

                    actionMoreContentRight.setOnClickListener(onClick);
                    pdfExtraPopupRight.setOnClickListener(onClick);
                } else {
                    setupFloatingActionButton(propertyRightLabel, propertyRightLabelURL, assetsRight);
                }
            } else {
                // no device connection
                actionMoreContentLeft.setVisibility(View.GONE);
                actionMoreContentRight.setVisibility(View.GONE);
                if (extraPopupRight != null) {
                    extraPopupRight.dismiss();
                }
                if (extraPopupLeft != null) {
                    extraPopupLeft.dismiss();
                }
                findViewById(R.id.pdf_floating_action_menu).setVisibility(View.GONE);
            }
        }
    }

    /*
     * Shows the floating action button for the enrichment content on phones.
     */
    private void setupFloatingActionButton(final String label, final String url, final PdfAssetsEntry pdfAssetEntry) {
        findViewById(R.id.pdf_floating_action_menu).setVisibility(View.VISIBLE);
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.pdf_floating_action_button);

        floatingActionButton.setTitle(label);

        if (label.equalsIgnoreCase("video")) {
            floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.video));
        } else if (label.equalsIgnoreCase("image")) {
            floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.photo));
        } else if (label.equalsIgnoreCase("audio")) {
            floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.audio));
        } else {
            floatingActionButton.setImageDrawable(getResources().getDrawable(R.drawable.photo));
        }

        String tmpRef = "";
        if (pdfAssetEntry.getCollectionsRef() != null && !pdfAssetEntry.getCollectionsRef().isEmpty()) {
            tmpRef = pdfAssetEntry.getCollectionsRef().get(0);
        }

        // The reference is fixed when the button is set up, but the tracked page uses currentPage
        // at the moment of the click.
        final String reference = tmpRef;

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (label.equalsIgnoreCase("video")) {
                    GlobalTracker.getInstance().trackForVideo(
                            getActivity(),
                            publication.getPublicationKey(),
                            currentPage + 1,
                            FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), currentPage + 1),
                            reference);
                } else if (label.equalsIgnoreCase("foto") || label.equalsIgnoreCase("image")) {
                    GlobalTracker.getInstance().trackForPhotos(
                            getActivity(),
                            publication.getPublicationKey(),
                            currentPage + 1,
                            FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), currentPage + 1),
                            reference);
                } else if (label.equalsIgnoreCase("audio")) {
                    GlobalTracker.getInstance().trackForAudio(
                            getActivity(),
                            publication.getPublicationKey(),
                            currentPage + 1,
                            FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), currentPage + 1),
                            reference);
                } else {
                    GlobalTracker.getInstance().trackForVerrijking(
                            getActivity(),
                            publication.getPublicationKey(),
                            currentPage + 1,
                            FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), currentPage + 1),
                            reference);
                }

                openWebviewDialog(url);
            }
        });
    }

    /**
     * Shows an interstitial ad for the entries at currentPage - 1 and currentPage, which are
     * different indices from those used by showEnrichementContent. On page 0 the -1 lookup throws,
     * is caught and leaves the left entry null. The left entry wins over the right one. Each shown
     * entry has its flag cleared, so its ad appears at most once while this assets list lives.
     */
    private void launchAdvertisingIfNeeded() {
        if (pdfDrawAnnotation != null && pdfDrawAnnotation.getAssetsEntries() != null) {
            if (RMGApplication.getInstance().isDeviceConnected()) {
                PdfAssetsEntry assetsLeft = null;
                try {
                    assetsLeft = pdfDrawAnnotation.getAssetsEntries().get(currentPage - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                PdfAssetsEntry assetsRight = null;
                if (currentPage > 0) {
                    try {
                        assetsRight = pdfDrawAnnotation.getAssetsEntries().get(currentPage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (assetsLeft != null)
                    Utils.debugLog(" LEFT = " + assetsLeft.toString());
                if (assetsRight != null)
                    Utils.debugLog("RIGHT = " + assetsRight.toString());

                if (assetsLeft != null && assetsLeft.isShowInterstial() && !assetsLeft.getInterData().isEmpty()) {
                    WebViewDialogAdvertisement.show(this, Utils.removeCDATA(assetsLeft.getInterData()));
                    assetsLeft.setShowInterstial(false);
                } else if (assetsRight != null && assetsRight.isShowInterstial() && !assetsRight.getInterData().isEmpty()) {
                    WebViewDialogAdvertisement.show(this, Utils.removeCDATA(assetsRight.getInterData()));
                    assetsRight.setShowInterstial(false);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs; no page-dependent control is refreshed here.
        super.onConfigurationChanged(newConfig);

        Utils.debugLog("ESEL onConfigurationChanged");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back by the delayed page jump posted in onPostCreate.
        outState.putInt("currentPage", currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The icon is white when the current page is the bookmarked one and black otherwise. Since 0
     * means no bookmark, page 0 always shows black.
     */
    private void checkForBookmark() {
        int bookmarkPage = SharedPreferencesManager.getMagazineBookmark(getApplicationContext(), publication.getPublicationKey());
        boolean showBookmark = (bookmarkPage != 0 && bookmarkPage == currentPage);
        if (showBookmark) {
            actionBookmark.setColorFilter(Color.WHITE);
        } else {
            actionBookmark.setColorFilter(Color.BLACK);
        }
    }

    /**
     * In landscape, the target is moved to the odd page that opens its spread: page 0 stays alone,
     * and other pages map to ((page - 1) / 2) * 2 + 1. For example, 2 and 1 both give 1, while 6
     * and 5 both give 5.
     */
    private void goToPage(int page) {
        // in landscape, jump to the odd page that starts the spread
        if (Utils.isLanscape(this)) {
            if (page <= 0) {
                page = 0;
            } else {
                page--;
                int evenPage = (page / 2) * 2;
                page = evenPage + 1;
            }
        }

        // Nothing happens while the reader or its layout is missing. currentPage is not changed
        // here; it changes when the reader reports the new page through OnPDFPageChanged, so the
        // helpers below still see the previous page.
        if (mReader != null && mReader.getLayout() != null) {
            mReader.getLayout().vGotoPage(page);
            mReader.invalidate();
            pdfIndexAdapter.setCurrentPage(page);
            pdfIndexAdapter.notifyDataSetChanged();
            launchAdvertisingIfNeeded();
            checkForBookmark();
            showEnrichementContent();
        }
    }

    /**
     * Opens the URL in a dialog sized to match the parent window in both directions. The enlarged
     * attributes are copied from the dialog window and applied after show(), and then the dialog
     * is made fullscreen.
     */
    private void openWebviewDialog(String urlString) {
        final WebViewDialog webViewDialog = new WebViewDialog(this, urlString);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = webViewDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        webViewDialog.show();
        webViewDialog.getWindow().setAttributes(lp);
        webViewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void OnPDFPageModified(int pageno) {
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, ILayoutView.IVPage IVPage) {
    }

    @Override
    public void OnPDFPageRendered(ILayoutView.IVPage IVPage) {
    }

    @Override
    public void OnPDFAnnotTapped(int pageno, Page.Annotation annot) {
        if (annot != null && annot.GetURI() != null) {
            String uri = annot.GetURI();
            String[] parsedUri = uri.split(Pattern.quote("|||"));
            String type = parsedUri[0];
            String target = parsedUri.length > 1 ? parsedUri[1] : "";
            if (type.equals("email")) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{target});
                try {
                    startActivity(Intent.createChooser(i, "Choose an Email client :"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                GlobalTracker.getInstance().trackClickOnEmail(
                        this,
                        publication.getPublicationKey(),
                        String.valueOf(pageno + 1),
                        annot.GetURI(),
                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), pageno + 1));
            } else if (type.equals("url")) {
                if (!target.contains("http://") && !target.contains("https://")) {
                    target = "https://" + target;
                }
                openWebviewDialog(target);
                GlobalTracker.getInstance().trackClickOnUrl(
                        this,
                        publication.getPublicationKey(),
                        pageno + 1,
                        annot.GetURI(),
                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), pageno + 1));
            } else if (type.equals("go_to_page")) {
                int targetToPageNumber = Integer.valueOf(target);
                goToPage(targetToPageNumber - 1);
                GlobalTracker.getInstance().trackClickJumpPage(
                        this,
                        publication.getPublicationKey(),
                        pageno + 1,
                        targetToPageNumber,
                        FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), pageno + 1));
            } else if (type.equals("open_article")) {
                Intent intent = new Intent(PdfActivity.this, ArticleCoverDetailActivity.class);
                intent.putExtra("publication", publication);
                intent.putExtra("page", pageno + 1);
                intent.putExtra("article", target);
                callTrackingRead(null, target);
                startActivity(intent);
            }
        }
    }

    /**
     * Cancels the pending delayed read in both trackers, and only when one has been flagged.
     */
    private void clearDelayedRead() {
        if (delayedReadOngoing) {
            selligentTracker.cancelDelayedRead();
            FirebaseController.getInstance().cancelDelayedRead();
            delayedReadOngoing = false;
        }
    }

    /**
     * Finds the first hotspot in any assets entry whose target matches the article. If none
     * matches, a fresh HotSpot is used. A read time above zero starts a delayed read with the LP
     * and universe ids from the first assets entry. The flag is cleared after the read time, in
     * seconds, has passed; for example, 30 gives a 30000 ms timer.
     */
    private void getHospotReadingTimeAndCallSelligentDelayedRead(final String target) {
        final ArrayList<PdfAssetsEntry> assetsEntries = pdfDrawAnnotation.getAssetsEntries();
        if (assetsEntries != null) {
            HotSpot currentHotspot = new HotSpot();
            // find the first hotspot that targets this article
            outerloop: for (PdfAssetsEntry asset : assetsEntries) {
                for (HotSpot hotSpot : asset.getHotspots()) {
                    if (hotSpot.getTarget().equals(target)) {
                        currentHotspot = hotSpot;
                        break outerloop;
                    }
                }
            }
            if (currentHotspot.getReadTime() > 0) {
                // track read
                selligentTracker.trackDelayedRead(this, pdfDrawAnnotation.getAssetsEntries().get(0).getLP(), pdfDrawAnnotation.getAssetsEntries().get(0).getUniverseId(), new Publication(publication.getMagazineName(), publication.getPublicationKey(), ""), "PDF", currentHotspot);
                delayedReadOngoing = true;
            }
            final HotSpot finalHotspot = currentHotspot;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    delayedReadOngoing = false;
                }
            }, finalHotspot.getReadTime() * 1000);
        }
    }

    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        return false;
    }

    @Override
    public void OnPDFBlankTapped() {
    }

    @Override
    public void OnPDFLongPressed(float x, float y) {
    }

    @Override
    public void OnPDFZoomStart() {
    }

    @Override
    public void OnPDFZoomEnd() {
    }

    @Override
    public void OnPDFSearchFinished(boolean found) {
    }

    @Override
    public void OnPDFOpen3D(String url) {
    }

    @Override
    public void OnPDFOpenJS(String js) {
    }

    @Override
    public void OnPDFOpenAttachment(String fname) {
    }

    @Override
    public void OnPDFOpenURI(String uri) {
    }

    @Override
    public void OnPDFSelectEnd(String str) {
    }

    @Override
    public void OnPDFOpenMovie(String path) {
    }

    @Override
    public void OnPDFOpenSound(int[] rect, String path) {
    }

    /**
     * Returns the view's on-screen rectangle from its screen position and measured size, or null
     * for a null view or when the lookup throws NullPointerException. For example, a view at (100,
     * 50) measuring 80 by 40 gives left 100, top 50, right 180, bottom 90.
     */
    public static Rect locateView(View v) {
        int[] loc_int = new int[2];
        if (v == null) return null;
        try {
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        location.right = location.left + v.getMeasuredWidth();
        location.bottom = location.top + v.getMeasuredHeight();
        return location;
    }

    /**
     * Collects the hotspots of the assets entry for currentPage and, in landscape past page 0,
     * also those of currentPage + 1, which matches the spread layout. Missing entries are caught
     * and skipped. The result is sorted in the reverse of HotSpot's compareTo order and stored in
     * RMGApplication.currentPageHotspots, replacing the list left by the previous call. Without
     * assets, an empty list is returned and that static field is not touched.
     */
    private ArrayList<HotSpot> getHotSpotsOnCurrentPage() {
        if (pdfDrawAnnotation != null && pdfDrawAnnotation.getAssetsEntries() != null) {
            Utils.debugLog("onitemclicklistener : TEXT");

            final ArrayList<HotSpot> mHotSpots = new ArrayList<HotSpot>();
            try {
                mHotSpots.addAll(pdfDrawAnnotation.getAssetsEntries().get(currentPage).getHotspots());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (currentPage > 0 && Utils.isLanscape(getActivity())) {
                try {
                    mHotSpots.addAll(pdfDrawAnnotation.getAssetsEntries().get(currentPage + 1).getHotspots());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(mHotSpots, new Comparator<HotSpot>() {


                @Override
                public int compare(HotSpot o1, HotSpot second) {
                    return ((o1.compareTo(second)) * (-1));
                }

            });

            RMGApplication.currentPageHotspots = mHotSpots;
            return mHotSpots;
        }
        return new ArrayList<>();
    }

    /**
     * INVISIBLE rather than GONE keeps the toolbar layout in place while the button is hidden.
     */
    private void verifyOpenArticleHotSpot() {
        ArrayList<HotSpot> hotSpotList = getHotSpotsOnCurrentPage();
        ImageView actionText;
        if (Utils.isPhone(this)) {
            actionText = (ImageView) findViewById(R.id.action_text_phone);
        } else {
            actionText = (ImageView) findViewById(R.id.action_text);
        }
        if (!hotSpotList.isEmpty()) {
            boolean isOpenArticleType = false;
            for (HotSpot hotSpot : hotSpotList) {
                if (hotSpot.getActionType().equals("open_article")) {
                    isOpenArticleType = true;
                    break;
                }
            }
            if (isOpenArticleType) {
                actionText.setVisibility(View.VISIBLE);
            } else {
                actionText.setVisibility(View.INVISIBLE);
            }
        } else {
            actionText.setVisibility(View.INVISIBLE);
        }
    }
	
	/* Tracking */

    private void trackingCalls(int pageno) {
        // The tracked page number and the file name are both one-based.
        GlobalTracker.getInstance().trackReadPdfPage(this, publication.getPublicationKey(), pageno + 1, FileNameFactory.getFileName(publication.getPublicationKey(), publication.getNr(), pageno + 1));
        // Hotspots come from currentPage, not pageno, so the call for the right page of a spread
        // sends the hotspots of the whole current spread.
        TrackingHelper.trackRead(this, "view", "PDF", publication, pageno + 1, getHotSpotsOnCurrentPage());
        TrackingHelper.trackRead(this, "read", "PDF", publication, pageno + 1, getHotSpotsOnCurrentPage());
        // Marks a read as pending, so the next page change cancels it through clearDelayedRead.
        delayedReadOngoing = true;
    }

    /**
     * Sends the open event with the LP and universe ids from the first assets entry. Without
     * assets, it parses the issue's twixl/asset.xml instead, and a missing file is only printed.
     * The global open-PDF event is sent only when the issue contents were loaded.
     */
    private void trackOpen() {
        if (pdfDrawAnnotation != null && pdfDrawAnnotation.getAssetsEntries() != null) {
            final String lp = pdfDrawAnnotation.getAssetsEntries().get(0).getLP();
            final String universeId = pdfDrawAnnotation.getAssetsEntries().get(0).getUniverseId();
            selligentTracker.trackOpen(this, lp, universeId, publication, "PDF");
            if (inhoudContent != null) {
                GlobalTracker.getInstance().trackOpenPdf(this, publication, publication.getPublicationDate(), lp, universeId);
            }
        } else {
            try {
                final String publicationArticlePath = Utils.Publication.getPublicationTabletPathWithEndedSlash(publication.getPublicationKey()) + "twixl/asset.xml";
                final File file = new File(publicationArticlePath);
                FileInputStream fis = new FileInputStream(file);
                SelligentData selData = ParseTwixlAssetData.parseAssetsForSelligentData(fis);
                selligentTracker.trackOpen(this, selData.getLp(), selData.getUniverseId(), publication, "PDF");
                if (inhoudContent != null) {
                    GlobalTracker.getInstance().trackOpenPdf(this, publication, publication.getPublicationDate(), selData.getLp(), selData.getUniverseId());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the hotspot passed in, or, when a target is given, the last hotspot on the current page
     * with that target; with no match it stays null. The hotspot's read time is set to 0 before a
     * TXT delayed read is sent. This changes the shared object held in the assets list, so later
     * delayed reads for that hotspot see 0. A PDF read for the current one-based page is sent in
     * every case.
     */
    private void callTrackingRead(HotSpot hotSpot, String target) {
        HotSpot hotSpt = hotSpot;
        if (target != null) {
            ArrayList<HotSpot> hotSpots = getHotSpotsOnCurrentPage();
            for (HotSpot hotSpotOnPage : hotSpots) {
                if (hotSpotOnPage.getTarget().equals(target)) {
                    hotSpt = hotSpotOnPage;
                }
            }
        }
        SelligentData data = getSelligentData();
        if (data != null && hotSpt != null) {
            hotSpt.setReadTime(0);
            selligentTracker.trackDelayedRead(getActivity(), data.getLp(), data.getUniverseId(), new Publication(publication.getMagazineName(), publication.getPublicationKey(), ""), "TXT", hotSpt);
        }
        TrackingHelper.trackRead(this, "read", "PDF", publication, currentPage + 1, getHotSpotsOnCurrentPage());
    }

    /**
     * Takes the ids from the first assets entry or, without assets, parses twixl/asset.xml. It
     * returns null when that file is missing. Note that the constructor receives the universe id
     * before the LP.
     */
    private SelligentData getSelligentData() {
        if (pdfDrawAnnotation != null && pdfDrawAnnotation.getAssetsEntries() != null) {
            final String lp = pdfDrawAnnotation.getAssetsEntries().get(0).getLP();
            final String universeId = pdfDrawAnnotation.getAssetsEntries().get(0).getUniverseId();
            return new SelligentData(universeId, lp);
        } else {
            try {
                final String publicationArticlePath = Utils.Publication.getPublicationTabletPathWithEndedSlash(publication.getPublicationKey()) + "twixl/asset.xml";
                final File file = new File(publicationArticlePath);
                FileInputStream fis = new FileInputStream(file);
                return ParseTwixlAssetData.parseAssetsForSelligentData(fis);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Gives the anonymous listeners, where this refers to the listener itself, a reference to the
     * activity.
     */
    private PdfActivity getActivity() {
        return PdfActivity.this;
    }
}
