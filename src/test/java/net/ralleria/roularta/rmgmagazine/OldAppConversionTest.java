/*
 * Sets up what an older app left on external storage, then launches the home screen. It writes two
 * zip parts for one issue into the old app's pdf folder, adds a row to the cover table through
 * MySQLiteHelper and stores a subscription number. The first launch converts that data and
 * finishes itself: the old folder must be gone and both parts must sit in this app's magazine
 * path. The next HomeActivity is built from the intent the first one started, and its kiosk's last
 * tile must show the old issue's date with the delete cross visible.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.utils.compatibility.MySQLiteHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Issues the old app saved (its folder and its SQLite cover table) move into this app at start. */
@RunWith(RobolectricTestRunner.class)
public class OldAppConversionTest {
    /**
     * A new test instance is made for each test method, so this is the application of the running
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();

    @Test
    public void oldAppIssuesAreCopiedAndShowInTheKiosk() throws Exception {
        // The older app's data folder on external storage; after the conversion it must no longer
        // exist.
        File oldApp = new File(Environment.getExternalStorageDirectory(), "Android/data/be.appsolution.levif.tablet/.LV");
        FileUtils.writeStringToFile(new File(oldApp, "pdf/LV20231110/1.zip"), "part 1", "UTF-8");
        FileUtils.writeStringToFile(new File(oldApp, "pdf/LV20231110/2.zip"), "part 2", "UTF-8");
        // The column names match what the conversion reads from cover_tbl; publicationDate is the
        // text the kiosk tile shows later.
        SQLiteDatabase db = new MySQLiteHelper(app).getWritableDatabase();
        ContentValues cover = new ContentValues();
        cover.put("editionCode", "LV");
        cover.put("year", "2023");
        cover.put("nr", "45");
        cover.put("cover", "https://files.newsgroup.example/covers/LV20231110.png");
        cover.put("date", "2023-11-10");
        cover.put("publicationDate", "10/11/2023");
        cover.put("publicationKey", "LV20231110");
        cover.put("pdf", "Y");
        cover.put("otl", "N");
        cover.put("aantal_tar", "2");
        cover.put("title", "Le Vif");
        db.insert("cover_tbl", null, cover);
        // The row is written and the connection closed before the app reads the table at launch.
        db.close();
        SharedPreferencesManager.setSubscriptionNumber(app, "100200300");

        HomeActivity converting = AppTestSupport.launch().get();
        assertTrue(converting.isFinishing());
        assertFalse(oldApp.exists());
        String copied = Utils.Publication.getPublicationMagazinePathWithEndedSlash("LV20231110");
        assertTrue(new File(copied, "1.zip").exists() && new File(copied, "2.zip").exists());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(converting).getNextStartedActivity()).setup().get();
        AppTestSupport.settle();
        GridView kiosk = home.findViewById(R.id.kiosk_gridView);
        ListAdapter dates = kiosk.getAdapter();
        // The converted issue is expected at the last adapter position, built here as a fresh
        // view.
        View old = dates.getView(dates.getCount() - 1, null, kiosk);
        assertEquals("10/11/2023", ((TextView) old.findViewById(R.id.grid_date)).getText().toString());
        assertEquals(View.VISIBLE, old.findViewById(R.id.delete_content_cross).getVisibility());
    }
}
