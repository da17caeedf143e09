package com.allalin.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.model.Publication;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support for the media publication (src/test/resources/publications/media): starts the
 * reader on it, taps its pages, runs display frames and hands a video view its surface.
 */
public class MediaTestSupport {
    /**
     * Relative path, so the tests have to run with the module folder as the working directory.
     */
    public static final File MEDIA = new File("src/test/resources/publications/media");

    /** Every MediaPlayer made since the last start, oldest first. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Starts the reader as a fresh process would: the publication's files are in the app's files
     * folder, so LandingActivity opens the reader on the first article. The player knows every
     * media file. (The files are copied rather than sent as an OBB: the unzip loads a native
     * library, which only one Robolectric sandbox of a test run may load.)
     */
    public static ActivityController<TwixlReaderAndroidActivity> startReader() throws Exception {
        // The reader's static state outlives an activity within the test process; it is reset so
        // that this start behaves like a fresh one.
        ReaderApplication.reset();
        ReaderApplication.appType = Publication.Type.single;
        // Empty sub-path: the publication's files lie directly in the files folder.
        ReaderApplication.subPath = "";
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        UISound.audiostream = null;
        UISound.mSound = null;
        players.clear();
        // Each new player is recorded, so tests can inspect the ones the reader made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external files folder exists only while external storage is mounted.
        ShadowEnvironment.addExternalDir("storage");
        FileUtils.copyDirectory(MEDIA, app.getExternalFilesDir(null));
        knowMedia(app, app.getExternalFilesDir(null));

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ReaderTestSupport.settle();
        ActivityController<TwixlReaderAndroidActivity> reader = ReaderTestSupport.followStart(landing, TwixlReaderAndroidActivity.class);
        ReaderTestSupport.settle();
        return reader;
    }

    /** Makes the media under root playable: 4 s long, by path and by file URI. */
    private static void knowMedia(Application app, File root) {
        for (File f : FileUtils.listFiles(new File(MEDIA, "MediaResources"), null, true)) {
            // Maps a resource to its copy under root, e.g. MEDIA/MediaResources/a.mp4 becomes
            // root/MediaResources/a.mp4.
            File file = new File(root, MEDIA.toPath().relativize(f.toPath()).toString());
            // 4000 ms long, with no preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 0);
            // Registered under both forms, because the reader may set the data source by path or
            // by URI.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), info);
        }
    }

    /** The data source the player was given for a file of the publication. */
    public static DataSource source(String path) {
        return DataSource.toDataSource(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path).getAbsolutePath());
    }

    /** Taps the current page at (x, y) in the publication's 768x1024 page space. */
    public static void tap(TwixlReaderAndroidActivity reader, double x, double y) throws Exception {
        int[] at = new int[2];
        reader.getScrollView(ReaderApplication.currentArticle).getLocationInWindow(at);
        // The point is in window coordinates, because the tap goes to the decor view. E.g. with
        // scale 1.5, offsets (0, 0) and the scroll view at (0, 100), page point (100, 200) becomes
        // window point (150, 400).
        float wx = (float) (at[0] + ReaderApplication.offsetX + x * ReaderApplication.scale);
        float wy = (float) (at[1] + ReaderApplication.offsetY + y * ReaderApplication.scale);
        ReaderTestSupport.tap(reader.getWindow().getDecorView(), wx, wy);
        ReaderTestSupport.settle();
    }

    /** Runs the main looper for the given time, drawing the window every 16 ms as the display does. */
    public static void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // One bitmap is reused for every frame. The root must already be laid out, since a width
        // or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Each frame advances 16 ms, so 100 ms runs 7 frames (t = 0 … 96) and advances the looper
        // 112 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    /** Gives a shown video view its surface, as the display does once it draws the view. */
    public static void giveSurface(TextureView video) throws Exception {
        // Needs the listener the reader set on the view; it is called directly, as the display
        // would on the first draw.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
        ReaderTestSupport.settle();
    }
}
