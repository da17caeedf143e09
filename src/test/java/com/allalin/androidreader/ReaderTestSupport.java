package com.allalin.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import net.lingala.zip4j.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Test support: delivers the sample publication as the store would (an OBB zip), runs the main
 * looper and background tasks until the app settles, and starts what an activity started.
 */
public class ReaderTestSupport {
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
        File obbDir = context.getObbDir();
        obbDir.mkdirs();
        File obb = new File(obbDir, "main.1." + context.getPackageName() + ".obb");
        try (ZipFile zip = new ZipFile(obb)) {
            for (File f : folder.listFiles()) {
                if (f.isDirectory()) zip.addFolder(f);
                else zip.addFile(f);
            }
        }
        return obb;
    }

    /** Lets the main looper and the background tasks run until nothing is left to do. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, as the system would, the activity that the given one started last. */
    public static <T extends Activity> ActivityController<T> followStart(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Saves what the activity shows as a PNG. */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
