/*
 * Sends each app event to as many as three trackers: GATracker, RoulartaDataWarehouse and
 * FirebaseController. Every method reads TrackingStatusController's only-Firebase flag at call
 * time. When the flag is set, the GATracker and RoulartaDataWarehouse calls are skipped, but any
 * FirebaseController call still runs. Callers pass raw event data, and this class picks the
 * argument order for each tracker and the fixed Firebase labels. Several methods reach only
 * GATracker or send no Firebase event, so with the flag set they record nothing, while trackFAQ
 * reaches only FirebaseController.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class GlobalTracker {

    /**
     * Created lazily by getInstance and kept for the process. The class has no other state, so it
     * acts only through the other trackers' singletons.
     */
    private static GlobalTracker instance;
    

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static GlobalTracker getInstance(){
        if(instance == null) instance = new GlobalTracker();
        return instance;
    }

    /**
     * The flag is read afresh on each call, so a change in TrackingStatusController applies to the
     * next event without recreating this object.
     */
    private boolean onlyTrackFirebase(){
        return TrackingStatusController.getInstance().isOnlyTrackFirebase();
    }

    /**
     * publication must be non-null. Its key goes to the two non-Firebase trackers, and the object
     * itself goes to FirebaseController with the fixed format "pdf".
     */
    public void trackOpenPdf(Context context, Publication publication, String category, String origin, String audience) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackOpenPdf(publication.getPublicationKey());

            RoulartaDataWarehouse.getInstance(context).trackOpenPdf(context, publication.getPublicationKey());
        }

        FirebaseController.getInstance().editionOpen(publication, category, "pdf", origin, audience);
    }

    public void trackOpenTwixl(Context context, Publication publication, String category, String origin, String audience) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackOpenTwixl(publication.getPublicationKey());

            RoulartaDataWarehouse.getInstance(context).trackOpenTwixl(context, publication.getPublicationKey());
        }

        // The format label depends on the device: "SOL" when Utils.isPhone is true, "TOL"
        // otherwise. RoulartaDataWarehouse makes the same phone/tablet split when it picks its
        // action code.
        FirebaseController.getInstance().editionOpen(publication, category, Utils.isPhone(context) ? "SOL" : "TOL", origin, audience);
    }

    /**
     * Package-private. It sends GATracker's trackRead with a label and never calls
     * RoulartaDataWarehouse. Both this method and trackViewArticle send the same "ArticleView"
     * Firebase action, passing itemKeys and itemValues through unchanged.
     */
    void trackView(ArrayList<String> itemKeys, ArrayList<Bundle> itemValues, String type, String value, String authorString, String category, String label, String origin, String audience) {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackRead(authorString, category, label, origin, audience);

        FirebaseController.getInstance().articleAction("ArticleView", itemKeys, itemValues, category, type, value, origin, audience, authorString);
    }

    void trackViewArticle(Context context, ArrayList<String> itemKeys, ArrayList<Bundle> itemValues, String type, String value, String authorString, String category, String origin, String audience) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackReadArticle(category, origin);

            // origin fills RoulartaDataWarehouse's publication-name slot, so it becomes the asset
            // of the READ-ART URL.
            RoulartaDataWarehouse.getInstance(context).trackReadArticle(context, origin);
        }

        FirebaseController.getInstance().articleAction("ArticleView", itemKeys, itemValues, category, type, value, origin, audience, authorString);
    }

    /**
     * Sends no Firebase event. The warehouse asset is origin and originName joined by an
     * underscore, while GATracker gets the page number instead of originName.
     */
    public void trackReadPdfPage(Context context, String origin, int pageNumber, String originName) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackReadPdfPage(origin, pageNumber);

            RoulartaDataWarehouse.getInstance(context).trackReadPdfPage(context, origin, originName);
        }
    }

    public void trackReadTwixlArticle(String category, String origin){
        if(!onlyTrackFirebase()) GATracker.getInstance().trackReadTwixlArticle(category, origin);
    }

    public void trackReadTwixlPage(Context context, String category, String origin, int pageNumber, String originName){
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackReadTwixlPage(category, origin, pageNumber);

            // The argument order makes the warehouse asset category, originName and pageNumber
            // joined by underscores. For example, "News", "cover" and 3 give "News_cover_3", sent
            // under READ-SOL or READ-TABL depending on the device.
            RoulartaDataWarehouse.getInstance(context).trackReadTwixlPage(context, category, originName, pageNumber);
        }
    }

    public void trackReadTwixlAsset(String category, String type, String value, String slug) {
        // The early return matches the guarded blocks elsewhere: with only-Firebase set, nothing
        // is sent.
        if (onlyTrackFirebase()) return;
        GATracker.getInstance().trackReadTwixlAsset(category, type, value, slug);
    }





    /**
     * trackForVideo, trackForPhotos and trackForAudio share one shape. pageNumber goes only to
     * GATracker, slug and publicationName go only to the warehouse, and Firebase gets a fixed
     * click label with "Asset" whatever the flag.
     */
    public void trackForVideo(Context context, String category, int pageNumber, String slug, String publicationName) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackForVideo(category, pageNumber);

            RoulartaDataWarehouse.getInstance(context).trackForVideo(context, category, slug, publicationName);
        }

        FirebaseController.getInstance().registerClick("Video", "Asset");
    }

    public void trackForPhotos(Context context, String category, int pageNumber, String slug, String publicationName) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackForPhotos(category, pageNumber);

            RoulartaDataWarehouse.getInstance(context).trackForPhotos(context, category, slug, publicationName);
        }

        FirebaseController.getInstance().registerClick("Picture", "Asset");
    }

    public void trackForAudio(Context context, String category, int pageNumber, String slug, String publicationName) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackForAudio(category, pageNumber);

            RoulartaDataWarehouse.getInstance(context).trackForAudio(context, category, slug, publicationName);
        }

        FirebaseController.getInstance().registerClick("Audio", "Asset");
    }

    /**
     * Unlike the three methods above it, this one sends no Firebase click.
     */
    public void trackForVerrijking(Context context, String category, int pageNumber, String slug, String publicationName) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackForVerrijking(category, pageNumber);

            RoulartaDataWarehouse.getInstance(context).trackForVerrijking(context, category, slug, publicationName);
        }
    }

    public void trackClickOnUrl(Context context, String category, int pageNumber, String slug, String publicationName) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackClickOnUrl(category, pageNumber, slug);

            RoulartaDataWarehouse.getInstance(context).trackClickUrl(context, category, publicationName, slug);
        }

        FirebaseController.getInstance().registerClick("url", "Asset");
    }

    /**
     * GATracker gets both the old and the new page. The warehouse gets only newPage, with name as
     * the publication part of its asset.
     */
    public void trackClickJumpPage(Context context, String category, int pageNumber, int newPage, String name) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackClickJumpPage(category, pageNumber, newPage);

            RoulartaDataWarehouse.getInstance(context).trackClickJump(context, category, name, newPage);
        }

        FirebaseController.getInstance().registerClick("jumppage", "Asset");
    }

    /**
     * address fills the warehouse's slug slot, so its asset reads category, address,
     * publicationName. GATracker receives slug instead of address.
     */
    public void trackClickOnEmail(Context context, String category, String slug, String publicationName, String address) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackClickOnEmail(category, slug, publicationName);

            RoulartaDataWarehouse.getInstance(context).trackClickEmail(context, category, address, publicationName);
        }

        FirebaseController.getInstance().registerClick("email", "Asset");
    }





    /**
     * The warehouse takes publicationName before category, the reverse of this method's
     * parameters. Opinion and article pushes produce the identical warehouse URL and differ only
     * in the GATracker call and the Firebase label.
     */
    public void trackOpinionPushMessage(Context context, String category, String publicationName) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackOpinionPushMessage(category, publicationName);

            RoulartaDataWarehouse.getInstance(context).trackOpinionPush(context, publicationName, category);
        }

        FirebaseController.getInstance().registerClick("opiniepush", "Asset");
    }

    public void trackArticlePushMessage(Context context, String category, String publicationName) {
        if(!onlyTrackFirebase()) {
            GATracker.getInstance().trackArticlePushMessage(category, publicationName);

            RoulartaDataWarehouse.getInstance(context).trackArticlePush(context, publicationName, category);
        }

        FirebaseController.getInstance().registerClick("articlepush", "Asset");
    }

    /**
     * This method and the argument-free button methods below that have no Firebase line reach only
     * GATracker, so with only-Firebase set they record nothing.
     */
    public void trackOpenScreen(String screenName) {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackOpenScreen(screenName);
    }

    public void trackOpenMoreAboutUsMagazine(String magazineName) {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackOpenMoreAboutUsMagazine(magazineName);
    }

    public void trackLaunchAppOffline() {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackLaunchAppOffline();
    }


    public void trackSelectRegioKWPressed() {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackSelectRegioKWPressed();
    }

    public void trackAlreadySubscribedPressed() {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackAlreadySubscribedPressed();

        FirebaseController.getInstance().registerClick("knop", "ik ben al abonnee");
    }

    public void trackHelpPressed() {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackHelpPressed();

        FirebaseController.getInstance().registerClick("help", "");
    }

    public void trackSelectTwixlReaderPressed() {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackSelectTwixlReaderPressed();
    }

    public void trackSelectPdfReaderPressed() {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackSelectPdfReaderPressed();
    }

    public void trackDeletePublicationPressed() {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackDeletePublicationPressed();
    }

    /**
     * editionNumber, editionPrice and currency go only to FirebaseController. The GATracker call
     * takes no arguments.
     */
    public void trackBuySingleEditionPressed(String editionNumber, String editionPrice, String currency) {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackBuySingleEditionPressed();

        FirebaseController.getInstance().productSell(editionNumber, editionPrice, currency);
    }

    public void trackBuySubscriptionPressed() {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackBuySubscriptionPressed();

        FirebaseController.getInstance().registerClick("knop", "abonneer nu");
    }

    public void trackBuyItem(String itemName, double itemPrice, boolean isSubscription) {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackBuyItem(itemName, itemPrice, isSubscription);

        // String.valueOf gives Java's double text: 4.99 becomes "4.99" and 5 becomes "5.0". The
        // third slot carries "abo" or "magazine" rather than a currency code.
        FirebaseController.getInstance().productSell(itemName, String.valueOf(itemPrice), isSubscription ? "abo" : "magazine");

        // A subscription purchase also logs a click, so it produces two Firebase events.
        if(isSubscription) FirebaseController.getInstance().registerClick("abonneer nu", "body");
    }

    public void trackShareArticle(String userChoice, String articleTitle, String publicationName) {
        if(!onlyTrackFirebase()) GATracker.getInstance().trackShareArticle(userChoice, articleTitle, publicationName);

        // userChoice must be non-null. Only the exact, case-sensitive "Twitter" maps to "tweet".
        // Any other value, such as "twitter" or "Mail", maps to "share".
        FirebaseController.getInstance().shareAction(userChoice, userChoice.equals("Twitter") ? "tweet" : "share");
    }

    /**
     * Firebase only. Like the other Firebase calls, it does not depend on the only-Firebase flag.
     */
    public void trackFAQ() {
        FirebaseController.getInstance().registerClick("faq", "body");
    }
}
