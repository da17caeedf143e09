/*
 * Displays one article of a locally cached publication, read from XML files in that publication's
 * cover cache. From that article the reader can swipe to neighbouring articles, change text size
 * and background, open the picture gallery, or share. onCreate parses the table of contents with
 * parseSummaryData, flattens it through ArticleDetailAdapter into allEntry, maps the requested
 * page to an index with getPosItem, and loads that article with setDataDetail. setDataDetail
 * parses the article file with parseArticleDetail and passes the result to initControl, which
 * fills the views and calls refresh to render the body HTML into a TextView that is created once.
 * posItem is the shared cursor into allEntry, used by swipes, saved state and the back result.
 * isMoving throttles swipes until a delayed Handler message clears it.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.ArticleDetailEntry;
import net.ralleria.roularta.rmgmagazine.models.ArticleMoreDetailEntry;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.PictureEntry;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.SummaryAllEntry;
import net.ralleria.roularta.rmgmagazine.models.SummaryEntryGroup1;
import net.ralleria.roularta.rmgmagazine.models.SummaryEntryGroup2;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.tracking.TrackingHelper;
import net.ralleria.roularta.rmgmagazine.ui.adapters.ArticleDetailAdapter;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Registered as the click listener for the share, text-size, background and picture views; the
 * scroll callbacks are empty and item clicks load the article at that position.
 */
