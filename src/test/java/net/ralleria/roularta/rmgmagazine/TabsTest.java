/*
 * Robolectric tests of the home and more-info tabs. Each test launches HomeActivity through
 * AppTestSupport and reaches a tab's views through the fragments held by its pager adapter. Covers
 * are compared with a cover.png file read from the repository's stubs/backend-data tree: the two
 * pictures must match in the colour of their centre pixel. rows turns a contents ListView into
 * strings of its visible texts, so whole lists can be compared with a single assertEquals. One
 * test restarts the backend rule on a copy of the data, made in a TemporaryFolder, from which one
 * issue has been deleted.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.HomeFragmentPagerAdapter;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.HomeScreenDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.BackendServer;

/** The home and more-info tabs as the app's start shows them, with the backend stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * JUnit sets up the backend rule around each test. The test that restarts it calls restart on
     * this same field.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();
    /**
     * JUnit deletes the TemporaryFolder after each test, together with the copied backend data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void homeTabShowsNewestIssueCoverAndOpensAndClosesItsContents() throws IOException {
        HomeActivity home = AppTestSupport.launch().get();
        // settleImages runs before the cover is checked, so the drawable is loaded by the time
        // assertShows reads it.
        AppTestSupport.settleImages();
        View tab = tab(home, HomeFragmentPagerAdapter.HOME_FRAG);
        assertShows("LV20240112", tab.findViewById(R.id.imageCover));
        assertEquals(View.GONE, tab.findViewById(R.id.imageCoverLoading).getVisibility());

        ListView contents = tab.findViewById(R.id.inhoud_container);
        View title = tab.findViewById(R.id.inhoud_textview);
        // Contents start hidden, and a click on the title shows both the list and its background.
        assertEquals(View.GONE, contents.getVisibility());
        title.performClick();
        assertEquals(View.VISIBLE, contents.getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.inhoud_background).getVisibility());
        AppTestSupport.settle();
        int[] list = new int[2], bar = new int[2];
        contents.getLocationOnScreen(list);
        title.getLocationOnScreen(bar);
        // getLocationOnScreen gives the top-left {x, y}. The list's top plus its height must not
        // pass the title's top, so the open list sits wholly above the title.
        assertTrue("the open contents hide the title that closes them", list[1] + contents.getHeight() <= bar[1]);
        // A section row shows only its name. An article row shows its title and introduction,
        // joined by rows with " | ".
        assertEquals(Arrays.asList("Actualité", "Le budget fédéral en débat | Les partis cherchent un accord avant le printemps.",
                "Belgique", "Bruxelles revoit sa mobilité | Les nouveaux plans de circulation entrent en vigueur."), rows(contents));
        title.performClick();
        assertEquals(View.GONE, contents.getVisibility());
        // Reopening and then clicking the background closes the list as well, and the background
        // hides with it.
        title.performClick();
        tab.findViewById(R.id.inhoud_background).performClick();
        assertEquals(View.GONE, contents.getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.inhoud_background).getVisibility());
    }

    @Test
    public void smallCoverSwitchesTheShownIssue() throws IOException {
        HomeActivity home = AppTestSupport.launch().get();
        AppTestSupport.settleImages();
        View tab = tab(home, HomeFragmentPagerAdapter.HOME_FRAG);
        LinearLayout covers = tab.findViewById(R.id.cover_layout);
        // Children are in the order of the issue list: LV first, WE second.
        assertEquals(2, covers.getChildCount());
        assertShows("LV20240112", covers.getChildAt(0).findViewById(R.id.magazineImageView));
        assertShows("WE20240112", covers.getChildAt(1).findViewById(R.id.magazineImageView));

        covers.getChildAt(1).findViewById(R.id.magazineImageView).performClick();
        AppTestSupport.settleImages();
        assertShows("WE20240112", tab.findViewById(R.id.imageCover));
        tab.findViewById(R.id.inhoud_textview).performClick();
        // The first contents row now belongs to the switched issue, so the contents follow the
        // chosen cover.
        assertEquals("Style", rows(tab.findViewById(R.id.inhoud_container)).get(0));
    }

    @Test
    public void chosenCoverGoneFromANewListShowsTheNewestIssue() throws Exception {
        HomeActivity home = AppTestSupport.launch().get();
        ((LinearLayout) tab(home, HomeFragmentPagerAdapter.HOME_FRAG).findViewById(R.id.cover_layout)).getChildAt(1)
                .findViewById(R.id.magazineImageView).performClick();
        File data = folder.newFolder("backend-data");
        // The data is copied first, so deleting an issue never changes the default data other
        // tests read.
        FileUtils.copyDirectory(new File(BackendServer.DEFAULT_DATA), data);
        FileUtils.deleteDirectory(new File(data, "issues/WE20240112"));
        // The backend restarts on the copy, which no longer contains the chosen issue.
        backend.restart(data);

        // The second launch must drop the choice, which is gone from the new list, and show the
        // first issue again.
        home = AppTestSupport.launch().get();
        AppTestSupport.settleImages();
        assertShows("LV20240112", tab(home, HomeFragmentPagerAdapter.HOME_FRAG).findViewById(R.id.imageCover));
    }

    @Test
    public void readNowLoggedOutOpensTheAccessDialog() {
        HomeActivity home = AppTestSupport.launch().get();
        tab(home, HomeFragmentPagerAdapter.HOME_FRAG).findViewById(R.id.lees_nu_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A logged-out read-now click opens a HomeScreenDialog, which must be showing.
        assertTrue(dialog instanceof HomeScreenDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void moreInfoTabShowsSectionsWithTheirAppsAndOpensAnAppsLink() {
        HomeActivity home = AppTestSupport.launch().get();
        // The more-info tab is selected, then settled, so its fragment's view exists before it is
        // read.
        home.setViewPagerPage(HomeFragmentPagerAdapter.MORE_FRAG);
        AppTestSupport.settle();
        LinearLayout sections = tab(home, HomeFragmentPagerAdapter.MORE_FRAG).findViewById(R.id.more_about_phone_recyclers_container);
        // per section: its title, a line, its apps
        assertEquals(6, sections.getChildCount());
        assertEquals("Actualité", ((TextView) sections.getChildAt(0)).getText().toString());
        assertEquals(Arrays.asList("Le Vif, l'actualité au quotidien", "Trends, l'économie et la finance"), apps((RecyclerView) sections.getChildAt(2)));
        assertEquals("Sport", ((TextView) sections.getChildAt(3)).getText().toString());
        assertEquals(Arrays.asList("Sport, les résultats en direct"), apps((RecyclerView) sections.getChildAt(5)));

        ((LinearLayout) ((RecyclerView) sections.getChildAt(2)).getChildAt(1).findViewById(R.id.cover_list_layout)).getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=example.trends", started.getDataString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void moreInfoTabOnTabletShowsOneRowPerSectionAndOpensAnAppsLink() {
        HomeActivity home = AppTestSupport.launch().get();
        home.setViewPagerPage(HomeFragmentPagerAdapter.MORE_FRAG);
        AppTestSupport.settle();
        RecyclerView sections = tab(home, HomeFragmentPagerAdapter.MORE_FRAG).findViewById(R.id.rubriek_recycler);
        // Two rows, one per section. Row 1 is the second section, which has a single app.
        assertEquals(2, sections.getChildCount());
        View sport = sections.getChildAt(1);
        assertEquals("Sport", ((TextView) sport.findViewById(R.id.rubriek_title)).getText().toString());
        LinearLayout apps = sport.findViewById(R.id.cover_list_layout);
        assertEquals(1, apps.getChildCount());
        assertEquals("Sport, les résultats en direct", ((TextView) apps.getChildAt(0).findViewById(R.id.cover_title)).getText().toString());

        apps.getChildAt(0).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=example.sport", started.getDataString());
    }

    static View tab(HomeActivity home, int position) {
        // The fragment's root view is reached through the fragments list of the pager adapter, by
        // tab position.
        return home.fragmentPagerAdapter.fragments.get(position).getView();
    }

    /** The contents rows as the list shows them: the section name, or "title | introduction". */
    static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convertView makes the adapter build a fresh row for every
            // position, whether or not that row is on screen.
            View row = adapter.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            for (int id : new int[]{R.id.inhoud_rubriek_name, R.id.inhoud_article_title, R.id.inhoud_article_content}) {
                TextView text = row.findViewById(id);
                // Only visible fields are taken. A section row gives only its name, and an article
                // row gives "title | introduction".
                if (text.getVisibility() == View.VISIBLE)
                    texts.add(text.getText().toString());
            }
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static List<String> apps(RecyclerView row) {
        List<String> apps = new ArrayList<>();
        // Only the children currently laid out in the RecyclerView are counted.
        for (int i = 0; i < row.getChildCount(); i++)
            apps.add(((TextView) row.getChildAt(i).findViewById(R.id.cover_title)).getText().toString());
        return apps;
    }

    /** The image view shows the issue's cover picture from the stand-in's data (each has its own colour). */
    static void assertShows(String issueKey, ImageView view) throws IOException {
        // A null drawable fails with the view named in the message, before the cast below can
        // fail.
        assertFalse("no picture on " + view, view.getDrawable() == null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The path is relative to the test's working directory and points to the cover file of the
        // given issue key.
        byte[] png = Files.readAllBytes(Paths.get("stubs/backend-data/issues", issueKey, "cover.png"));
        Bitmap cover = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The centre pixels of the file's decoded cover and of the shown bitmap are compared as
        // hex strings. Each issue's cover has its own colour, so a match identifies the issue, and
        // the key is given as the failure message.
        assertEquals(issueKey, Integer.toHexString(cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2)),
                Integer.toHexString(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }
}
