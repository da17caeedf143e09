package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The reader's web browser, started as PdfActivity starts it for a PDF's web link: it loads the
 * URL, says it is loading, then shows the page's title, and its menu follows the loading.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {

    @Test
    public void loadsTheUrlAndShowsThePageTitleAndMenu() throws Exception {
        // Robolectric loads nothing. ShadowWebView only records the URL.
        String url = "http://127.0.0.1:8080/sample.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TMWebBrowserActivity.class);
        intent.putExtra("url", url);
        // The flag as PdfActivity sets it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TMWebBrowserActivity browser = Robolectric.buildActivity(TMWebBrowserActivity.class, intent).setup().get();
        ReaderTestSupport.settle();

        ViewGroup content = browser.findViewById(android.R.id.content);
        // The WebView is the first child of the content root's first child.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The title shown before the engine reports any page.
        assertEquals("Loading…", browser.getSupportActionBar().getTitle().toString());
        Menu menu = ((Toolbar) browser.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertEquals("Back", menu.findItem(0).getTitle());

        // the page as the web engine reports it: while it loads, Stop replaces Reload (the menu
        // is made anew on each change; ids: 0 back, 2 reload, 3 stop)
        shadow.getWebViewClient().onPageStarted(web, url, null);
        ReaderTestSupport.settle();
        assertTrue(menu.findItem(3).isVisible());
        assertFalse(menu.findItem(2).isVisible());
        shadow.getWebChromeClient().onReceivedTitle(web, "Sample page");
        shadow.getWebViewClient().onPageFinished(web, url);
        ReaderTestSupport.settle();
        assertEquals("Sample page", browser.getSupportActionBar().getTitle().toString());
        assertTrue(menu.findItem(2).isVisible());
        assertFalse(menu.findItem(3).isVisible());
        // Back stays disabled with no history.
        assertFalse(menu.findItem(0).isEnabled());

        // Id 2 is Reload.
        menu.performIdentifierAction(2, 0);
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void aLinkThatOpensANewWindowLoadsInTheBrowser() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TMWebBrowserActivity.class).putExtra("url", "http://127.0.0.1:8080/sample.html");
        TMWebBrowserActivity browser = Robolectric.buildActivity(TMWebBrowserActivity.class, intent).setup().get();
        WebView web = ReaderTestSupport.find(browser.findViewById(android.R.id.content), WebView.class);
        ShadowWebView shadow = shadowOf(web);
        // a tap on a link with target="_blank": the engine asks for a new window
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1:8080/other.html"));
        // Not a dialog, started by a user gesture, with no result message.
        shadow.getWebChromeClient().onCreateWindow(web, false, true, null);
        assertEquals("http://127.0.0.1:8080/other.html", shadow.getLastLoadedUrl());
    }
}