public class ArticleCoverDetailActivity extends AppCompatActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ArticleCoverDetailActivity";
    /**
     * Passed to every read-tracking call; no shown code changes it from 0.
     */
    int pagenumber = 0;
    /**
     * Index into allEntry of the article on screen; it is saved in onSaveInstanceState and read by
     * the swipe, scroll and back handlers.
     */
    int posItem;
    private TextView txtAuthor;
    private TextView txtSuperTitle;
    private TextView txtTitle;
    private TextView txtNumber;
    private TextView txtCredit;
    private TextView txtCategory;
    private TextView txtTitleUnderImage;
    private TextView txtDate;
    private WebView webContent;
    private ImageView imgDetail;
    private ImageView imgMagnifyingGlass;
    private String title;
    private FrameLayout frameWebview;
    ImageView btn_bg;
    ImageView btnDec;
    ImageView btnInc;
    /**
     * True means the black-background mode, stored in preferences as text mode 2; false is the
     * white mode, stored as 1.
     */
    boolean boolIsBlack = false;
    StickyListHeadersListView stickyList;
    View frmDetail;
    View frmContent;
    private FrameLayout frameSticky;
    private LinearLayout btnIncloud;
    ProgressBar progress;
    ProgressBar progressSmall;
    /**
     * Built from the parsed table of contents in setDataPopup; setDataDetail notifies it after
     * each article load.
     */
    ArticleDetailAdapter detailAdapter;
    ArticleMoreDetailEntry articleMoreDetail;
    private Button btnNextArc;
    private Button btnPrevArc;
    private Publication mPublication;
    /**
     * Set by startMovingThread and cleared by the handler message, so a second fling during the
     * delay is ignored by moveNext and moveBack.
     */
    boolean isMoving = false;

    /**
     * Created while the activity is constructed on the main thread, so its messages run on the UI
     * thread even when sent from the sleeper thread in refreshInhood.
     */
    Handler handlerScroll = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
                // Scrolls only when a list has been assigned; the message still logs the position
                // either way.
                if (stickyList != null) {
                    stickyList.smoothScrollToPosition(posItem);
                }
                Utils.debugLog("handlerScroll posItem = "+posItem);
            return false;
        }
    });

    /**
     * Clears the moving flag once the delay has passed
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Runs on the UI thread 200 or 700 ms after startMovingThread, which re-enables swipe
            // navigation.
            isMoving = false;
            return false;
        }
    });
    private Context mContext;

    /**
     * Created lazily by refresh the first time an article has body text, and then reused for every
     * later article; the size buttons act on it and do nothing while it is null.
     */
    private TextView webText = null;
    /**
     * Fling limits in pixels: more than 250 of vertical drift cancels a swipe, and a swipe needs
     * more than 120 horizontal and a horizontal speed above 200 per second.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;
    /**
     * Flat list of every article in table-of-contents order, taken from the adapter; getPosItem
     * may replace a null list with an empty one.
     */
    private ArrayList<SummaryAllEntry> allEntry;
    /**
     * HTML body of the article on screen; refresh renders nothing while it is empty.
     */
    private String detail = "";
    /**
     * Only set when the article came from the intent's article id; the share handlers pass it to
     * tracking.
     */
    private String articleId = "";
    /**
     * Pictures of the article on screen; the gallery click shows an error dialog instead of
     * opening the gallery while this is null.
     */
    private ArrayList<PictureEntry> linkImage;
    /**
     * Stays null when content.xml is missing, and then no adapter or allEntry is built.
     */
    private ArrayList<SummaryEntryGroup1> sumaryEntry;

    /**
     * Parse the summary data
     * @param obj a String or an InputStream with the XML
     * @return
     */
    public static ArrayList<SummaryEntryGroup1> parseSummaryData(Object obj) {


        // Groups are added only when a level-1 section fully closes, so a parse failure returns
        // just the groups completed before it.
        ArrayList<SummaryEntryGroup1> listSumary = new ArrayList<SummaryEntryGroup1>();
        try {
            ArticleDetailEntry entry1 = null;
            SummaryEntryGroup1 entry = null;
            ArrayList<ArticleDetailEntry> arrArticle = null;
            ArrayList<SummaryEntryGroup2> arrLevel2 = null;
            SummaryEntryGroup2 entryLevel2 = null;
            ArrayList<ArticleDetailEntry> arrEntryLevel1 = null;


            // A String is encoded to UTF-8 bytes first, so both kinds of input reach the parser as
            // a UTF-8 stream.
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

            if(obj instanceof String){
                String inputString = (String)obj;
                InputStream in = new ByteArrayInputStream( inputString.getBytes( "UTF-8" ) );
                parser.setInput(in, "UTF-8");
            } else if (obj instanceof InputStream){
                parser.setInput((InputStream)obj, "UTF-8");
            }
            int eventType = parser.getEventType();
            boolean hasLevel1 = false;
            boolean hasLevel2 = false;
            // number of level 2 sections opened and number of sections closed
            int size = 0;
            // Each level-2 open raises size and every rubriek close raises closed. Closing one
            // level 1 holding two level 2 sections gives closed 3 against size 2, and only then
            // does 3 > 2 finish the group. A level 1 without subsections finishes at 1 > 0.
            int closed = 0;
            // Any exception, such as a rubriek without a niveau attribute, jumps to the catch and
            // ends the loop.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        // A rubriek with any niveau other than 1 or 2 changes nothing.
                        if (name.equalsIgnoreCase("rubriek")) {

                            // Get the AttributeValue
                            String itemLevel = parser.getAttributeValue(null, "naam");
                            String niveau = parser.getAttributeValue(null, "niveau");

                            // Opening a level-1 section starts fresh article and subsection lists,
                            // so articles seen after it go to the group's own list until a level 2
                            // opens.
                            if (niveau.equals("1")) {
                                entry = new SummaryEntryGroup1();
                                entry.setNameLevel1(itemLevel);
                                arrEntryLevel1 = new ArrayList<ArticleDetailEntry>();

                                arrLevel2 = new ArrayList<SummaryEntryGroup2>();
                                hasLevel1 = true;
                                hasLevel2 = false;
                            } else if (niveau.equals("2")) {
                                size++;
                                entryLevel2 = new SummaryEntryGroup2();
                                entryLevel2.setNameLevlel2(itemLevel);
                                arrArticle = new ArrayList<ArticleDetailEntry>();

                                hasLevel2 = true;
                                hasLevel1 = false;
                            }

                        } else if (name.equalsIgnoreCase("artikel")) {
                            // Attributes are copied as raw strings, possibly null; the page value
                            // is parsed to a number later in getPosItem and onBackPressed.
                            String id = parser.getAttributeValue(null, "id");
                            String inleiding = parser.getAttributeValue(null, "inleiding");
                            String kader_parent_id = parser.getAttributeValue(null, "kader_parent_id");
                            String pagina = parser.getAttributeValue(null, "pagina");
                            String status = parser.getAttributeValue(null, "status");
                            String titel = parser.getAttributeValue(null, "titel");

                            // With neither flag set, as before any rubriek or after a group has
                            // closed, the article is built but added nowhere.
                            entry1 = new ArticleDetailEntry();
                            entry1.setId(id);
                            entry1.setInleiding(inleiding);
                            entry1.setKaderParentId(kader_parent_id);
                            entry1.setPagina(pagina);
                            entry1.setStatus(status);
                            entry1.setTitel(titel);

                            // Auto insert into Level 1
                            if (hasLevel1)
                                arrEntryLevel1.add(entry1);
                            // Auto insert into Level 2
                            if (hasLevel2)
                                arrArticle.add(entry1);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        String name1 = parser.getName();
                        // Closing tags of other elements are ignored; only rubriek closes finish a
                        // subsection or group.
                        if (name1.equalsIgnoreCase("rubriek")) {
                            closed++;
                            // A level-2 close stores the subsection in its parent and switches
                            // back to level 1, so later articles before the parent closes join the
                            // group's own list.
                            if (hasLevel2) {
                                entryLevel2.setArticleDetail(arrArticle);
                                arrLevel2.add(entryLevel2);
                                hasLevel2 = false;
                                hasLevel1 = true;

                            }
                            // Counters reset after each group, so the size and closed arithmetic
                            // restarts for the next level-1 section.
                            if (hasLevel1 && closed > size) {
                                entry.setArticleDetailLevel1(arrEntryLevel1);
                                entry.setSummaryEntryGroup2(arrLevel2);
                                listSumary.add(entry);

                                hasLevel1 = false;
                                hasLevel2 = false;
                                size = 0;
                                closed = 0;
                            }
                        }
                        break;
                }
                // nextToken also reports comments and whitespace tokens, which fall through the
                // switch without effect.
                eventType = parser.nextToken();
            }

        } catch (Exception e) {
            // Failures are only logged, and the partly built list is still returned.
            Log.d("xxx",e.toString());
        }

        // Empty when the XML has no completed level-1 section or the parse failed before one.
        return listSumary;
    }

    /**
     * Parse inputsteam
     *
     * @param is
     * @return
     */
    public static ArticleMoreDetailEntry parseArticleDetail(InputStream is) {
        // Never returns null: on any failure the fields read so far are kept and the rest stay
        // unset.
        ArticleMoreDetailEntry articleMoreDetailEntry = new ArticleMoreDetailEntry();
        // Replaced by a fresh list when a pictures element opens, so pictures listed before it are
        // dropped.
        ArrayList<PictureEntry> linkImage = new ArrayList<PictureEntry>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            // Holds the last recognised field tag; it is not cleared on end tags, so a later CDATA
            // section outside these tags is written to that same field.
            String name = "";
            // nextToken is used instead of next because only nextToken reports CDATA sections as
            // CDSECT events; next would merge them into TEXT and the switch below would skip them.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // <supertitle>, <title>, <category>, <date>,
                        // <bodyhtml>
                        if (tagName.equalsIgnoreCase("supertitle") || tagName.equalsIgnoreCase("title") || tagName.equalsIgnoreCase("category") || tagName.equalsIgnoreCase("date") || tagName.equalsIgnoreCase("bodyhtml")) {
                            // Tag names are matched without regard to case here, but stored as the
                            // parser returned them. The CDSECT branch below compares them exactly
                            // in lower case, so a tag such as Title is remembered but its text is
                            // dropped.
                            name = tagName;
                        } else if (tagName.equalsIgnoreCase("pictures")) {
                            // Any picture element seen before this starts appends to the list
                            // created at the top.
                            linkImage = new ArrayList<PictureEntry>();
                        } else if (tagName.equalsIgnoreCase("picture")) {
                            PictureEntry entryPic = new PictureEntry();
                            // Get the AttributeValue
                            String url = parser.getAttributeValue(null, "url");
                            String credits = parser.getAttributeValue(null, "credits");
                            String legend = parser.getAttributeValue(null, "legend");

                            entryPic.setUrl(url);
                            entryPic.setCredits(credits);
                            entryPic.setLegend(legend);

                            // Picture URLs are relative names; initControl and the gallery resolve
                            // them under the publication's PIMG cache folder.
                            linkImage.add(entryPic);
                        }

                        break;

                    // The values are read from CDATA sections
                    case XmlPullParser.CDSECT:
                        // Only CDATA text is read, so a field written as plain character data
                        // stays unset.
                        String text = parser.getText();
                        if (name.equals("supertitle")) {
                            articleMoreDetailEntry.setSuperTitle(text);
                        } else if (name.equals("title")) {
                            articleMoreDetailEntry.setTitle(text);
                        } else if (name.equals("category")) {
                            articleMoreDetailEntry.setCategory(text);
                        } else if (name.equals("date")) {
                            articleMoreDetailEntry.setDate(text);
                        } else if (name.equals("bodyhtml")) {
                            articleMoreDetailEntry.setBodyhtml(text);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // if </article> End the item
                        if (parser.getName().equalsIgnoreCase("article")) {
                            // The picture list is attached only when the closing article tag is
                            // reached, so a document that fails earlier yields an entry without
                            // pictures.
                            articleMoreDetailEntry.setPictures(linkImage);
                        }

                        break;
                }
                eventType = parser.nextToken();
            }
        } catch (Exception e) {
            // Any parse or read exception still returns whatever was filled before it.
            return articleMoreDetailEntry;
        }
        return articleMoreDetailEntry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are locked to portrait; other devices keep free rotation. Done before
        // super.onCreate so the request applies from the first layout.
        if (Utils.isPhone(ArticleCoverDetailActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Registers this activity with the application object before any view work.
        RMGApplication.getInstance().setBaseActivityContext(this);

        // set text mode
        int tMode = SharedPreferencesManager.getTextMode(this);
        // Text mode 2 means black background; 1 and any other stored value mean white. refresh
        // writes the mode back on every call.
        switch (tMode) {
            case 1:
                boolIsBlack = false;
                break;
            case 2:
                boolIsBlack = true;
                break;
            default:
                boolIsBlack = false;
                break;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_article);

        mContext = this;
        frmDetail = findViewById(R.id.frmDetail);


        // Initialize the controls
        frameWebview = (FrameLayout) findViewById(R.id.frame_webview);

        txtDate = (TextView) findViewById(R.id.txtDate);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitleUnderImage =(TextView) findViewById(R.id.txtTitleUnderImage);
        txtSuperTitle = (TextView) findViewById(R.id.txtSuperTitle);
        txtAuthor = (TextView) findViewById(R.id.txtAuthor);
        txtCategory = (TextView) findViewById(R.id.txtCategory);
        txtNumber = (TextView) findViewById(R.id.txtNumberImage);
        txtCredit = (TextView) findViewById(R.id.txtCredit);

        imgDetail = (ImageView) findViewById(R.id.imgDetail);
        imgMagnifyingGlass = (ImageView) findViewById(R.id.img_magnifying_glass);
        imgDetail.setOnClickListener(this);
        imgMagnifyingGlass.setOnClickListener(this);


        btn_bg = (ImageView) findViewById(R.id.btn_bg);
        btnDec = (ImageView) findViewById(R.id.btn_dec);
        btnInc = (ImageView) findViewById(R.id.btn_inc);
        // Set event on buttons
        btn_bg.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        btnInc.setOnClickListener(this);

        // The publication extra is required: its key locates every cached file below, and a
        // missing extra fails on the next cache lookup.
        mPublication = getIntent().getParcelableExtra("publication");

        ImageView fbShareButton = (ImageView) findViewById(R.id.fb_share_button);

        // The Facebook button is hidden when the API key resource is the placeholder "NONE".
        if(!getResources().getString(R.string.FacebookApiKey).equals("NONE")) {
            fbShareButton.setOnClickListener(this);
        } else {
            fbShareButton.setVisibility(View.GONE);
        }

        ImageView twitterShareButton = (ImageView) findViewById(R.id.twitter_share_button);
        twitterShareButton.setOnClickListener(this);

        ImageView mailShareButton = (ImageView) findViewById(R.id.mail_share_button);
        mailShareButton.setOnClickListener(this);

        // Reads content.xml from this publication's cover cache; a missing file leaves sumaryEntry
        // null and the table of contents empty.
        File file = Utils.getCacheDirPublicationCover(mPublication.getPublicationKey(), "content.xml");
        if (file != null) {
            FileInputStream is = null;
            try {
                if (file.exists()) {
                    is = new FileInputStream(file);
                    sumaryEntry = parseSummaryData(is);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // allEntry is built only from a non-empty summary; otherwise it stays null until
        // getPosItem replaces it with an empty list.
        if (sumaryEntry != null && sumaryEntry.size() > 0) {
            setDataPopup(sumaryEntry);
        }

        // A restored instance keeps its last article index instead of mapping the intent's page
        // again.
        if (savedInstanceState != null) {
            posItem = savedInstanceState.getInt("POS");
        } else {
            // The page extra defaults to 0; for a negative page posItem keeps its default of 0.
            Intent i = getIntent();
            int page = i.getIntExtra("page", 0);
            if (page >= 0) {
                posItem = getPosItem(page);
            }
        }

        // Must run after allEntry exists (possibly empty through getPosItem), because
        // setDataDetail does nothing while allEntry is null.
        setDataDetail(posItem);

        Utils.debugLog("POS = " + posItem);


        findViewById(R.id.scrollDetail);

        frmContent = findViewById(R.id.frmContent);

        // Fed from dispatchTouchEvent, so flings are seen even over child views that consume
        // touches.
        gestureDetector = new GestureDetector(new MyGestureDetector());

    }


    /**
     * Refresh Inhood control 500 milliseconds
     */
    private void refreshInhood() {
        // Sleeps off the UI thread, then posts to handlerScroll so the list scroll runs on the UI
        // thread half a second after a swipe.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An interrupted sleep is ignored, and the scroll message is still sent.
                    Thread.sleep(500);
                } catch (Exception e) {

                }
                // handlerScroll reads posItem when the message runs, so it scrolls to the article
                // shown by then.
                handlerScroll.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Get the position of the article for the given page
     *
     * @param page page number
     * @return
     */
    private int getPosItem(int page) {
        // Returns the last article starting on or before the requested page, else the first
        // starting after it, else 0.
        int pos = -1;
        // Without a summary an empty list is created and 0 returned; the non-null empty list still
        // lets setDataDetail open the article named in the intent.
        if (allEntry == null) {
            allEntry = new ArrayList<SummaryAllEntry>();
            return 0;
        }

        // Searching backwards finds the last article whose page is at or before the requested one.
        // With pages 2, 5, 9 and page 7, index 2 is skipped and index 1 (page 5) is chosen.
        for (int i = allEntry.size() - 1; i >= 0; i--) {
            int pagina = -1;
            try {
                // Missing or non-numeric page values leave pagina at -1, and that entry is
                // skipped.
                pagina = Integer.parseInt(allEntry.get(i).getArticleDetail().getPagina().trim());
            } catch (Exception e) {

            }

            if (pagina != -1 && pagina <= page) {
                pos = i;
                break;
            }
        }

        // Reached only when every article starts after the requested page; with pages 2, 5, 9 and
        // page 1 the forward scan picks index 0.
        if (pos < 0) {
            for (int i = 0; i < allEntry.size(); i++) {
                int pagina = -1;
                try {
                    pagina = Integer.parseInt(allEntry.get(i).getArticleDetail().getPagina().trim());
                } catch (Exception e) {

                }

                if (pagina != -1 && pagina >= page) {
                    pos = i;
                    break;
                }
            }
        }
        // Also 0 for an empty list or when no page parses.
        return pos >= 0 ? pos : 0;
    }

    /**
     * Initialize controls
     *
     * @param entry
     */
    private void initControl(ArticleMoreDetailEntry entry) {
        // A null entry only calls showErrorDialog, and every view keeps the previous article's
        // content.
        if (entry != null) {
            title = entry.getTitle();
            detail = entry.getBodyhtml();

            // Stored for the gallery click and the picture count below, and replaced on each
            // article load.
            linkImage = entry.getPictures();

            txtTitle.setText(title);
            txtTitleUnderImage.setText(title);
            txtDate.setText("");
            txtAuthor.setText("");
            txtSuperTitle.setText("");

            txtSuperTitle.setText(entry.getSuperTitle());
            // The super title is hidden when the entry has none, so it takes no space in the
            // layout.
            if(txtSuperTitle.getText().equals("")){
                txtSuperTitle.setVisibility(View.GONE);
            }else{
                txtSuperTitle.setVisibility(View.VISIBLE);
            }
            txtCategory.setText(entry.getCategory());

            // The date is shown as the raw CDATA string from the article file.
            txtDate.setText(entry.getDate().toString());
            // Credits come from the first picture only, and are left unchanged when the article
            // has no pictures.
            if (entry.getPictures() != null && !entry.getPictures().isEmpty()) {
                if (entry.getPictures().get(0) != null) {
                    txtCredit.setText(entry.getPictures().get(0).getCredits());
                }
            }

            // Renders the new body and reapplies the colours before the image section updates.
            refresh();
            /**
             * Set Image in imageview
             */
            imgDetail.setVisibility(View.GONE);
            // Both image views start hidden and are shown only once the first picture is decoded
            // from the cache.
            imgMagnifyingGlass.setVisibility(View.GONE);
            if (linkImage != null) {
                if (linkImage.size() > 0) {
                    // Count, a space, the picture label, plus the plural suffix when more than
                    // one: 3 pictures give "3 " + picture_text + more_than_one.
                    txtNumber.setText(String.valueOf(linkImage.size()).toString() + " " + getResources().getString(R.string.picture_text) + (linkImage.size() > 1 ? getResources().getString(R.string.more_than_one) : ""));
                    txtNumber.setVisibility(View.VISIBLE);
                    // Only the first picture is previewed, read from the PIMG folder of this
                    // publication's cover cache.
                    File file = Utils.getCacheDirPublicationCover(mPublication.getPublicationKey(), "PIMG/" + linkImage.get(0).getUrl());
                    if (file != null) {
                        try {
                            if (file.exists()) {
                                // A missing file or a failed decode leaves the image hidden,
                                // though the picture count stays visible.
                                Bitmap bitmap = Utils.decodeFile(file, 250);
                                if (bitmap != null) {
                                    imgDetail.setVisibility(View.VISIBLE);
                                    imgMagnifyingGlass.setVisibility(View.VISIBLE);
                                    imgDetail.setImageBitmap(bitmap);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    // With a null picture list the count view keeps whatever visibility the
                    // previous article left.
                    txtNumber.setVisibility(View.GONE);
                }
            }
        } else {
            showErrorDialog();
        }

    }

    /**
     * Build text detail
     *
     * @param data
     * @return
     */
    private String buildNewHtml(String data) {
        // Wraps the body in a body element with an inline colour: black text for the black mode
        // and white otherwise. refresh then sets the TextView colour separately.
        String textColor;
        if (boolIsBlack) {
            textColor = "#000000";
            data = "<body style=\"color:" + textColor + "\">" + data + "</body>";
        } else {
            textColor = "#ffffff";
            data = "<body style=\"color:" + textColor + "\">" + data + "</body>";
        }
        return data;
    }

    /**
     * Set data from popup
     * @param data
     */
    private void setDataPopup(ArrayList<SummaryEntryGroup1> data) {
        // The adapter flattens the grouped summary; allEntry is that flat list, and its indexes
        // are the positions used everywhere else.
        detailAdapter = new ArticleDetailAdapter(this, data);
        allEntry = detailAdapter.getAllDataSumary();
    }

    @Override
    public void onClick(View v) {
        // Each share branch builds its text with the publication date, title and sharing target,
        // and tracks the share with the article id and title.
        switch (v.getId()) {
            case R.id.fb_share_button:
                // Nothing is shared or tracked when the share dialog cannot show link content.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent content = null;
                    try {
                        // The issue date comes from the last eight characters of the publication
                        // key, read as yyyyMMdd and printed day-month-year, with %te giving the
                        // day without a leading zero.
                        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                                .setContentTitle(String.format("Lu dans Le Vif du %1$te-%1$tm-%1$tY", new SimpleDateFormat("yyyyMMdd").parse(mPublication.getPublicationKey().substring(mPublication.getPublicationKey().length() - 8))))
                                .setContentDescription(String.format("J'ai lu un article int\u00e9ressant \u00ab\u00A0%1s\u00A0\u00bb dans Le Vif du %2$te-%2$tm-%2$tY via l'application Le Vif Android", title, new SimpleDateFormat("yyyyMMdd").parse(mPublication.getPublicationKey().substring(mPublication.getPublicationKey().length() - 8))))
                                .setContentUrl(Uri.parse("http://www.knack.be/digitaal"));

                        // The cover image is attached only when getCoverUrl finds this publication
                        // among the cached covers.
                        if (!getCoverUrl().equals(""))
                            builder.setImageUrl(Uri.parse(getCoverUrl()));
                        content = builder.build();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Tracking runs even when the date parse failed and content is still null.
                    GlobalTracker.getInstance().trackShareArticle("Facebook", articleId, title);
                    new ShareDialog(this).show(content);
                }
                break;
            case R.id.twitter_share_button:
                // The tweet image is the cached cover JPEG of this publication, exposed through a
                // FileProvider under a fixed authority string.
                Uri twitterShareUri = FileProvider.getUriForFile(this, "be.appsolution.levif.tablet.provider", new File(Constants.CACHE_FOLDER_NAME + "/covers/" + mPublication.getPublicationKey() + ".jpg"));

                try {
                    TweetComposer.Builder builder = new TweetComposer.Builder(this)
                            .text(String.format("Lu dans Le Vif du %1$te-%1$tm-%1$tY\u00A0: \u00ab\u00A0%2$s\u00A0\u00bb ", new SimpleDateFormat("yyyyMMdd").parse(mPublication.getPublicationKey().substring(mPublication.getPublicationKey().length() - 8)), title))
                            .image(twitterShareUri);

                    builder.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                GlobalTracker.getInstance().trackShareArticle("Twitter", articleId, title);
                break;
            case R.id.mail_share_button:
                // The mail attachment uses the same cover file, under the authority built from the
                // package name plus ".provider".
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(Constants.CACHE_FOLDER_NAME + "/covers/" + mPublication.getPublicationKey() + ".jpg"));

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // set the type to 'email'
                emailIntent.setType("message/rfc822");
                // A single empty recipient leaves the To field blank for the user to fill in.
                String to[] = {""};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                // the attachment
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // the mail subject

                try {
                    // Here the date is the publication key with the application group code
                    // removed, parsed as yyyyMMdd; a parse failure leaves subject, body and
                    // attachment unset.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Lu dans Le Vif du %1$te-%1$tm-%1$tY", new SimpleDateFormat("yyyyMMdd").parse(mPublication.getPublicationKey().replace(RMGApplication.getInstance().getGroupCode(), ""))));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("J'ai lu un article int\u00e9ressant \u00ab\u00A0%1s\u00A0\u00bb dans Le Vif du %2$te-%2$tm-%2$tY via l'application Le Vif Android", title, new SimpleDateFormat("yyyyMMdd").parse(mPublication.getPublicationKey().replace(RMGApplication.getInstance().getGroupCode(), ""))));
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Tracking happens only after the chooser starts; with no activity to handle it, a
                // short toast is shown instead.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    GlobalTracker.getInstance().trackShareArticle("Mail", articleId, title);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, getResources().getString(R.string.no_mail_client), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_inc:
                increaseSize();
                break;
            case R.id.btn_dec:
                decreaseSize();
                break;
            case R.id.btn_bg:
                changeBackground();
                break;
            case R.id.imgDetail:
            case R.id.img_magnifying_glass:
                // Opens the gallery with the full picture list, the title and the publication key
                // under the LINK_IMAGE, TITLE and PUBLIC_KEY extras.
                if (linkImage != null) {
                    Intent intent = new Intent(this, ArticleDetailGalleryActivity.class);
                    // ArrayList<PictureEntry>
                    intent.putParcelableArrayListExtra("LINK_IMAGE", linkImage);
                    intent.putExtra("TITLE", title);
                    intent.putExtra("PUBLIC_KEY", mPublication.getPublicationKey());
                    startActivity(intent);
                } else {
                    showErrorDialog();
                }
                break;
        }

    }

    /**
     * Go to the previous article
     */
    private synchronized void moveBack() {
        // Ignored while the previous swipe's delay is running. At the first article nothing loads,
        // but the delay and scroll still run.
        if (isMoving) return;
        // setDataDetail updates posItem only when the neighbouring article file exists, so a
        // missing file leaves the index where it was.
        if (allEntry != null && posItem > 0) {
            setDataDetail(posItem - 1);
        }
        // Starts the swipe lock before posting the delayed list scroll.
        startMovingThread();
        refreshInhood();
    }

    /**
     * Go to the next article
     */
    private synchronized void moveNext() {
        // Same guard as moveBack; at the last index the swipe only restarts the lock and scroll.
        if (isMoving) return;
        if (allEntry != null && posItem < allEntry.size() - 1) {
            setDataDetail(posItem + 1);
        }
        startMovingThread();
        refreshInhood();
    }

    /**
     * Locks swipes and clears the lock from a background thread through the main-thread handler.
     */
    private void startMovingThread() {
        Utils.debugLog("startMovingThread");
        // Set on the calling UI thread before the thread starts, so a fling arriving right after
        // sees the lock.
        isMoving = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The lock lasts 700 ms while posItem is below 3 and 200 ms otherwise, using the
                // value read on the background thread.
                long time = 200;
                if (posItem < 3) {
                    time = 700;
                }
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Handled on the main thread by handler, which resets isMoving.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Toggling and refreshing also persists the new mode, because refresh stores it.
     */
    private void changeBackground() {
        boolIsBlack = !boolIsBlack;
        refresh();
    }

    // Refresh controls
    private void refresh() {
        // The body view is created only once an article has body text; until then only the
        // background colour changes.
        if (!detail.equals("")) {
            // Created once, so a text size the user changed with the buttons is kept across
            // articles instead of being reset from preferences.
            if (webText == null) {
                webText = new TextView(this);
                // A stored size of 0 means none saved, and 16 sp is used.
                if (SharedPreferencesManager.getTextSize(this) == 0) {
                    webText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    webText.setTextSize(TypedValue.COMPLEX_UNIT_SP, SharedPreferencesManager.getTextSize(this));
                }
                // Replaces whatever the layout placed in the frame with this single TextView.
                frameWebview.removeAllViews();
                frameWebview.addView(webText);
            }
            // Re-rendered on every refresh, so a background toggle also redraws the body.
            webText.setText(Html.fromHtml(this.buildNewHtml(detail)));
            Utils.debugLog("refresh");
        }
        // Black mode gives a black background with white text and stores mode 2; white mode gives
        // the reverse and stores mode 1, matching the mapping read in onCreate.
        if (boolIsBlack) {
            frmDetail.setBackgroundColor(Color.BLACK);
            if (webText != null) {
                webText.setTextColor(Color.WHITE);
            }
            SharedPreferencesManager.setTextMode(this, 2);
        } else {
            frmDetail.setBackgroundColor(Color.WHITE);
            if (webText != null) {
                webText.setTextColor(Color.BLACK);
            }
            SharedPreferencesManager.setTextMode(this, 1);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * The clicked position is used directly as an index into allEntry.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Unlike a swipe, this does not start the swipe lock or the delayed scroll.
        setDataDetail(position);
    }

    /**
     * Set Data For Detail when click inhood
     *
     * @param position
     */
    private void setDataDetail(int position) {
        // Does nothing while allEntry is null; an empty list still allows the intent's article to
        // load.
        if (allEntry != null) {
            File file = null;
            // The article id extra wins once: it is read, tracked as a view and a read, then
            // cleared so that later calls load by position.
            String articleId = getIntent().getStringExtra("article");
            if(articleId != null) {
                this.articleId = getIntent().getStringExtra("article");
                file = Utils.getCacheDirPublicationCover(mPublication.getPublicationKey(), "appArticles/" + getIntent().getStringExtra("article") + ".xml");
                TrackingHelper.trackRead(this, "view_article", "TXT", mPublication, pagenumber, RMGApplication.currentPageHotspots);
                TrackingHelper.trackRead(this, "read", "TXT", mPublication, pagenumber, RMGApplication.currentPageHotspots);

                // Clearing the extra stops a later swipe or restore from reopening the intent's
                // article.
                getIntent().putExtra("article", (String) null);
            } else if (allEntry.size() > position) {
                // Position lookups resolve the article's own id to its file under appArticles in
                // the publication cache.
                ArticleDetailEntry detail = allEntry.get(position).getArticleDetail();
                file = Utils.getCacheDirPublicationCover(mPublication.getPublicationKey(), "appArticles/" + detail.getId() + ".xml");
            }

            FileInputStream input = null;

            try {
                // posItem moves only when the file exists, so an out-of-range position or missing
                // file keeps the current article on screen.
                if (file != null && file.exists()) {
                    // posItem becomes the requested position, also when the file came from the
                    // intent's article id.
                    posItem = position;
                    input = new FileInputStream(file);
                    initControl(parseArticleDetail(input));
                    // The adapter is notified after each load.
                    if (detailAdapter != null) {
                        detailAdapter.notifyDataSetChanged();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Steps the body text by 2 sp; the check runs before adding, so 35 sp becomes 37, while from
     * 36 sp upward nothing changes.
     */
    private void increaseSize() {
        if (webText == null) {
            return;
        }
        // getTextSize returns pixels, so the value is converted to sp before the limit check and
        // the step.
        float size = webText.getTextSize();
        size = Utils.convertPixelsToSp(this, size);

        // Chk before increasing the size
        if (size >= 36) {
            return;
        }

        webText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + 2);
        // Stored so that the next body view created by refresh starts at this size.
        SharedPreferencesManager.setTextSize(this, size + 2);
    }

    /**
     * Steps down by 2 sp; at 8 sp or below nothing changes, so 9 sp becomes 7.
     */
    private void decreaseSize() {
        if (webText == null) {
            return;
        }
        float size = webText.getTextSize();
        size = Utils.convertPixelsToSp(this, size);

        // Chk before decreasing the size
        if (size <= 8) {
            return;
        }
        // Also stored in preferences, as in increaseSize.
        webText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size - 2);
        SharedPreferencesManager.setTextSize(this, size - 2);
    }

    /**
     * Save instance
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Restored in onCreate in place of mapping the intent page.
        outState.putInt("POS", posItem);

        super.onSaveInstanceState(outState);
    }

    /**
     * Every touch passes through the gesture detector first, and is then dispatched normally so
     * child views still receive it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private int _getScreenOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Swipe gesture listener
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Swipes only navigate and never consume the fling, so scrolling views still get it.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // Flings drifting more than 250 px vertically are treated as scrolls and ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Right-to-left, for example from x 400 to x 200 with speed 900 and 50 px
                    // drift: 200 > 120 and 900 > 200, so the next article loads.
                    moveNext();

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Left-to-right with the same distance and speed goes back one article.
                    moveBack();
                }
            } catch (Exception e) {
                // nothing
            }
            // Exceptions during the check, for example a null start event, are swallowed and the
            // fling is ignored.
            return false;
        }
    }

    /**
     * Return the page before the current article's page as result
     */
    @Override
    public void onBackPressed() {
        // The result is set only when a table of contents exists; otherwise the activity closes
        // with the default result.
        if (allEntry != null) {
            int page = 0;
            try {
                // The current article's page comes from its pagina attribute; a parse failure or
                // missing value leaves 0.
                page = Integer.parseInt(allEntry.get(posItem).getArticleDetail().getPagina());
            } catch (Exception e) {
            }

            // The page is decremented unless it is 0 or below: pagina 12 returns 11 and pagina 0
            // returns 0.
            if (page > 0) {
                page--;
            }

            // The page number is returned as the result code itself, not as an extra.
            setResult(page);
        }
        super.onBackPressed();
    }

    private void showErrorDialog(){
    }

    /**
     * Returns the cover URL of the publication with this key, or an empty string when none
     * matches.
     */
    private String getCoverUrl(){
        String coverUrl = "";

        // Scans every cached publication date and publication; when keys repeat, the last match
        // wins.
        for (PublicationDate publicationDate : WebservicesController.getCovers(this)){
            for(Publication pub : publicationDate.getPublicationList()){
                if(pub.getPublicationKey().equals(mPublication.getPublicationKey())){
                    coverUrl = pub.getCover();
                }
            }
        }

        return coverUrl;
    }
}
