package com.allalin.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.lingala.zip4j.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Test support: delivers the sample publication as the store would (an OBB zip), runs the main
 * looper and background tasks until the app settles, and starts what an activity started.
 */
public class ReaderTestSupport {
    /**
     * A relative path, resolved against the folder the tests run in.
     */
    public static final File SAMPLE = new File("samples/publication");

    /** Puts the sample publication in the OBB folder as main.1.&lt;package&gt;.obb. */
    public static File deliverObb(Context context) throws Exception {
        return deliverObb(context, SAMPLE);
    }

    /** Puts the publication in the given folder in the OBB folder as main.1.&lt;package&gt;.obb. */
    public static File deliverObb(Context context, File folder) throws Exception {
        // the host's shared storage, where the store puts OBB files
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("storage");
        // Asked for after external storage is mounted and given a folder.
        File obbDir = context.getObbDir();
        obbDir.mkdirs();
        // The name follows the expansion-file pattern main.<version>.<package>.obb, with version
        // 1.
        File obb = new File(obbDir, "main.1." + context.getPackageName() + ".obb");
        try (ZipFile zip = new ZipFile(obb)) {
            // Each top-level file or folder becomes a root entry, so the zip mirrors the folder.
            // listFiles returns null for a missing folder, and the loop then throws.
            for (File f : folder.listFiles()) {
                if (f.isDirectory()) zip.addFolder(f);
                else zip.addFile(f);
            }
        }
        return obb;
    }

    /** Delivers the publication in the folder as an OBB and opens it from LandingActivity, as the reader starts. */
    public static TwixlReaderAndroidActivity openReader(File folder) throws Exception {
        // as in a new process: no reading position or articles left by an earlier test
        ReaderApplication.reset();
        TwixlReaderAndroidActivity.articles = new ArrayList<>();
        deliverObb(RuntimeEnvironment.getApplication(), folder);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        settle();
        TwixlReaderAndroidActivity reader = followStart(landing, TwixlReaderAndroidActivity.class).get();
        settle();
        return reader;
    }

    /** Lets the main looper and the background tasks run until nothing is left to do. */
    public static void settle() throws InterruptedException {
        // 100 rounds of 20 ms give background threads about 2 s of real time, with posted results
        // run between sleeps. A task that takes longer is not waited for.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs what the last sleep posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, as the system would, the activity that the given one started last. */
    public static <T extends Activity> ActivityController<T> followStart(Activity from, Class<T> type) {
        // The intent is consumed, so a second call sees the next start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Needs an explicit component: an implicit intent makes getComponent null and this throws.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs a second of display frames (clock and drawing, which drive scrollers and animations), then settles. */
    public static void frames(View any) throws Exception {
        View root = any.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
        settle();
    }

    /** A finger put down at (x, y) in the view, moved in a few steps to (toX, toY) within 40 ms and lifted. */
    public static void drag(View view, float x, float y, float toX, float toY) {
        // Events are sent at once, and their times alone give the speed. From y 400 to 100, the
        // moves land at 325, 250, 175 and 100.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The first view of the given class in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, with the view itself checked before its children.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** A finger moved over the view in ten steps within 110 ms and lifted. */
    public static void swipe(View v, float x0, float y0, float x1, float y1) {
        // For example, 300 px over the 100 ms between the first and last move is about 3000 px a
        // second.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A finger put down at (x, y) in the view and lifted. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 50 ms down, well under the long-press timeout, so it reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Saves what the activity shows as a PNG. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1×1, so a window not laid out still gives an image instead of createBitmap
        // throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // png needs a parent folder in its path, or getParentFile is null and this throws.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
