package net.ralleria.roularta.rmgmagazine.janrain;

/**
 * Addresses of the web sign-in: the log-in page the dialog opens, and the token refresh page the
 * sign-in flow may pass through. Pages under either address stay in the sign-in web view.
 */
public class JanrainWebViewConfiguration {

    /**
     * Either address left null takes no part in keeping pages in the web view.
     */
    public String webViewClientLoginUrl;
    public String webViewClientRefreshUrl;
}
