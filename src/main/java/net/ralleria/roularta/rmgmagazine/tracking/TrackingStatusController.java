/*
 * Lazily created singleton that settles the only-track-Firebase flag once, when it is first
 * constructed. A non-null value from the web service is taken and saved to shared preferences.
 * Otherwise the saved value is used. The flag then stays fixed for the life of the instance.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

public class TrackingStatusController {
    private static TrackingStatusController mInstance;
    /**
     * Kept boxed so that a null from the web service can be told apart from false.
     */
    private Boolean isOnlyTrackFirebase;


    private TrackingStatusController() {
        isOnlyTrackFirebase = WebservicesController.isOnlyTrackFirebase();
        if (isOnlyTrackFirebase == null) {
            // fall back to the stored value
            isOnlyTrackFirebase = SharedPreferencesManager.getOnlyTrackFirebase(RMGApplication.getAppContext());
        } else {
            // Saving the value lets a later construction that gets null from the web service reuse
            // the last known flag.
            SharedPreferencesManager.setOnlyTrackFirebase(RMGApplication.getAppContext(), isOnlyTrackFirebase);
        }

    }

    public static TrackingStatusController getInstance() {
        if (mInstance == null) {
            mInstance = new TrackingStatusController();
        }
        return mInstance;
    }

    public Boolean isOnlyTrackFirebase() {
        return isOnlyTrackFirebase;
    }
}
