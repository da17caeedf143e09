/*
 * Sends Google Analytics event, screen-view, e-commerce and social hits for publication opening,
 * reading, enrichment, push, button and purchase actions. One shared instance holds a list of two
 * trackers, the global one and the clone-specific one. Every public method loops over that list,
 * so each hit is sent to both, in that order. Most methods build a category, action, label and
 * optional screen name from fixed strings and their arguments, then pass them to sendTracking.
 * Some strings end with "SOL" or "TOL", chosen by whether the base activity context is a phone.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class GATracker {

	/**
	 * These four values call getTolOrSol once, when the class is initialised, so they keep the
	 * phone or tablet suffix of that moment, and the base activity context must be available then.
	 * Methods that call getTolOrSol directly re-evaluate it on each call.
	 */
	private static final String READ_TWIXL_ARTICLE_CATEGORY = "Read Article " + getTolOrSol();
	private static final String READ_TWIXL_PAGE_CATEGORY = "Read Page " + getTolOrSol();
	private static final String READ_TWIXL_ASSET_CATEGORY = "Show Asset " + getTolOrSol();
	private static final String TWIXL_ACTION = getTolOrSol();
	//===========================================================================================
	// Open
	//===========================================================================================
	private static final String OPEN_PUBLICATION_CATEGORY = "Open Publication";
	private static final String PDF_ACTION = "PDF";
	private static final String URL_ACTION = "URL";
	private static final String EMAIL_ACTION = "E-mail";
	private static final String AUDIO_ACTION = "Audio";
	private static final String VIDEO_ACTION = "Video";
	//===========================================================================================
	// Read Article
	//===========================================================================================
	private static final String READ_PDF_ARTICLE_CATEGORY = "Read Article TXT";

	//===========================================================================================
	// Read Page PDF
	//===========================================================================================
	private static final String READ_PDF_PAGE_CATEGORY = "Read Page PDF";

	//===========================================================================================
	// Read Verrijking PDF
	//===========================================================================================
	private static final String VIEW_RESOURCE_COLLECTION_CATEGORY = "Verrijkingen PDF";
	private static final String PHOTO_SLIDER_ACTION = "Photoslider";
	private static final String VERRIJKING_ACTION = "Verrijking";

	private static final String PUSH_CATEGORY = "Push";
	private static final String OPEN_OTHER_APP_CATEGORY = "Open Andere App";
	private static final String OPEN_APP_CATEGORY = "Open App";
	private static final String OPEN_TAB_CATEGORY = "Open Tab";
	private static final String APP_ACTIONS_CATEGORY = "App";
	private static final String JUMP_PAGE_ACTION = "Jump page";
	private static final String PUSH_ACTION_OPINIE = "Opinie";
	private static final String PUSH_ACTION_ARTICLE = "Artikel";

	private static final String SELECT_EDITION_ACTION = "Kies Editie Knop";
	private static final String ALREADY_SUBSCRIBED_ACTION = "Reeds Geabonneerd Knop";
	private static final String HELP_ACTION = "Help Knop";
	private static final String OPEN_TWIXL_LAYOUT_ACTION = "Open " + getTolOrSol() + " Knop";
	private static final String OPEN_PDF_LAYOUT_ACTION = "Open PDF Knop";
	private static final String DELETE_PUBLICATION_ACTION = "Wis publicatie Knop";
	private static final String BUY_SINGLE_EDITION_ACTION = "Koop Los Nummer Knop";
	private static final String BUY_SUBSCRIPTION_ACTION = "Koop Abonnement Knop";

	private static final String IN_APP_ACTIONS_CATEGORY = "Aankopen";

	private static final String SHARE_ARTICLE_ACTION = "Deel Artikel";



	private static final String OPEN_OFFLINE_ACTION = "Offline";

	private static final String ZIP_FILENAME = "Zip File";

	private static final String ECOMMERCE = "Ecommerce";
	private static final String PURCHASE = "Purchase";

	/**
	 * Static but filled by the constructor, so it stays null until getInstance has run once.
	 */
	private static ArrayList<Tracker> trackers;
	private static GATracker instance;

	/**
	 * Returns "SOL" when the base activity context is a phone and "TOL" otherwise.
	 */
	private static String getTolOrSol() {
		return Utils.isPhone(RMGApplication.getInstance().getBaseActivityContext()) ? "SOL" : "TOL";
	}

	/**
	 * Adds the global tracker before the clone-specific one, which fixes the order in which every
	 * hit is sent.
	 */
	private GATracker() {
		trackers = new ArrayList<Tracker>();
		trackers.add(RMGApplication.getInstance().getGlobalTracker());
		trackers.add(RMGApplication.getInstance().getCloneSpecificTracker());
	}

	/**
	 * Lazily creates the single instance; the trackers are read from the application only on that
	 * first call.
	 */
	public static GATracker getInstance() {
		if (instance == null) {
			instance = new GATracker();
		}
		return instance;
	}

	//===============================================================================================
	// Open Publication
	//===============================================================================================

	public void trackOpenPdf(String cloneId) {
		// The label is the clone id, and the screen name is "Read PDF " followed by it.
		sendTracking(OPEN_PUBLICATION_CATEGORY, "PDF", cloneId,
			"Read PDF " + cloneId);
	}

	public void trackOpenTwixl(String cloneId) {
		// No space is placed between the suffix and the clone id, so on a phone with clone id "12"
		// the screen name is "Read SOL12".
		sendTracking(OPEN_PUBLICATION_CATEGORY, TWIXL_ACTION, cloneId,
			"Read " + getTolOrSol() + cloneId);
	}

	/**
	 * The category embeds the file name, and the action is the caller's category. The label joins
	 * action, label and target with underscores, so "open", "p" and "x" give "open_p_x".
	 */
	public void trackRead(String fileName, String category, String action, String label, String target) {
		sendTracking("Read Article " + fileName,
			category, action + "_" + label + "_" + target,
			"Read Article " + fileName + " " + category);
	}

	public void trackReadArticle(String articlePath, String action) {
		sendTracking(READ_PDF_ARTICLE_CATEGORY, articlePath, action,
			"Read article " + articlePath);
	}

	public void trackReadPdfPage(String zipFileName, int pageNr) {
		// pageNr becomes the label by string concatenation, so 3 becomes "3".
		sendTracking(READ_PDF_PAGE_CATEGORY, zipFileName, pageNr + "", "Read PDF page " +
			pageNr + " " + zipFileName);
	}

	public void trackReadTwixlArticle(String action, String twixlArticleName) {
		sendTracking(READ_TWIXL_ARTICLE_CATEGORY, action, twixlArticleName,
			"Read " + getTolOrSol() + " article " + twixlArticleName + " " + action);
	}

	public void trackReadTwixlPage(String action, String twixlArticleName, int pageNr) {
		// The label joins article name and page number with a space, so "intro" and 2 give "intro
		// 2".
		sendTracking(READ_TWIXL_PAGE_CATEGORY, action, twixlArticleName + " " + pageNr, "Read " + getTolOrSol() + " page " + pageNr + " in article " + twixlArticleName + " " + action);
	}

	public void trackReadTwixlAsset(String action, String twixlArticleName, String pageName, String assetName) {
		sendTracking(READ_TWIXL_ASSET_CATEGORY, action, twixlArticleName + " " + pageName, "Show " + getTolOrSol() + " asset " + assetName + " on page " + pageName + " in article " + twixlArticleName + " " + action);
	}

	public void trackReadTwixlAsset(String action, String twixlArticleName, String pageName, String assetPath, String assetType) {
		// Overload that also records the asset type, which prefixes the label as "Asset type 'T'-"
		// before the article and page names.
		sendTracking(READ_TWIXL_ASSET_CATEGORY, action, "Asset type '" + assetType + "'-" + twixlArticleName + " " + pageName, "Show " + getTolOrSol() + " asset type '" + assetType + "', asset path " + assetPath + ", on page " + pageName + " in article " + twixlArticleName + " " + action);
	}

	//===============================================================================================
	// Open OPEN_VERRIJKING
	//===============================================================================================

	public void trackForVideo(String articlePageName, int pageNr) {
		// The four enrichment methods share this category and the "name page" label pattern,
		// differing only in action. The screen name omits the page number.
		sendTracking(VIEW_RESOURCE_COLLECTION_CATEGORY, VIDEO_ACTION, articlePageName + " " + pageNr,
			"Toon verrijking " + articlePageName);
	}

	public void trackForPhotos(String articlePageName, int pageNr) {
		sendTracking(VIEW_RESOURCE_COLLECTION_CATEGORY, PHOTO_SLIDER_ACTION, articlePageName + " " +
			pageNr, "Toon verrijking " + articlePageName);
	}

	public void trackForAudio(String articlePageName, int pageNr) {
		sendTracking(VIEW_RESOURCE_COLLECTION_CATEGORY, AUDIO_ACTION, articlePageName + " " + pageNr,
			"Toon verrijking " + articlePageName);
	}

	public void trackForVerrijking(String articlePageName, int pageNr) {
		sendTracking(VIEW_RESOURCE_COLLECTION_CATEGORY, VERRIJKING_ACTION, articlePageName + " " +
			pageNr, "Toon verrijking " + articlePageName);
	}

	public void trackClickOnUrl(String articlePageName, int pageNr, String target) {
		// The target is appended to the label after the page number.
		sendTracking(VIEW_RESOURCE_COLLECTION_CATEGORY, URL_ACTION, articlePageName + " " + pageNr +
			" " + target, "Open URL " + articlePageName);
	}

	public void trackClickJumpPage(String articlePageName, int pageNr, int pageToJump) {
		// The label holds the current page and then the target page, so "cover", 1 and 5 give
		// "cover 1 5".
		sendTracking(VIEW_RESOURCE_COLLECTION_CATEGORY, JUMP_PAGE_ACTION, articlePageName + " " +
			pageNr + " " + pageToJump, "Ga naar pagina " + articlePageName);
	}

	public void trackClickOnEmail(String dialogTitle, String emailTo, String emailSubject) {
		sendTracking(VIEW_RESOURCE_COLLECTION_CATEGORY, EMAIL_ACTION, dialogTitle + " " + emailTo +
			" " + emailSubject, "Stuur mail " + dialogTitle);
	}

	public void trackOpinionPushMessage(String fileName, String attachedFilePath) {
		// Here the action holds the file details and the label holds the fixed push type. No
		// screen name is set.
		sendTracking(PUSH_CATEGORY, fileName + "-" + attachedFilePath, PUSH_ACTION_OPINIE, null);
	}

	public void trackArticlePushMessage(String fileName, String articlePath) {
		sendTracking(PUSH_CATEGORY, fileName + " " + articlePath, PUSH_ACTION_ARTICLE, null);
	}

	/**
	 * Sets the screen name only around the screen-view hit and clears it afterwards, so later
	 * event hits on that tracker do not inherit it.
	 */
	public void trackOpenScreen(String screenName) {
		for (Tracker tracker : trackers) {
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
			tracker.setScreenName(null);
		}
	}

	public void trackOpenMoreAboutUsMagazine(String appOpenTo) {
		// The label is empty, and the app name doubles as the screen name.
		sendTracking(OPEN_OTHER_APP_CATEGORY, appOpenTo, "", appOpenTo);
	}

	public void trackLaunchAppOffline() {
		// Passing null skips setting a screen name for this hit.
		sendTracking(OPEN_APP_CATEGORY, OPEN_OFFLINE_ACTION, "", null);
	}

	public void trackSelectRegioKWPressed() {
		// The button methods from here on all use the "App" category with an empty label and the
		// action text as the screen name.
		sendTracking(APP_ACTIONS_CATEGORY, SELECT_EDITION_ACTION, "", SELECT_EDITION_ACTION);
	}

	public void trackAlreadySubscribedPressed() {
		sendTracking(APP_ACTIONS_CATEGORY, ALREADY_SUBSCRIBED_ACTION, "", ALREADY_SUBSCRIBED_ACTION);
	}

	public void trackHelpPressed() {
		sendTracking(APP_ACTIONS_CATEGORY, HELP_ACTION, "", HELP_ACTION);
	}

	public void trackSelectTwixlReaderPressed() {
		sendTracking(APP_ACTIONS_CATEGORY, OPEN_TWIXL_LAYOUT_ACTION, "", OPEN_TWIXL_LAYOUT_ACTION);
	}

	public void trackSelectPdfReaderPressed() {
		sendTracking(APP_ACTIONS_CATEGORY, OPEN_PDF_LAYOUT_ACTION, "", OPEN_PDF_LAYOUT_ACTION);
	}

	public void trackDeletePublicationPressed() {
		sendTracking(APP_ACTIONS_CATEGORY, DELETE_PUBLICATION_ACTION, "", DELETE_PUBLICATION_ACTION);
	}

	public void trackBuySingleEditionPressed() {
		sendTracking(APP_ACTIONS_CATEGORY, BUY_SINGLE_EDITION_ACTION, "", BUY_SINGLE_EDITION_ACTION);
	}

	public void trackBuySubscriptionPressed() {
		sendTracking(APP_ACTIONS_CATEGORY, BUY_SUBSCRIPTION_ACTION, "", BUY_SUBSCRIPTION_ACTION);
	}

	/**
	 * Sends one e-commerce event per tracker with a single product whose category depends on
	 * isSubscription. Revenue equals the item price, and the transaction id is the fixed
	 * "Purchase" value.
	 */
	public void trackBuyItem(String itemName, double itemPrice, boolean isSubscription) {
		Product product = new Product().setName(itemName)
			.setCategory(isSubscription ? "Abonnementen" : "Losse Verkoop")
			.setPrice(itemPrice)
			.setQuantity(1);
		ProductAction productAction = new ProductAction(ECOMMERCE)
			.setTransactionId(PURCHASE)
			.setTransactionRevenue(itemPrice)
			.setTransactionTax(0.0) // The total tax for this transaction.
			.setTransactionShipping(0.0); // The total shipping amount for this transaction.
		for (Tracker tracker : trackers) {
			tracker.send(new HitBuilders.EventBuilder().setCategory(IN_APP_ACTIONS_CATEGORY).setAction(PURCHASE).addProduct(product).setProductAction(productAction).build());
		}
	}

	public void trackShareArticle(String networkName, String articleTitle, String articlePath) {
		for (Tracker tracker : trackers) {
			// The target is the article title and path joined by a space.
			tracker.send(new HitBuilders.SocialBuilder().setNetwork(networkName).setAction(SHARE_ARTICLE_ACTION)
				.setTarget(articleTitle + " " + articlePath).build());
		}
	}

	/**
	 * For each tracker, sets the screen name when one is given, sends the event, then always
	 * resets the screen name to null so it does not carry over to the next hit on that tracker.
	 */
	private void sendTracking(String category, String action, String label, String screenName) {
		for (Tracker tracker : trackers) {
			if (screenName != null) {
				tracker.setScreenName(screenName);
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
			tracker.setScreenName(null);
		}
	}
}
