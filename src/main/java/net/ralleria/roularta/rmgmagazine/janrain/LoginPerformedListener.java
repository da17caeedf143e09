package net.ralleria.roularta.rmgmagazine.janrain;

/**
 * Follows the web log-in: told when the sign-in page has handed over the tokens, then given the
 * raw answer of the user-info web service (WebservicesController.getUserInfo).
 */
public interface LoginPerformedListener {

    /** The sign-in page logged the user in; the tokens are in RMGApplication's userInfo. */
    void onLoginPerformed();

    /** The user-info answer for the stored access token; "" when there was none. */
    void onWebservicePerformed(String response);
}
