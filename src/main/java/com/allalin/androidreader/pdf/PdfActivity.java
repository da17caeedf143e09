/*
 * Shows a PDF full screen in a PlugPDF ReaderView under an overlay action bar tinted with the
 * navigation bar colors from PlistProperties. onCreate reads the path, password, name and optional
 * issue identifier from the intent. It then opens the document once to collect its top-level
 * outline and page orientations, picks a page display mode, and opens the same file in the reader
 * at the saved page. The outline fills a toggleable table-of-contents list through PdfMenuAdapter,
 * whose selections come back to menuItemSelected as outline indexes. Page changes and start/stop
 * events go to Analytics only when an issue identifier was supplied.
 */
package com.allalin.androidreader.pdf;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class PdfActivity extends AppCompatActivity implements PdfMenuAdapter.MenuItemSelectedListener, ReaderListener, AnnotEventListener {

    /**
     * Item id of the table-of-contents action; onOptionsItemSelected compares against it, so it
     * must differ from android.R.id.home.
     */
    private int kTocMenuId = 0;


    /**
     * True when the screen width does not exceed its height at creation; passed to both analytics
     * page-view calls.
     */
    private boolean isPortrait;
    /**
     * Set by onTapUp when a link annotation is tapped, so that onSingleTapUp, if called afterward,
     * skips toggling the action bar; onSingleTapUp clears it on every call.
     */
    private boolean isHandlingTouchEvent = false;

    private RecyclerView menuListview;
    private PdfMenuAdapter adapter;
    /**
     * Top-level outline entries of the document, or null when there is no outline or it could not
     * be read; contents-list positions index into it.
     */
    private List<OutlineItem> outlineList;

    /**
     * Zero-based page index, restored from saved state under "currentPage" and used for the first
     * page shown and the first analytics call.
     */
    int currentPage;
    private String path;
    private String pdfName;
    private String issueIdentifier;
    private String password;
    /**
     * Chosen in onCreate from the page count and orientations; onChangeDisplayMode reapplies it.
     */
    private BasePlugPDFDisplay.PageDisplayMode displayMode;

    private ReaderView mReader;
    private RelativeLayout mainLayout;

    int backgroundColorInt;
    int foregroundColorInt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(),"onCreate");


        // Fullscreen window with the action bar overlaying the content, so showing or hiding the
        // bar on tap does not resize the reader.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);

        setContentView(R.layout.pdf);

        Intent callIntent = getIntent();
        path = callIntent.getStringExtra("path");
        password = callIntent.getStringExtra("pdfPassword");
        pdfName = callIntent.getStringExtra("pdfName");
        // A missing identifier becomes the empty string, which turns off every analytics call in
        // this class.
        if (callIntent.hasExtra("issueIdentifier")) {
            issueIdentifier = callIntent.getStringExtra("issueIdentifier");
        } else {
            issueIdentifier = "";
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // A square screen counts as portrait; for example 1080x1920 gives true and 1920x1080 gives
        // false.
        isPortrait = width <= height;

        currentPage = 0;
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage");
        }

        if (!issueIdentifier.equals("")) {
            Analytics.initAnalytics(this);
            Analytics.trackPdfPageView(issueIdentifier, currentPage, isPortrait, pdfName);
        }

        // Both colors are read with full opacity and tint the action bar, its title, the up arrow,
        // the contents icon and the contents list.
        backgroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0);
        foregroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);


        menuListview = (RecyclerView) findViewById(R.id.pdfMenu);
        menuListview.setLayoutManager(new LinearLayoutManager(this));
        menuListview.setItemAnimator(new DefaultItemAnimator());
        menuListview.setBackgroundColor(backgroundColorInt);

        adapter = new PdfMenuAdapter(this);
        adapter.setForegroundColor(foregroundColorInt);
        menuListview.setAdapter(adapter);

        mainLayout = (RelativeLayout) findViewById(R.id.rlViewer);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColorInt));

        Spannable text = new SpannableString(pdfName);
        final ForegroundColorSpan fcs = new ForegroundColorSpan(foregroundColorInt);
        // The span covers the whole name, so the entire title is drawn in the foreground color.
        text.setSpan(fcs, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(text);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tints the up arrow with the foreground color; SRC_ATOP keeps the icon's shape and
        // replaces its colors.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_nav_up);
        drawable.setColorFilter(foregroundColorInt,  PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        // The library is initialized with the license key before any document is opened; an
        // invalid license is only logged and setup continues.
        try {
            final String PDFLibrary_UNIQUE_KEY = "YOUR_PLUGPDF_LICENSE_KEY";
            PlugPDF.init(getApplicationContext(), PDFLibrary_UNIQUE_KEY);
            PlugPDF.setUpdateCheckEnabled(false);
            // Sets the maximum zoom level to 5.0 and places pages with no gap between them.
            PropertyManager.setMaximumZoomLevel(5.0D);
            PropertyManager.setPageGap(0);
        } catch (PlugPDFException.InvalidLicense e) {
            TMLog.e(getClass(),"error ", e);
        }

        boolean bGotLandscape = false;
        boolean bGotPortrait = false;
        // falls back to a single page when the document cannot be read
        int nNumPages = 1;

        // A separate PDFDocument is opened only to inspect the outline and page sizes, and is
        // released unless already released. Any failure is logged and keeps whatever was read so
        // far, with the page count left at 1 if it was not reached.
        try {
            PDFDocument doc = new PDFDocument(path, password);
            this.outlineList = doc.getOutline();

            if (this.outlineList != null) {
                // keep only the top-level outline entries
                for (int i = this.outlineList.size() -1; i >= 0; i--) {
                    // Walking from the end keeps removals from shifting entries still to be
                    // checked; for example depths [0,1,1,0] leave the two depth-0 entries.
                    OutlineItem outlineItem = this.outlineList.get(i);

                    if (outlineItem.getDeps() > 0) {
                        this.outlineList.remove(this.outlineList.get(i));
                    }
                }

                configureMenuItems();
            }

            nNumPages = doc.getPageCount();
            // Scans pages until both orientations have been seen; a square page sets both flags at
            // once and ends the scan.
            for (int nPageIdx = 0; nPageIdx < nNumPages; nPageIdx++) {
                PointF pageSize = doc.getPageSize(nPageIdx);
                if (pageSize.y >= pageSize.x)
                    bGotPortrait = true;
                if (pageSize.x >= pageSize.y)
                    bGotLandscape = true;
                if (bGotPortrait && bGotLandscape)
                    break;
            }
            if (!doc.wasReleased())
                doc.release();
        } catch (Exception ex) {
            TMLog.e(getClass(),ex);
        }

        // Runs again after the try block so the adapter is set even when reading failed; with a
        // null outline the list is empty.
        configureMenuItems();

        // One page, or a failed read, gives horizontal mode. Several pages that are all portrait,
        // such as ten 595x842 pages, are shown two at a time with bilateral cover display on. Any
        // landscape page keeps horizontal mode.
        if (nNumPages == 1)
            displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
        else if (bGotPortrait && !bGotLandscape) {
            // Make sure the cover page is displayed
            PropertyManager.setUseBilateralCoverDisplay(true);
            displayMode = BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL;
        } else {
            displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
        }


        PropertyManager.setPreviewQualityCoef(2.0D);
        // The reader opens the file again with the same path and password, starts at the restored
        // page, and sends both its annotation and reader events to this activity.
        mReader = new ReaderView(this);
        mReader.setFitType(BasePlugPDFDisplay.FitType.MINIMUM);
        mReader.setPageDisplayMode(displayMode);
        mReader.openFile(path, password);
        mReader.goToPage(currentPage);
        mReader.setAnnotEventListener(this);
        mainLayout.addView(mReader);
        mReader.setReaderListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // move the menu below the activity titlebar.
        ViewGroup.MarginLayoutParams menuParameters = (ViewGroup.MarginLayoutParams) menuListview.getLayoutParams();
        // The top margin equals the action bar height, so the contents list, which lies under the
        // overlay bar, starts just below it.
        menuParameters.setMargins(0, ReaderApplication.getActionBarHeight(this), 0, 0);
        menuListview.setLayoutParams(menuParameters);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReader.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The contents action is added only when the filtered outline has at least two entries;
        // with one entry the list is filled but cannot be opened.
        if (this.outlineList != null &&  this.outlineList.size() > 1) {
            MenuItem item = menu.add(0, this.kTocMenuId, 2, "Table-of-Contents");
            item.setIcon(R.drawable.ic_toc);

            // MULTIPLY tints the icon with the foreground color.
            item.getIcon().setColorFilter(new PorterDuffColorFilter(foregroundColorInt,  PorterDuff.Mode.MULTIPLY));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TMLog.ed(getClass(),"onSaveInstanceState");

        super.onSaveInstanceState(outState);
        // Saves the reader's current page index so onCreate can reopen the document there after
        // recreation.
        outState.putInt("currentPage", mReader.getPageIdx());
    }

    @Override
    protected void onStop() {
        super.onStop();

        TMLog.ed(getClass(),"onStop");
        // Stop and start reports mirror each other and both depend on a non-empty issue
        // identifier.
        if (!issueIdentifier.equals("")) {
            Analytics.onPdfStop(issueIdentifier);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        TMLog.ed(getClass(),"onStart");
        if (!issueIdentifier.equals("")) {
            Analytics.onPdfStart(issueIdentifier);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The contents action toggles the list and the up button closes the activity; any other
        // item returns false.
        if (item.getItemId() == this.kTocMenuId) {
            // display the list
            if (this.menuListview.getVisibility() == View.VISIBLE) {
                this.menuListview.setVisibility(View.INVISIBLE);
            } else {
                this.menuListview.setVisibility(View.VISIBLE);
            }
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return false;
    }

    /**
     * Builds one "toc" row per outline entry in outline order, so a row position equals its
     * outline index, then one empty "spacer" row that reports no clicks; a null outline gives an
     * empty list.
     */
    private void configureMenuItems() {
        List<PdfMenuItem> menuitems = new ArrayList<PdfMenuItem>();
        if (outlineList != null) {
            if (outlineList.size() > 0) {
                for (int i = 0; i < outlineList.size(); i++) {
                    PdfMenuItem menuitem = new PdfMenuItem(outlineList.get(i).getTitle(), false, "toc");
                    menuitems.add(menuitem);
                }
            }

            menuitems.add(new PdfMenuItem("", false, "spacer"));
        }

        adapter.setMenuItem(menuitems, this);
    }

    @Override
    public void menuItemSelected(String title, int menuIdentifier) {
        // list item selected
        TMLog.i(getClass(),"Menu item selected: " + title);
        // menuIdentifier is the row position, which matches the outline index because rows are
        // added in outline order and the trailing spacer is never reported.
        OutlineItem aitem = outlineList.get(menuIdentifier);

        mReader.goToPage(aitem.getPageIdx());
        menuListview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onChangeZoom(double arg0) {

    }

    @Override
    public void onDoubleTapUp(MotionEvent arg0) {

    }

    @Override
    public void onLoadFinish(DocumentState.OPEN openstat) {

    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public void onScroll(int arg0, int arg1) {

    }

    @Override
    public void onSearchFinish(boolean arg0) {


    }

    @Override
    public void onSingleTapUp(MotionEvent arg0) {

        // A tap that hit a link skips the toggle; otherwise it hides both the action bar and the
        // contents list, or shows the bar alone.
        if (isHandlingTouchEvent == false) {
            if (getSupportActionBar() != null) {

                if (getSupportActionBar().isShowing() == true) {
                    // Hide
                    getSupportActionBar().hide();
                    menuListview.setVisibility(View.INVISIBLE);
                } else {
                    // Show
                    getSupportActionBar().show();
                }
            }
        }
        // global tap
        isHandlingTouchEvent = false;
    }

    @Override
    public boolean onTapUp(BaseAnnot baseAnnot) {
        // Only link destinations starting with "URI:" are opened: the four-character prefix is
        // removed and the rest goes to the in-app browser, returning true. Other links still set
        // the flag but return false.
        if (baseAnnot instanceof AnnotLink) {
            AnnotLink linkAnnot = (AnnotLink) baseAnnot;
            isHandlingTouchEvent = true;

            String dest = linkAnnot.getDestination();
            if (dest.startsWith("URI:")) {
                String urlString = dest.substring(4);

                Intent webIntent = new Intent(this, TMWebBrowserActivity.class);
                webIntent.putExtra("url", urlString);
                webIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
                return true;
            }
        }
        return false;

    }

    @Override
    public boolean onDoEditMenu(BaseAnnot arg0, int arg1, int arg2) {
        return false;
    }

    @Override
    public boolean onLongPressDown(BaseAnnot arg0) {
        return false;
    }

    @Override
    public void onGoToPage(int pageIdx, int lastPageIdx) {
        if (!issueIdentifier.equals("")) {
            // Page views are sent one-based here, so index 0 is reported as page 1.
            Analytics.trackPdfPageView(issueIdentifier, (pageIdx + 1), isPortrait, pdfName);
        }
    }

    @Override
    public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode arg0, int pageOffset) {
        // Ignores the mode the reader reports, reapplies the one chosen in onCreate, then goes to
        // the given page offset.
        mReader.setPageDisplayMode(displayMode);
        mReader.goToPage(pageOffset);
    }



}
