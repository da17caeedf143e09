/*
 * Builds the reader's in-memory publication model from a SAX stream of publication XML.
 * startElement creates model objects and reads their attributes, characters collects text for a
 * few elements, and endElement files each finished object into the current page, state or
 * scrollable and checks every article against the publication's orientation setting. All progress
 * lives in instance fields, so one handler instance covers one parse, and each group's container
 * list (movies, sounds, buttons and so on) is replaced whenever that group's start tag opens. The
 * flags parsingState, parsingScrollable and parsingButtons track nesting, and addToPortrait picks
 * which of the two current pages receives page-level content. When parsing ends, getArticle and
 * getPublicationSettings return the results.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PublicationUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for parsing the publication.xml file.
 */
public class PublicationXmlHandler extends DefaultHandler {

    /**
     * Public constant of 2, the same amount that isLongPage adds locally as tolerance when
     * deciding whether a page is taller than the layout.
     */
    public static final int LONGPAGE_DETECTION_MARGIN = 2;
    /**
     * Passed to every model isValid call, and used to read the app name resource when the app type
     * is single.
     */
    private Context mContext;

    /**
     * Collects text for name, title, tagline, articleURL, thumb and full. Each of those start tags
     * replaces it with an empty buffer, so text from one element never carries into the next.
     */
    StringBuffer buff = null;

    /**
     * When true, characters appends to buff. It is set on a text element's start tag and cleared
     * on its end tag, so whitespace between other tags is ignored.
     */
    boolean buffering = false;
    /**
     * When true, page-level routing goes to portpage, and when false to landpage. Start tags set
     * it for their own orientation, while the landscape and portrait end tags set it to the
     * opposite value.
     */
    boolean addToPortrait = false;

    /**
     * Layout width after parsePublication orders the layout values so that width is the longer
     * side and maps both to effective sizes. It stays at 1024 when the publication tag has no
     * layout attribute.
     */
    int width = 0;
    /**
     * Shorter layout side, 768 by default. Landscape pages compare their height with it, less the
     * activity's XML correction, to detect long pages.
     */
    int height = 0;

    // the layout dimensions of the publication
    String[] dimensions;

    // holds the publication settings
    Publication publication = new Publication();

    // holds the articles
    ArrayList<Article> articles = new ArrayList<Article>();

    // a single article
    Article article = null;

    // hold the pages
    ArrayList<Page> landpages = new ArrayList<Page>();
    /**
     * Portrait pages accepted so far for the current article. It becomes a fresh list each time an
     * article ends.
     */
    ArrayList<Page> portpages = new ArrayList<Page>();

    // a single page
    Page landpage = new Page();
    /**
     * Page that currently receives portrait content. parsePage replaces it at each portrait page
     * start, and endElement appends it to portpages only if it validates.
     */
    Page portpage = new Page();

    // a movie (only one, no list of movies here)
    Movie movie;

    // a movie list
    ArrayList<Movie> movies = new ArrayList<Movie>();

    // multistate buttons
    ArrayList<Multistate> multistates = new ArrayList<Multistate>();

    // article title
    private String mTitle;

    // article tagline
    private String mTagline;

    // article article url string
    private String mArticleUrlString;

    // multistate
    Multistate multistate = null;

    // states for a multistate
    ArrayList<State> states = new ArrayList<State>();

    // a state for multistate
    State state = null;

    // all the webviewers
    private ArrayList<Webviewer> webviewers;


    /**
     * Scrollables for the current page. The list is replaced when a scrollables element opens and
     * is handed to the page when that element closes.
     */
    private ArrayList<Scrollable> scrollables;
    // a scrollable
    private Scrollable scrollable;

    // a sound list
    ArrayList<Sound> sounds = new ArrayList<Sound>();

    // a sound
    Sound sound;

    // image sequences
    private ArrayList<ImageSequence> sequences;
    // a image sequence
    ImageSequence imagesequence;

    // buttons can reside on several places, a list
    private ArrayList<TMButton> buttons;

    /**
     * Button under construction. parseButtons sets it for a button element, parseAction sets it
     * for a standalone action, and actions nested in a button element are appended to it.
     */
    private TMButton button;
    // buttons for pagelinks
    private ArrayList<TMButton> buttonsPagelinks;
    // buttons for weboverlay
    private ArrayList<TMButton> buttonsWeboverlays;
    // buttons for weblinks
    private ArrayList<TMButton> buttonsWeblinks;
    // buttons for actions
    private ArrayList<TMButton> buttonsActions;

    // if true, parsing a state
    private boolean parsingState;
    /**
     * Whether the current state is appended to states at its end tag. It starts as true in
     * parseState and is then replaced by the state's validation result once its attributes are
     * read.
     */
    private boolean addStateToStates;

    // if true, parsing a scrollable
    private boolean parsingScrollable;

    // if true, parsing a button
    private boolean parsingButtons;

    /**
     * PublicationXmlHandler constructor
     *
     * @param context the reader activity
     */
    public PublicationXmlHandler(TwixlReaderAndroidActivity context) {
        // Stored as a plain Context for validation and resource lookups, although the constructor
        // takes the activity type.
        mContext = context;
        // Runs once while the handler is being built, before the parser delivers any element.
        PublicationUtil.determineBestFitPublicationXmlForDevice();
    }

    /**
     * Gets the Article object.
     *
     * @return the Article object.
     */
    public ArrayList<Article> getArticle() {
        // Returns the live list that a later publication start tag clears. It holds only articles
        // whose isValid returned true at their end tag, in document order.
        return articles;
    }

    /**
     * Gets the Publication.
     *
     * @return the Publication.
     */
    public Publication getPublicationSettings() {
        // The same Publication object serves the whole parse. It carries the parsed settings, the
        // validity flag and the most recent validation error.
        return publication;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ac, int i, int j) throws SAXException {
        // SAX may split one element's text across several calls, so each chunk is appended rather
        // than assigned.
        if (buffering) {
            buff.append(ac, i, j);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String s, String localTagname, String e)
            throws SAXException {

        // End of the article, assemble the Article object
        if (localTagname.equalsIgnoreCase("publication")) {
            TMLog.d(getClass(), "End parsing publication xml");
        } else if (localTagname.equalsIgnoreCase("article")) {

            // check the publication orientation
            if (publication.getBothOrientations().equals("both")) {

                // no portrait or landscape pages
                if (!article.hasLandscapePages() && !article.hasPortraitPages()) {
                    // These checks run only for dual-orientation publications. The else-if chain
                    // records just the first rule that fails. For example, an article with 3
                    // portrait and 2 landscape pages passes the presence checks and is flagged by
                    // the page count check.
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is dual orientation, article \"" + article.getName() + "\" is has no orientations");
                }
                // has not landscape pages
                else if (!article.hasLandscapePages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is dual orientation, article \"" + article.getName() + "\" is missing the landscape orientation");
                }
                // has no portrait pages
                else if (!article.hasPortraitPages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is dual orientation, article \"" + article.getName() + "\" is missing the portrait orientation");
                }
                // check if article has same amount of pages for both orientations
                else if (article.getPortraitPages().size() != article.getLandscapePages().size()) {
                    publication.setValidPublication(false);
                    // Each failing article overwrites the validation error, so after parsing the
                    // message describes the last article that failed.
                    publication.setValidationError("Publication is dual orientation, article \"" + article.getName() + "\" is having a different page count for both orientations");
                }
            }

