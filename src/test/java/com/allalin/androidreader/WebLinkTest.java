package com.allalin.androidreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The web links of the sample's first page, tapped where publication.xml puts them: the mailto
 * link opens mail, the web link opens the embedded browser on its URL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebLinkTest {

    @Test
    public void tappedLinksOpenMailAndTheEmbeddedBrowser() throws Exception {
        // The sample's expansion file must be in place before the landing activity starts.
        ReaderTestSupport.deliverObb(RuntimeEnvironment.getApplication());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ReaderTestSupport.settle();
        // The landing activity starts the reader once it has the publication.
        TwixlReaderAndroidActivity reader = ReaderTestSupport.followStart(landing, TwixlReaderAndroidActivity.class).get();
        ReaderTestSupport.settle();

        // mailto link: x 64, y 320, 640 x 96
        tap(reader, 64 + 320, 320 + 48);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"reader@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sample publication", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // web link: x 64, y 64, 640 x 96
        tap(reader, 64 + 320, 64 + 48);
        assertTrue(reader.EmbeddedWebviewerShown);
        View browser = reader.mEmbeddedWebview;
        assertTrue(browser.isShown());
        ViewGroup page = browser.findViewById(R.id.main_content);
        WebView web = (WebView) page.getChildAt(0);
        assertEquals("http://127.0.0.1:8080/sample.html", shadowOf(web).getLastLoadedUrl());
        // the page shows between the top bar (Done) and, on a phone, the bottom bar of buttons
        View topbar = browser.findViewById(R.id.rlWebviewTopbar);
        View back = browser.findViewById(R.id.bWebviewBack);
        assertEquals(topbar.getBottom(), top(page) - top(browser));
        // The page ends exactly where the bottom bar's Back button begins.
        assertEquals(top(back), top(page) + page.getHeight());
        assertEquals(page.getHeight(), web.getMeasuredHeight());
        // Back lives in the bottom bar, not the top bar.
        assertNull(topbar.findViewById(R.id.bWebviewBack));
    }

    /** A finger tap at (x, y) of the 768x1024 page. */
    private static void tap(TwixlReaderAndroidActivity reader, double x, double y) throws Exception {
        // Page to screen: offset + coordinate × scale. For example, scale 1.5 and offset 0 map x
        // 384 to 576.
        float sx = (float) (ReaderApplication.offsetX + x * ReaderApplication.scale);
        float sy = (float) (ReaderApplication.offsetY + y * ReaderApplication.scale);
        // Dispatched at the decor view, so the whole view tree routes the touch.
        View root = reader.getWindow().getDecorView();
        ReaderTestSupport.tap(root, sx, sy);
        ReaderTestSupport.settle();
    }

    private static int top(View v) {
        int[] xy = new int[2];
        // Window coordinates, so tops of views in different parents compare directly.
        v.getLocationInWindow(xy);
        return xy[1];
    }
}
