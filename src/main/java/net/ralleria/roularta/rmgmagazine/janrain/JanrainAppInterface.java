package net.ralleria.roularta.rmgmagazine.janrain;

import android.webkit.JavascriptInterface;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.UserInfo;

/**
 * The JavaScript bridge of the sign-in page, exposed to it as "AndroidHost". When the user has
 * logged in, the page calls
 * {@code AndroidHost.onLogin(accessToken, refreshToken, expiresIn, userInfo, policyCheckInfo)}
 * (userInfo: the user's profile as JSON text, e.g. with "email" and "uuid"). The values go into
 * RMGApplication's userInfo (saved later, with the access check's answer), then the listener is
 * told, on the main thread.
 */
public class JanrainAppInterface {

    private final HomeActivity activity;
    private final LoginPerformedListener listener;

    public JanrainAppInterface(HomeActivity activity, LoginPerformedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @JavascriptInterface
    public void onLogin(String accessToken, String refreshToken, String expiresIn, String userInfo,
            String policyCheckInfo) {
        // The fields are written here, before the listener is posted, so onLoginPerformed sees all
        // five values.
        UserInfo info = RMGApplication.getInstance().userInfo;
        info.accessToken = accessToken;
        info.refreshToken = refreshToken;
        info.expiresIn = expiresIn;
        info.userInfo = userInfo;
        info.policyCheckInfo = policyCheckInfo;
        // The listener works on views, so it must run on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onLoginPerformed();
            }
        });
    }
}