            // if landscape only, check if landscape pages are there
            if (publication.getBothOrientations().equals("landscape")) {

                // A landscape-only publication checks just its landscape list, and an article that
                // lacks portrait pages is accepted.
                if (!article.hasLandscapePages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is landscape only, article \"" + article.getName() + "\" is missing the landscape orientation");
                }
            }

            // if portrait only, check if portrait pages are there
            if (publication.getBothOrientations().equals("portrait")) {

                // The mirror of the landscape-only check: only the portrait list has to be
                // present.
                if (!article.hasPortraitPages()) {
                    publication.setValidPublication(false);
                    publication.setValidationError("Publication is portrait only, article \"" + article.getName() + "\" is missing the portrait orientation");
                }
            }

            // only add if valid
            if (article.isValid()) {
                // The publication-level failures above do not stop the article from being kept.
                // Whether it is kept depends only on the article's own isValid.
                articles.add(article);
            }

            // reset article settings
            article = new Article();
            // New lists are created instead of clearing the old ones, which leaves untouched the
            // lists already handed to the finished article.
            landpages = new ArrayList<Page>();
            portpages = new ArrayList<Page>();
            // Title, tagline and URL belong to one article. They are cleared so that one article's
            // values never reach the next article's first page.
            mTitle = null;
            mTagline = null;
            mArticleUrlString = null;
        }

        // end of a buffered text element, store the characters
        else if (localTagname.equalsIgnoreCase("name")) {
            buffering = false;
            // The collected text becomes the article name that the validation messages quote.
            article.setName(buff.toString());
        } else if (localTagname.equalsIgnoreCase("landscape")) {
            // Switches routing to portrait once the landscape block closes, so page-level content
            // that follows goes to portpage.
            addToPortrait = true;

            // in case there are no pages
            if (landpages.size() != 0) {

                // add the title to the first page, used for indexing the occurence of the page in article
                landpages.get(0).setTitle(mTitle);
                // Tagline and URL join the title on the first page only. All three come from
                // elements that must end before this end tag; otherwise the values are still null
                // after the per-article reset.
                landpages.get(0).setTagline(mTagline);
                landpages.get(0).setArticleUrlString(mArticleUrlString);

                // add landascape pages to article
                article.setLandscapePages(landpages);
            }
        } else if (localTagname.equalsIgnoreCase("portrait")) {
            // Closing the portrait block returns routing to landscape for any page content that
            // follows.
            addToPortrait = false;

            // in case there are no pages
            if (portpages.size() != 0) {

                // The same first-page tagging as the landscape branch. An orientation with no
                // valid pages leaves the article's list for that orientation unset.
                portpages.get(0).setTitle(mTitle);
                portpages.get(0).setTagline(mTagline);
                portpages.get(0).setArticleUrlString(mArticleUrlString);

                // add portrait pages to article
                article.setPortraitPages(portpages);
            }
        } else if (localTagname.equalsIgnoreCase("title")) {
            buffering = false;
            // Stored until an orientation block ends and attaches it to that orientation's first
            // page.
            mTitle = buff.toString();

        } else if (localTagname.equalsIgnoreCase("tagline")) {
            buffering = false;
            mTagline = buff.toString();
        } else if (localTagname.equalsIgnoreCase("articleURL")) {
            buffering = false;
            mArticleUrlString = buff.toString();
        } else if (localTagname.equalsIgnoreCase("page")) {
            // add the page to the list of its orientation if valid
            if (!addToPortrait) {
                // Pages are validated at their end tag rather than their start, after thumb, full
                // and all nested groups have been attached to them.
                if (landpage.isValid(mContext)) {
                    landpages.add(landpage);
                }
            } else {
                if (portpage.isValid(mContext)) {
                    portpages.add(portpage);
                }
            }
        } else if (localTagname.equalsIgnoreCase("thumb")) {
            buffering = false;
            // The thumb path is set on the page of the current orientation. The full branch below
            // follows the same rule.
            getLandOrPortrait(addToPortrait).setThumb(buff.toString());
        } else if (localTagname.equalsIgnoreCase("full")) {
            buffering = false;
            getLandOrPortrait(addToPortrait).setFull(buff.toString());
        } else if (localTagname.equalsIgnoreCase("pagelinks")) {
            // if states, add to the current state, otherwise to current page
            if (parsingState) {
                // Routing order for button groups: a state comes before a scrollable, and a
                // scrollable before the page. The same order applies to weboverlays, weblinks,
                // actions, buttons, movies, sounds and webviewers.
                state.addButtons(buttonsPagelinks);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttonsPagelinks);
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttonsPagelinks);
            }
        } else if (localTagname.equalsIgnoreCase("weboverlays")) {
            // if states, add to the current state, otherwise to current page
            if (parsingState) {
                state.addButtons(buttonsWeboverlays);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttonsWeboverlays);
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttonsWeboverlays);
            }
        } else if (localTagname.equalsIgnoreCase("movies")) {

            // if is in state, add to state
            if (parsingState) {
                // The movies list was replaced at the group's start tag, so each target receives
                // the list filled by its own movies element.
                state.setMovies(movies);
            } else if (parsingScrollable) {
                scrollable.setMovies(movies);
            }

            // add to page
            else {
                getLandOrPortrait(addToPortrait).setMovies(movies);
            }
        } else if (localTagname.equalsIgnoreCase("movie")) {
            // movies are added when the element starts
        } else if (localTagname.equalsIgnoreCase("multistates")) {
            // Only a non-empty group replaces the page's multistates, whereas a slideshows end tag
            // always sets them, even when the list is empty.
            if (multistates.size() > 0) {
                // add the multistates to the page
                getLandOrPortrait(addToPortrait).setMultistates(multistates);
            }
        } else if (localTagname.equalsIgnoreCase("multistate")) {

            // add the multistate if it is valid and has states
            if (multistate.isValid() && states.size() > 0) {
                // Both checks run at the end tag so that states added by nested state elements are
                // counted. A multistate whose states all failed validation is dropped.
                multistate.setStates(states);
                multistates.add(multistate);
            }
        } else if (localTagname.equalsIgnoreCase("state")) {
            // add the state to the multistate
            if (addStateToStates) {
                // If parseState threw before its validation step, addStateToStates is still true,
                // and the partly filled state is appended.
                states.add(state);
            }
            // Clearing the flag returns routing for later groups to the scrollable or the page.
            parsingState = false;
        } else if (localTagname.equalsIgnoreCase("weblinks")) {
            // if states, add to the current state, otherwise to current page
            if (parsingState) {
                state.addButtons(buttonsWeblinks);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttonsWeblinks);
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttonsWeblinks);
            }
        } else if (localTagname.equalsIgnoreCase("webviewers")) {
            // if states, add to the current state, otherwise to current page
            if (parsingState) {
                state.setWebviewers(webviewers);
            } else if (parsingScrollable) {
                scrollable.setWebviewers(webviewers);
            } else {
                // The webviewers list was replaced at the group's start tag, and invalid
                // webviewers were already filtered out when each one started.
                getLandOrPortrait(addToPortrait).setWebviewers(webviewers);
            }
        } else if (localTagname.equalsIgnoreCase("scrollables")) {
            // add the scrollables to the page
            getLandOrPortrait(addToPortrait).setScrollables(scrollables);
        } else if (localTagname.equalsIgnoreCase("scrollable")) {
            // Ends scrollable routing. The scrollable was added to scrollables at its start tag,
            // so content attached to it before this point is part of the same object in that list.
            parsingScrollable = false;
        } else if (localTagname.equalsIgnoreCase("slideshows")) {
            // if has slideshows, add the multistates to the page
            getLandOrPortrait(addToPortrait).setMultistates(multistates);
        } else if (localTagname.equalsIgnoreCase("slideshow")) {

            // add the slideshow if it is valid and has states
            if (multistate.isValid() && states.size() > 0) {
                // Slideshow states go into the list made at the slideshow's start tag. The
                // acceptance rule is the same as for a multistate.
                multistate.setStates(states);
                multistates.add(multistate);
            }
        } else if (localTagname.equalsIgnoreCase("actions")) {
            // if states, add to the current state, otherwise to current page
            if (parsingState) {
                // Standalone actions have already been wrapped into buttons by parseAction, so the
                // whole list is attached at once.
                state.addButtons(buttonsActions);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttonsActions);
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttonsActions);
            }
        } else if (localTagname.equalsIgnoreCase("sounds")) {

            // if in state, add to it
            if (parsingState) {
                // The sounds list holds only sounds that passed isValid and isUnique within this
                // group.
                state.setSounds(sounds);
            } else if (parsingScrollable) {
                scrollable.setSounds(sounds);
            }

            // add to page
            else {
                getLandOrPortrait(addToPortrait).setSounds(sounds);
            }
        } else if (localTagname.equalsIgnoreCase("imagesequences")) {
            // Image sequences always go to the page, never to a state or a scrollable.
            getLandOrPortrait(addToPortrait).setImagessequences(sequences);
        } else if (localTagname.equalsIgnoreCase("button")) {
            // Clearing button mode makes any later action outside a button build its own button in
            // parseAction.
            parsingButtons = false;
        } else if (localTagname.equalsIgnoreCase("buttons")) {

            // if in state, add to it
            if (parsingState) {
                // The buttons list was filled at each button start tag, and nested actions were
                // appended to those same button objects.
                state.addButtons(buttons);
            } else if (parsingScrollable) {
                scrollable.addButtons(buttons);
            } else {
                getLandOrPortrait(addToPortrait).addButtons(buttons);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String s, String localTagname, String e,
                             Attributes attributes) throws SAXException {
        // Any exception from a parse helper is logged and swallowed, so one malformed element does
        // not stop the document. Attributes that come after the failing one within that helper are
        // skipped.
        try {
            if (localTagname.equalsIgnoreCase("publication")) {
                // Clears results left by an earlier parse that used this same handler, before the
                // publication attributes are read.
                articles.clear();
                parsePublication(attributes);
            } else if (localTagname.equalsIgnoreCase("article")) {
                // a new article, create a new empty object
                article = new Article();
                // The fresh Article is then given its optional attributes, showInScrubber and
                // backgroundMusicPlaylist.
                parseArticle(attributes);
            } else if (localTagname.equalsIgnoreCase("name")) {
                buff = new StringBuffer("");
                buffering = true;
            } else if (localTagname.equalsIgnoreCase("landscape")) {
                // Page-level content inside this block goes to landpage until the block closes.
                addToPortrait = false;
            } else if (localTagname.equalsIgnoreCase("portrait")) {
                addToPortrait = true;
            } else if (localTagname.equalsIgnoreCase("title")) {
                buff = new StringBuffer("");
                buffering = true;
            } else if (localTagname.equalsIgnoreCase("tagline")) {
                buff = new StringBuffer("");
                buffering = true;
            } else if (localTagname.equalsIgnoreCase("articleURL")) {
                buff = new StringBuffer("");
                buffering = true;
            } else if (localTagname.equalsIgnoreCase("pages")) {
                // The count attribute is optional. A non-numeric value throws
                // NumberFormatException, which is caught below, and the page count stays unset.
                if (attributes.getValue("count") != null) {
                    article.setPagescount(Integer.parseInt(attributes
                            .getValue("count")));
                }
            } else if (localTagname.equalsIgnoreCase("page")) {
                // parsePage creates a new page for the current orientation and reads its number
                // and size.
                parsePage(attributes);
            } else if (localTagname.equalsIgnoreCase("thumb")) {
                buff = new StringBuffer("");
                buffering = true;
            } else if (localTagname.equalsIgnoreCase("full")) {
                buff = new StringBuffer("");
                buffering = true;
            } else if (localTagname.equalsIgnoreCase("pagelinks")) {
                // Each group gets a new list, so a pagelinks element's buttons go only to the
                // target chosen at its own end tag.
                buttonsPagelinks = new ArrayList<TMButton>();
            } else if (localTagname.equalsIgnoreCase("pagelink")) {
                parsePagelinks(attributes);
            } else if (localTagname.equalsIgnoreCase("weboverlays")) {
                buttonsWeboverlays = new ArrayList<TMButton>();
            } else if (localTagname.equalsIgnoreCase("weboverlay")) {
                parseWeboverlay(attributes);
            } else if (localTagname.equalsIgnoreCase("movies")) {
                movies = new ArrayList<Movie>();
            } else if (localTagname.equalsIgnoreCase("movie")) {
                parseMovies(attributes);
            } else if (localTagname.equalsIgnoreCase("multistates")) {
                multistates = new ArrayList<Multistate>();
            } else if (localTagname.equalsIgnoreCase("multistate")) {
                multistate = new Multistate();
                parseMultistate(attributes);
            } else if (localTagname.equalsIgnoreCase("state")) {
                // parseState raises parsingState so nested groups attach to the state until its
                // end tag.
                parseState(attributes);
            } else if (localTagname.equalsIgnoreCase("weblinks")) {
                buttonsWeblinks = new ArrayList<TMButton>();
            } else if (localTagname.equalsIgnoreCase("weblink")) {
                parseWeblinks(attributes);
            } else if (localTagname.equalsIgnoreCase("webviewers")) {
                webviewers = new ArrayList<Webviewer>();
            } else if (localTagname.equalsIgnoreCase("webviewer")) {
                parseWebviewers(attributes);
            } else if (localTagname.equalsIgnoreCase("scrollables")) {
                scrollables = new ArrayList<Scrollable>();
            } else if (localTagname.equalsIgnoreCase("scrollable")) {
                parseScrollables(attributes);
            } else if (localTagname.equalsIgnoreCase("slideshows")) {
                // Slideshows share the multistates field with multistate groups. Opening one
                // replaces the field, not a list that an earlier group already handed to the page.
                multistates = new ArrayList<Multistate>();
            } else if (localTagname.equalsIgnoreCase("slideshow")) {
                // Unlike a multistate, a slideshow reads no attributes: the object keeps its
                // defaults and only gains states.
                multistate = new Multistate();
                states = new ArrayList<State>();
            } else if (localTagname.equalsIgnoreCase("actions")) {
                buttonsActions = new ArrayList<TMButton>();
            } else if (localTagname.equalsIgnoreCase("action")) {
                // Inside a button the action joins that button; otherwise it becomes a button of
                // its own in buttonsActions.
                parseAction(attributes);
            } else if (localTagname.equalsIgnoreCase("sounds")) {
                sounds = new ArrayList<Sound>();
            } else if (localTagname.equalsIgnoreCase("sound")) {
                parseSound(attributes);
            } else if (localTagname.equalsIgnoreCase("imagesequences")) {
                sequences = new ArrayList<ImageSequence>();
            } else if (localTagname.equalsIgnoreCase("imagesequence")) {
                parseImageSequence(attributes);
            } else if (localTagname.equalsIgnoreCase("buttons")) {
                // Buttons are added at their own start tags, so this list must exist before the
                // first button element.
                buttons = new ArrayList<TMButton>();
            } else if (localTagname.equalsIgnoreCase("button")) {
                parseButtons(attributes);
            }
        } catch (Exception ex) {
            // Logs the whole stack trace and continues with the next SAX event.
            TMLog.e(getClass(), ex);
        }
    }

    private void parseArticle(Attributes attributes) {
        // Both attributes are optional and are read by name. For showInScrubber, only the value
        // "yes", in any letter case, gives true.
        TMLog.ed(getClass(), "parseArticle");

        if (attributes.getValue("showInScrubber") != null) {
            article.setShowInScrubber(parseBoolean("showInScrubber", attributes));
        }

        if (attributes.getValue("backgroundMusicPlaylist") != null) {
            article.setBackgroundMusicPlaylist(attributes.getValue("backgroundMusicPlaylist"));
        }
    }

    private void parsePublication(Attributes attributes) {
        TMLog.ed(getClass(), "parsePublication");

        // initial default width and height needed for dual orientations
        width = 1024;
        // The default size of 1024 by 768 stays in effect when the publication tag has no layout
        // attribute.
        height = 768;

        // Each attribute is compared with every name independently, in attribute order. An
        // exception, such as a non-numeric dataModel, ends the loop and skips the remaining
        // attributes.
        for (int i = 0; i < attributes.getLength(); i++) {
            String attrName = attributes.getLocalName(i);

            if (attrName.equalsIgnoreCase("orientations")) {
                publication.setBothOrientations(attributes.getValue(i));
            }
            if (attrName.equalsIgnoreCase("number")) {
                publication.setNumber(attributes.getValue(i));
            }
            if (attrName.equalsIgnoreCase("name")) {
                // The name source depends on the app type: kiosk and preview use
                // ReaderApplication.productTitle, single uses the app_name string resource, and
                // any other type keeps the XML value.
                if (!ReaderApplication.appType.toString().equals("kiosk") &&
                        !ReaderApplication.appType.toString().equals("preview")) {
                    if (ReaderApplication.appType.toString().equals("single")) {
                        // Use the app name from the resources
                        publication.setName(mContext.getResources().getString(R.string.app_name));
                    } else {
                        publication.setName(attributes.getValue(i));
                    }
                } else {
                    publication.setName(ReaderApplication.productTitle);
                }
            }
            if (attrName.equalsIgnoreCase("horizontalOnly")) {
                // Only "yes" in any letter case gives true. The same rule applies to every boolean
                // attribute below.
                publication.setHorizontalOnly(parseBoolean(attributes.getValue(i)));
            }

            // Runs on every pass through the loop and leaves the publication valid with an empty
            // error before any article is checked. Article end tags may later mark it invalid.
            publication.setValidPublication(true);
            publication.setValidationError("");

            if (attrName.equalsIgnoreCase("edition")) {
                publication.setEdition(attributes.getValue(i));
            }
            if (attrName.equalsIgnoreCase("showStatusBar")) {
                publication.setShowStatusBar(parseBoolean(attributes
                        .getValue(i)));
            }
            if (attrName.equalsIgnoreCase("scrubber")) {
                publication.setScrubber(parseBoolean(attributes.getValue(i)));
            }
            if (attrName.equalsIgnoreCase("allowSharing")) {
                publication.setAllowSharing(parseBoolean(attributes
                        .getValue(i)));
            }
            if (attrName.equalsIgnoreCase("scrollEnabled")) {
                publication.setScrollEnabled(parseBoolean(attributes
                        .getValue(i)));
            }
            // Example: layout "768x1024" splits into 768 and 1024. Because 768 is not greater,
            // width becomes 1024 and height 768, the same result as "1024x768".
            if (attrName.equalsIgnoreCase("layout")) {

                // get the proper layout
                dimensions = attributes.getValue("layout")
                        .split("x");


                // landscape
                if (Integer.parseInt(dimensions[0]) > Integer.parseInt(dimensions[1])) {
                    // parseInt throws on a non-numeric part, and a value without an x separator
                    // has no second element. Either case ends the attribute loop.
                    width = Integer.parseInt(dimensions[0]);
                    height = Integer.parseInt(dimensions[1]);
                }
                // portrait
                else {
                    width = Integer.parseInt(dimensions[1]);
                    height = Integer.parseInt(dimensions[0]);
                }


                // map the raw layout dimensions to the effective ones
                for (PublicationUtil.XmlTypes vt : PublicationUtil.XmlTypes.values()) {

                    // Each XmlTypes value is checked in enum order. Width and height are mapped
                    // independently, each replaced whenever it equals that type's raw value.
                    if(vt.getRawWidth() == width){
                        width = vt.getWidth();
                    }

                    if(vt.getRawHeight() == height){
                        height = vt.getHeight();
                    }

                }
            }
            if (attrName.equalsIgnoreCase("dataModel")) {
                // dataModel must be an integer string. Anything else throws and skips the
                // attributes after it.
                publication.setDataModel(Integer.parseInt(attributes
                        .getValue(i)));
            }
            if (attrName.equalsIgnoreCase("version")) {
                publication.setVersion(attributes.getValue(i));
            }
            if (attrName.equalsIgnoreCase("build")) {
                publication.setBuild(attributes.getValue(i));
            }
            if (attrName.equalsIgnoreCase("readingStyle")) {
                // Stored as the raw string, without further checks.
                publication.setReadingStyle(attributes.getValue(i));
            }
        }
    }

    private void parsePage(Attributes attributes) {
        TMLog.ed(getClass(), "parsePage");

        try {
            // only add page of the right orientation
            if (!addToPortrait) {
                // Every page start tag makes a new Page object. Its width and height pass through
                // getEffectiveDimension via the helper methods.
                landpage = new Page();

                landpage.setNumber(attributes.getValue("number"));
                landpage.setWidth(width(attributes));
                landpage.setHeight(height(attributes));

                // Landscape pages are compared with the shorter layout side minus the activity's
                // XML correction. Example: height 768 and correction 0 give a threshold of 770, so
                // a page 771 tall is long.
                boolean isLongPage = isLongPage(landpage.getHeight(),
                        height - ReaderApplication.readeractivity.getXmlCorrection());

                landpage.setLongPage(isLongPage);
            } else {
                portpage = new Page();
                portpage.setNumber(attributes.getValue("number"));
                portpage.setWidth(width(attributes));
                portpage.setHeight(height(attributes));

                // Portrait pages are compared with width, the longer layout side, with no
                // correction. With width 1024, a page 1026 tall is not long, but one 1027 tall is.
                boolean isLongPage = isLongPage(portpage.getHeight(), width);

                portpage.setLongPage(isLongPage);
            }
        } catch (Exception ex) {
            // A missing number or size leaves the new page partly filled. It remains the current
            // page and is still validated at its end tag.
            TMLog.e(getClass(), "Error parsing a page", ex);
        }
    }

    private boolean isLongPage(double pageHeight, int deviceSize) {

        // a converted file is never a long page
        if (publication.isConvertedPDFToPublication()) {
            // A PDF converted into a publication is never treated as a long page, whatever its
            // height.
            return false;
        }

        double tolerance = 2;
        // The comparison is strictly greater, so a page exactly 2 units taller than the threshold
        // does not count as long.
        double tolerenceHeight = deviceSize + tolerance;

        if (pageHeight > tolerenceHeight) {
            return true;
        } else {
            return false;
        }
    }

    private void parsePagelinks(Attributes attributes) {
        TMLog.ed(getClass(), "parsePagelinks");

        // A new button for each pagelink. It is kept only if it validates after the attributes are
        // read.
        button = new TMButton();

        // set dimensions
        try {
            // Missing x, y, width or height throws and skips the action, but the validity check
            // below still runs on the partial button.
            button.setX(x(attributes));
            button.setY(y(attributes));
            button.setW(width(attributes));
            button.setH(height(attributes));

            // set action
            Action action = new Action();
            // A pagelink always gets the PAGELINK widget, whatever its attributes say.
            action.setActionWidget(Action.PAGELINK);

            for (int i = 0; i < attributes.getLength(); i++) {

                // Lowercasing with Locale.ENGLISH keeps the name comparison the same under locales
                // with special case rules, such as Turkish dotted and dotless i.
                String attrName = attributes.getLocalName(i).toLowerCase(
                        java.util.Locale.ENGLISH);

                // Both page and article are optional, and whichever appear are stored as strings.
                if (attrName.equals("page")) {
                    action.setPage(attributes.getValue(i));
                }
                if (attrName.equals("article")) {
                    action.setArticle(attributes.getValue(i));
                }
            }

            button.addAction(action);

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error parsing a pagelink", ex);
        }

        // buttonsPagelinks must already exist from an enclosing pagelinks start tag for a valid
        // button to be added.
        if (button.isValid(mContext)) {
            buttonsPagelinks.add(button);
        }
    }

    private void parseWeboverlay(Attributes attributes) {
        TMLog.ed(getClass(), "parseWeboverlay");

        button = new TMButton();

        // set dimensions
        try {
            button.setX(x(attributes));
            button.setY(y(attributes));
            button.setW(width(attributes));
            button.setH(height(attributes));

            // set action
            Action action = new Action();
            action.setActionWidget(Action.WEBOVERLAY);

            // some vars
            for (int i = 0; i < attributes.getLength(); i++) {

                String attrName = attributes.getLocalName(i).toLowerCase(
                        java.util.Locale.ENGLISH);

                if (attrName.equals("url")) {
                    action.setUrl(parseUrl(attributes.getValue("url")));
                }
                if (attrName.equals("xpopup")) {
                    double x = Double.parseDouble(attributes.getValue(i));
                    // Popup geometry goes through the same getEffectiveDimension conversion as the
                    // main rectangle.
                    action.setPopupX(PublicationUtil.getEffectiveDimension(x));
                }
                if (attrName.equals("ypopup")) {
                    double y = Double.parseDouble(attributes.getValue(i));
                    action.setPopupY(PublicationUtil.getEffectiveDimension(y));
                }
                if (attrName.equals("wpopup")) {
                    double w = Double.parseDouble(attributes.getValue(i));
                    action.setPopupW(PublicationUtil.getEffectiveDimension(w));
                }
                if (attrName.equals("hpopup")) {
                    double h = Double.parseDouble(attributes.getValue(i));
                    action.setPopupH(PublicationUtil.getEffectiveDimension(h));
                }
                if (attrName
                        .equals("userInteractionAllowed".toLowerCase(java.util.Locale.ENGLISH))) {
                    action.setUserInteractionAllowed(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equals("scaleToFit".toLowerCase(java.util.Locale.ENGLISH))) {
                    action.setScaleToFit(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equals("showScrollbars".toLowerCase(java.util.Locale.ENGLISH))) {
                    action.setShowScrollbars(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName
                        .equals("showLoadingIndicator".toLowerCase(java.util.Locale.ENGLISH))) {
                    action.setShowLoadingIndicator(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equals("backgroundColor".toLowerCase(java.util.Locale.ENGLISH))) {
                    action.setBackgroundColor(attributes.getValue(i));
                }
                if (attrName.equals("backgroundOpacity".toLowerCase(java.util.Locale.ENGLISH))) {
                    // Opacity is parsed as a double with no range check.
                    action.setBackgroundOpacity(Double
                            .parseDouble(attributes.getValue(i)));
                }
                if (attrName.equals("analyticsName".toLowerCase(java.util.Locale.ENGLISH))) {
                    action.setAnalyticsName(attributes.getValue(i));
                }
            }

            // add the action to the button
            button.addAction(action);

        } catch (Exception ex) {
            // A failure leaves the action unattached, so the validity check below sees a button
            // without it.
            TMLog.e(getClass(), "Error when parsing a weboverlay element", ex);

        }

        // Added only when valid. The list comes from the enclosing weboverlays start tag.
        if (button.isValid(mContext)) {
            buttonsWeboverlays.add(button);
        }

    }

    private void parseMovies(Attributes attributes) {
        TMLog.ed(getClass(), "parseMovies");

        // The movie field is replaced for each movie element, and only the movies list keeps
        // earlier ones.
        movie = new Movie();

        // set dimensions
        try {
            movie.setX(x(attributes));
            movie.setY(y(attributes));
            movie.setW(width(attributes));
            movie.setH(height(attributes));

            // The name is lowercased here and then compared with equalsIgnoreCase, so letter case
            // never matters.
            for (int i = 0; i < attributes.getLength(); i++) {

                String attrName = attributes.getLocalName(i).toLowerCase(
                        java.util.Locale.ENGLISH);

                if (attrName.equalsIgnoreCase("id")) {
                    // The id must be an integer string. Anything else throws and the movie is not
                    // added.
                    movie.setId(Integer.parseInt(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("movie")) {
                    // The attribute named movie holds the movie's URL.
                    movie.setUrl(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("auto")) {
                    movie.setAutoplay(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("controls")) {
                    movie.setShowControls(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("loop")) {
                    movie.setLoop(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("delay")) {
                    // Delay is a float with no unit conversion.
                    movie.setDelay(Float.parseFloat(attributes.getValue(i)));
                }

                if (attrName.equalsIgnoreCase("fullScreen".toLowerCase(java.util.Locale.ENGLISH))) {
                    movie.setPlayFullscreen(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName
                        .equalsIgnoreCase("returnToPosterFrame".toLowerCase(java.util.Locale.ENGLISH))) {
                    movie.setReturnToPosterFrame(parseBoolean(attributes
                            .getValue(i)));
                }

                if (attrName
                        .equalsIgnoreCase("analyticsName".toLowerCase(java.util.Locale.ENGLISH))) {
                    movie.setAnalyticsName(attributes.getValue(i));
                }

            }

            // only add valid movies
            if (movie.isValid(mContext)) {
                // Unlike buttons, a movie is added inside the try, so any parse error keeps it out
                // of the list.
                movies.add(movie);
            }

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a movie element", ex);
        }
    }

    private void parseMultistate(Attributes attributes) {
        TMLog.ed(getClass(), "parseMultistate");

        // new array for states
        states = new ArrayList<State>();

        // The states list was reset above so that states from the previous multistate do not carry
        // over.
        multistate = new Multistate();

        // get stuff
        try {
            // A missing or non-numeric id throws before the size is set. The multistate still
            // exists and may be added at its end tag if it validates.
            multistate.setId(Integer.parseInt(attributes.getValue("id")));
            multistate.setX(x(attributes));
            multistate.setY(y(attributes));
            multistate.setW(width(attributes));
            multistate.setH(height(attributes));

            for (int i = 0; i < attributes.getLength(); i++) {

                String attrName = attributes.getLocalName(i).toLowerCase(
                        java.util.Locale.ENGLISH);

                // The literals here are already lowercase, so lowercasing them changes nothing.
                if (attrName.equals("showscrollviewindicator".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setShowScrollViewIndicator(parseBoolean(attributes
                            .getValue(i)));
                }

                if (attrName.equals("scrollviewindicatoropacity".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setScrollViewIndicatorOpacity(Double
                            .parseDouble(attributes.getValue(i)));
                }

                if (attrName.equals("scrollViewIndicatorActiveColor".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setScrollViewIndicatorActiveColor(attributes.getValue(i));
                }
                if (attrName.equals("scrollViewIndicatorInactiveColor".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setScrollViewIndicatorInactiveColor(attributes.getValue(i));
                }
                if (attrName.equals("scrollViewIndicatorBackgroundColor".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setScrollViewIndicatorBackgroundColor(attributes.getValue(i));
                }

                if (attrName.equals("userInteractionAllowed".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setUserInteractionAllowed(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equals("showScrollBars".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setShowScrollBars(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equals("initialSlide".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setInitialSlide(attributes.getValue(i));
                }
                if (attrName.equals("transitionStyle".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setTransitionStyle(attributes.getValue(i));
                }
                if (attrName.equals("autoPlay".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setAutoPlay(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equals("delay".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setDelay(Double
                            .parseDouble(attributes.getValue(i)));
                }
                if (attrName.equals("interval".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setInterval(Double.parseDouble(attributes
                            .getValue(i)));
                }
                if (attrName.equals("tapPlayPause".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setTapPlayPause(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equals("loop".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setLoop(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equals("analyticsName".toLowerCase(java.util.Locale.ENGLISH))) {
                    multistate.setAnalyticsName(attributes.getValue(i));
                }

                if (attrName.equals("transitionDuration".toLowerCase(java.util.Locale.ENGLISH))) {
                   // Read by name through parseDoubleAttribute. An empty value gives 1000.
                   multistate.setTransitionDuration(parseDoubleAttribute("transitionDuration", attributes, 1000));
                }

                // show full screen and background color
                if (attrName.equals("allowFullScreen".toLowerCase(java.util.Locale.ENGLISH))) {
                    // Sets the fullscreen flag, but each state parsed later overwrites it.
                    multistate.setShowFullscreen(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equalsIgnoreCase("fullScreenBackgroundColor")) {
                    multistate.setFullScreenBackgroundColor(attributes
                            .getValue(i));
                }

            }

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a multistate element", ex);
        }
    }

    private void parseState(Attributes attributes) {
        TMLog.ed(getClass(), "parseState");

        // is parsing state
        state = new State();
        // Assumed valid until the state's validation result replaces this value after the
        // attribute loop.
        addStateToStates = true;
        parsingState = true;

        try {

            // After the loop, the state's full image decides the multistate's fullscreen flag,
            // overriding allowFullScreen, and the state is validated with that flag. The last
            // state parsed sets the final value.
            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i).toLowerCase(Locale.ENGLISH);

                switch (attrName) {
                    case "name":
                        state.setName(attributes.getValue(i));
                        break;

                    case "file":
                        // Both file and full are resolved through getQualifiedFilename, while
                        // scale is parsed as a float.
                        state.setFile(PublicationUtil.getQualifiedFilename(attributes.getValue(i)));
                        break;

                    case "full":
                        state.setFull(PublicationUtil.getQualifiedFilename(attributes.getValue(i)));
                        break;

                    case "scale":
                        state.setScale(Float.parseFloat(attributes.getValue(i)));
                        break;

                    default:
                        break;

                }
            }

            // show fullscreen when the state has a full image
            multistate.setShowFullscreen(!state.getFull().equals(""));

            // check if it's a valid state
            addStateToStates = state.isValid(mContext, multistate.isShowFullscreen());

        } catch (Exception ex) {
            // An exception here skips validation, so addStateToStates stays true for this state.
            TMLog.e(getClass(), "Error when parsing a State element", ex);
        }
    }

    private void parseWeblinks(Attributes attributes) {
        TMLog.ed(getClass(), "parseWeblinks");

        // A new button for each weblink, kept only if it validates.
        button = new TMButton();

        // get stuff
        try {
            // dimensions
            button.setX(x(attributes));
            button.setY(y(attributes));
            button.setW(width(attributes));
            button.setH(height(attributes));

            // add action for the button
            Action action = new Action();
            // Every weblink gets the WEBLINK widget, with the url as its only extra setting.
            action.setActionWidget(Action.WEBLINK);

            // get the url
            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);
                if (attrName.equalsIgnoreCase("url")) {
                    action.setUrl(parseUrl(attributes.getValue(i)));
                }

            }

            button.addAction(action);

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a weblink element", ex);
        }

        // The list comes from the enclosing weblinks start tag.
        if (button.isValid(mContext)) {
            buttonsWeblinks.add(button);
        }
    }

    private void parseWebviewers(Attributes attributes) {
        TMLog.ed(getClass(), "parseWebviewers");

        // A local object, because webviewers hold no children that later tags would need to reach.
        Webviewer webviewer = new Webviewer();

        // get stuff
        try {
            webviewer.setX(x(attributes));
            webviewer.setY(y(attributes));
            webviewer.setW(width(attributes));
            webviewer.setH(height(attributes));

            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);
                if (attrName.equalsIgnoreCase("url")) {
                    webviewer.setUrl(parseUrl(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("userInteractionAllowed")) {
                    webviewer.setUserInteractionAllowed(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equalsIgnoreCase("transparent")) {
                    webviewer.setTransparent(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equalsIgnoreCase("scaleToFit")) {
                    webviewer.setScaleToFit(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equalsIgnoreCase("showScrollbars")) {
                    webviewer.setShowScrollbars(parseBoolean(attributes
                            .getValue(i)));
                }
                if (attrName.equalsIgnoreCase("openLinksInline")) {
                    webviewer.setOpenLinksInline(parseBoolean(attributes
                            .getValue(i)));
                }

                if (attrName.equalsIgnoreCase("showLoadingIndicator")) {
                    webviewer.setShowLoadingIndicator(parseBoolean(attributes
                            .getValue(i)));
                }
            }

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a webviewer element", ex);

        }

        if (webviewer.isValid(mContext)) {
            // Even after an exception the partial webviewer is added if it validates.
            webviewers.add(webviewer);
        }
    }

    private void parseScrollables(Attributes attributes) {
        TMLog.ed(getClass(), "parseScrollables");

        // The scrollable field stays set after the end tag, but routing uses parsingScrollable,
        // not this field.
        scrollable = new Scrollable();

        // is parsing scrollable
        parsingScrollable = true;

        // get stuff
        try {
            // Outer size and the content size below both pass through getEffectiveDimension.
            scrollable.setX(x(attributes));
            scrollable.setY(y(attributes));
            scrollable.setW(width(attributes));
            scrollable.setH(height(attributes));

            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);

                if (attrName.equalsIgnoreCase("file")) {
                    scrollable.setFile(PublicationUtil.getQualifiedFilename(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("contentX")) {
                    double contentX = Double.parseDouble(attributes.getValue(i));
                    // Content offsets and sizes describe the scrolled area inside the outer
                    // rectangle.
                    scrollable.setContentX(PublicationUtil.getEffectiveDimension(contentX));
                }
                if (attrName.equalsIgnoreCase("contentY")) {
                    double contentY = Double.parseDouble(attributes.getValue(i));
                    scrollable.setContentY(PublicationUtil.getEffectiveDimension(contentY));
                }
                if (attrName.equalsIgnoreCase("contentWidth")) {
                    double contentWidth = Double.parseDouble(attributes.getValue(i));
                    scrollable.setContentW(PublicationUtil.getEffectiveDimension(contentWidth));
                } if (attrName.equalsIgnoreCase("contentHeight")) {
                    double contentHeight = Double.parseDouble(attributes.getValue(i));
                    scrollable.setContentH(PublicationUtil.getEffectiveDimension(contentHeight));
                }

                if (attrName.equalsIgnoreCase("showScrollbars")) {
                    scrollable.setShowScrollbars(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("enablePaging")) {
                    scrollable.setEnablePaging(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("enableZooming")) {
                    scrollable.setEnableZooming(parseBoolean(attributes.getValue(i)));
                }

                if (attrName.equalsIgnoreCase("analyticsName")) {
                    scrollable.setAnalyticsName(attributes.getValue(i));
                }

            }

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a scrollable element", ex);
        }

        // Added at the start tag. Nested groups reach it through parsingScrollable until the end
        // tag.
        if (scrollable.isValid(mContext)) {
            scrollables.add(scrollable);
        }
    }

    private void parseAction(Attributes attributes) {
        TMLog.ed(getClass(), "parseAction");

        // there is an action in a button, grab the button and add the action
        // else contruct a button here
        Action action = new Action();

        // get action stuff
        try {

            // set dimensions if not parsingButtons, if parsingButtons dimensions
            // are copied from button in the buttons xml, since the'r not available
            // in the action
            if (!parsingButtons) {
                // Outside a button, each action carries its own rectangle, which becomes the size
                // of the button built for it.
                action.setX(x(attributes));
                action.setY(y(attributes));
                action.setW(width(attributes));
                action.setH(height(attributes));
            }

            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);

                if (attrName.equalsIgnoreCase("action")) {
                    // The widget type comes straight from the action attribute as a string.
                    action.setActionWidget(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("option")) {
                    action.setOption(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("slideshow")) {
                    action.setSlideshow(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("slide")) {
                    action.setSlide(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("movie")) {
                    // Movie and sound references are parsed as doubles.
                    action.setMovie(Double.parseDouble(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("loop")) {
                    action.setLoop(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("sound")) {
                    action.setSound(Double.parseDouble(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("article")) {
                    action.setArticle(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("page")) {
                    action.setPage(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("url")) {
                    action.setUrl(attributes.getValue(i));
                }
            }

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a action element", ex);
        }

        // get dimensions from parent button
        if (parsingButtons) {
            // Copied after the attribute loop, so geometry always comes from the enclosing button,
            // even when parsing failed.
            action.copyDimensionsFromButton(button);
        }

        // Invalid actions are dropped on both paths.
        if (action.isValid()) {

            // add to existing button
            if (parsingButtons) {
                button.addAction(action);
            }

            // create new button
            else {
                // Outside a button, each valid action becomes its own button with the same
                // rectangle. It goes into buttonsActions, which an enclosing actions element must
                // have created.
                button = new TMButton();
                button.setX(action.getX());
                button.setY(action.getY());
                button.setW(action.getW());
                button.setH(action.getH());
                button.addAction(action);
                buttonsActions.add(button);
            }
        }
    }

    private void parseSound(Attributes attributes) {
        TMLog.ed(getClass(), "parseSound");

        sound = new Sound();

        // get stuff
        try {
            // The id must be an integer string. A missing one throws and leaves the sound with no
            // size.
            sound.setId(Integer.parseInt(attributes.getValue("id")));
            sound.setX(x(attributes));
            sound.setY(y(attributes));
            sound.setW(width(attributes));
            sound.setH(height(attributes));

            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);

                if (attrName.equalsIgnoreCase("auto")) {
                    sound.setAuto(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("loop")) {
                    sound.setLoop(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("delay")) {
                    sound.setDelay(Float.parseFloat(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("movie")) {
                    // As for movies, the attribute named movie holds the sound's URL.
                    sound.setUrl(attributes.getValue(i));
                }

                if (attrName.equalsIgnoreCase("analyticsName")) {
                    sound.setAnalyticsName(attributes.getValue(i));
                }

            }

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a sound element", ex);
        }

        // Added only if valid and not already present in this group's list.
        if (sound.isValid(mContext) && isUnique(sounds, sound)) {
            sounds.add(sound);
        }
    }

    private boolean isUnique(ArrayList<Sound> sounds, Sound sound) {

        for (Sound _sound : sounds) {
            // Duplicates match on URL, ignoring letter case, plus equal x and y; size is not
            // compared. Example: two sounds whose URLs differ only in case at the same x and y
            // keep only the first, while the same URL at a different y is kept.
            if ((_sound.getUrl().equalsIgnoreCase(sound.getUrl()))
                    && (_sound.getX() == sound.getX())
                    && _sound.getY() == sound.getY()) {
                return false;
            }
        }
        return true;
    }

    private void parseImageSequence(Attributes attributes) {
        TMLog.ed(getClass(), "parseImageSequence");

        imagesequence = new ImageSequence();

        // get stuff
        try {
            // The int cast truncates toward zero, so an effective x of 12.7 becomes 12.
            imagesequence.setX((int) x(attributes));
            imagesequence.setY((int) y(attributes));
            imagesequence.setW((int) width(attributes));
            imagesequence.setH((int) height(attributes));
            // Loop is true by default, and a loop attribute may set it to false.
            imagesequence.setLoop(true);

            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);

                if (attrName.equalsIgnoreCase("basepath")) {
                    imagesequence.setBasepath(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("format")) {
                    imagesequence.setFormat(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("count")) {
                    imagesequence.setCount(Integer.parseInt(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("reverse")) {
                    imagesequence.setReverse(parseBoolean(attributes.getValue(i)));
                }
                if (attrName.equalsIgnoreCase("loop")) {
                    imagesequence.setLoop(parseBoolean(attributes.getValue(i)));
                }

                if (attrName.equalsIgnoreCase("analyticsName")) {
                    imagesequence.setAnalyticsName(attributes.getValue(i));
                }

            }

        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a imagesequence element", ex);
        }

        // The list comes from the enclosing imagesequences start tag.
        if (imagesequence.isValid(mContext)) {
            sequences.add(imagesequence);
        }
    }

    private void parseButtons(Attributes attributes) {
        TMLog.ed(getClass(), "parseButtons");

        // create button
        button = new TMButton();

        // is parsing button
        parsingButtons = true;

        // get stuff
        try {
            // The button's rectangle is copied into each nested action by parseAction.
            button.setX(x(attributes));
            button.setY(y(attributes));
            button.setW(width(attributes));
            button.setH(height(attributes));

            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);
                if (attrName.equalsIgnoreCase("normal")) {
                    button.setNormal(attributes.getValue(i));
                }
                if (attrName.equalsIgnoreCase("click")) {
                    // Only the click image is resolved through getQualifiedFilename. The normal
                    // value is stored as given.
                    button.setClick(PublicationUtil.getQualifiedFilename(attributes.getValue(i)));
                }
            }

            // actions are parsed next and added to this button
        } catch (Exception ex) {
            TMLog.e(getClass(), "Error when parsing a button element", ex);
        }

        // The button is validated before its nested actions are parsed, so isValid sees it without
        // actions.
        if (button.isValid(mContext)) {
            buttons.add(button);
        }
    }

    private Page getLandOrPortrait(boolean _addToPortrait) {
        // Routing depends only on the flag, and both pages always exist because they are created
        // at field initialisation.
        if (_addToPortrait) {
            return portpage;
        } else {
            return landpage;
        }
    }

    private boolean parseBoolean(String key, Attributes attributes) {
        String boolean_ = attributes.getValue(key);
        // A missing key makes getValue return null and toLowerCase throw NullPointerException, so
        // callers check that the attribute is present first.
        return boolean_.toLowerCase(java.util.Locale.ENGLISH).equals("yes");
    }

    private boolean parseBoolean(String attribute) {
        // Only "yes" in any letter case is true. For example, "Yes" gives true, and "true" or "1"
        // give false.
        return attribute.toLowerCase(java.util.Locale.ENGLISH).equals("yes");
    }

    private String parseUrl(String url) {
        TMLog.ed(getClass(), "parseUrl");

        // URLs without a scheme get 'http://' prepended, except goto_ and go_to_ references
        if (!url.startsWith("goto_") && !url.startsWith("go_to_") && (Uri.parse(url).getScheme()) == null) {
            return "http://" + url;
        }

        return url;
    }

    // convenience methods

    private double width(Attributes attributes) {
        // Reads width, falling back to w, and converts the result with getEffectiveDimension.
        return PublicationUtil.getEffectiveDimension(
                caseCheck("width", "w", attributes)
        );
    }

    private double height(Attributes attributes) {
        // Reads height, falling back to h, with the same conversion.
        return PublicationUtil.getEffectiveDimension(
                caseCheck("height", "h", attributes)
        );
    }

    private double x(Attributes attributes) {
        // Reads x, falling back to X.
        return PublicationUtil.getEffectiveDimension(
                caseCheck("x", "X", attributes)
        );
    }

    private double y(Attributes attributes) {
        // Reads y, falling back to Y.
        return PublicationUtil.getEffectiveDimension(
                caseCheck("y", "Y", attributes)
        );
    }

    private double caseCheck(String key1, String key2, Attributes attributes) {
        // Returns 0 only when both key names are empty.
        if(TextUtils.isEmpty(key1) && TextUtils.isEmpty(key2)){
            return 0;
        }

        // A missing or empty first key falls back to the second. If neither is present,
        // parseDouble(null) throws NullPointerException, which the calling parse method catches.
        if(TextUtils.isEmpty(attributes.getValue(key1))){
            return Double.parseDouble(attributes.getValue(key2));
        }else{
            return Double.parseDouble(attributes.getValue(key1));
        }
    }

    private double parseDoubleAttribute(String key, Attributes attributes, double defaultValue) {
        // A missing or empty value gives the default. For example, transitionDuration="" gives
        // 1000 and "250" gives 250.0, while a non-numeric value throws.
        if (TextUtils.isEmpty(attributes.getValue(key))) {
          return defaultValue;
        }
        return Double.parseDouble(attributes.getValue(key));
    }
}
