package com.allalin.androidreader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allalin.androidreader.LandingActivity;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The PDF link on the sample publication's first page opens PdfActivity on WebResources/sample.pdf
 * (3 pages; outline Introduction, Chapter with a nested Section; a web link on page 1). Native
 * graphics as in StandaloneStartTest: the same sandbox, where the unzip's native library is loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfActivityTest {

    @Test
    public void pdfLinkOpensThePdfWithItsOutlineAndLinks() throws Exception {
        ReaderTestSupport.deliverObb(RuntimeEnvironment.getApplication());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ReaderTestSupport.settle();
        TwixlReaderAndroidActivity reader = ReaderTestSupport.followStart(landing, TwixlReaderAndroidActivity.class).get();
        ReaderTestSupport.settle();

        // the PDF link area on page 1: x 64, y 192, 640 x 96 in the 768 x 1024 layout
        tap(reader.getScrollView(ReaderApplication.currentArticle),
                ReaderApplication.offsetX + 384 * ReaderApplication.scale, ReaderApplication.offsetY + 240 * ReaderApplication.scale);
        PdfActivity pdf = ReaderTestSupport.followStart(reader, PdfActivity.class).get();
        ReaderTestSupport.settle();
        assertEquals("sample.pdf", pdf.getSupportActionBar().getTitle().toString());
        ReaderView document = (ReaderView) ((ViewGroup) pdf.findViewById(R.id.rlViewer)).getChildAt(0);
        assertEquals(3, document.getPageCount());

        // the outline menu (action bar button, menu item id 0) lists the top-level entries;
        // picking one goes to its page
        pdf.findViewById(0).performClick();
        ReaderTestSupport.settle();
        RecyclerView menu = pdf.findViewById(R.id.pdfMenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(3, menu.getAdapter().getItemCount()); // Introduction, Chapter, a spacer (not the nested Section)
        View chapter = menu.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Chapter", ((TextView) chapter.findViewById(R.id.menuTextview)).getText().toString());
        chapter.performClick();
        assertEquals(1, document.getPageIdx());
        assertEquals(View.INVISIBLE, menu.getVisibility());

        // back on page 1, a tap on the link (the middle of the page) opens its web page
        pdf.findViewById(0).performClick();
        ReaderTestSupport.settle();
        menu.findViewHolderForAdapterPosition(0).itemView.performClick();
        tap(document, document.getWidth() / 2f, document.getHeight() / 2f);
        Intent web = shadowOf(pdf).getNextStartedActivity();
        assertEquals(TMWebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/sample.html", web.getStringExtra("url"));
        assertTrue(pdf.getSupportActionBar().isShowing());
    }

    @Test
    public void aTapOffTheLinksTogglesTheBarAndHidesTheOutline() throws Exception {
        PdfActivity pdf = open(new File(ReaderTestSupport.SAMPLE, "WebResources/sample.pdf"));
        pdf.findViewById(0).performClick();
        ReaderView document = (ReaderView) ((ViewGroup) pdf.findViewById(R.id.rlViewer)).getChildAt(0);

        // below the landscape page, which is fitted in the middle of the tall view
        tap(document, document.getWidth() / 2f, document.getHeight() - 1);
        assertFalse(pdf.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, pdf.findViewById(R.id.pdfMenu).getVisibility());
        assertNull(shadowOf(pdf).getNextStartedActivity());
        tap(document, document.getWidth() / 2f, document.getHeight() - 1);
        assertTrue(pdf.getSupportActionBar().isShowing());
    }

    @Test
    public void anUnreadableFileOpensWithoutPagesOrOutline() throws Exception {
        PdfActivity pdf = open(new File("target/no-such.pdf"));
        ReaderView document = (ReaderView) ((ViewGroup) pdf.findViewById(R.id.rlViewer)).getChildAt(0);
        assertEquals(0, document.getPageCount());
        assertNull(pdf.findViewById(0));
        assertEquals(0, ((RecyclerView) pdf.findViewById(R.id.pdfMenu)).getAdapter().getItemCount());
    }

    private static PdfActivity open(File file) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class)
                .putExtra("path", file.getAbsolutePath()).putExtra("pdfName", file.getName()).putExtra("pdfPassword", "");
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        ReaderTestSupport.settle();
        return pdf;
    }

    private static void tap(View view, double x, double y) {
        ReaderTestSupport.tap(view, (float) x, (float) y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }
}
