/*
 * Resolves files under the app's external files directory, scoped by ReaderApplication.subPath,
 * and picks among plain, @2x and @3x variants of a requested file. PDFs are looked up under
 * external/pdf/ in that tree through the current reader activity. Static state is shared:
 * getPathForUrl checks a map by a composite key and otherwise rewrites rootFolder, and reset
 * clears the map, rootFolder and subPath together. A separate cleanup deletes an app-specific
 * folder at the root of external storage.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.VersionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileLocator {

    /**
     * Rewritten on every getPathForUrl call that finds no map entry; null after reset.
     */
    public static File rootFolder;

    private static File externalStorageFolder = Environment.getExternalStorageDirectory();

    private static final String PDF_FOLDER = "external/pdf/";

    private static Map<String, File> map = new HashMap<>();

    private static Activity getCurrentActivity(){
        // Current reader activity from ReaderApplication; it can be null, which gives a null root
        // folder below.
        return ReaderApplication.readeractivity;
    }

    public static File getRootPathForSaving(Activity activity) {
        return activity.getExternalFilesDir(null);
    }

    public static File getPublicationpath(Activity context) {
        return getPathForUrl("", context, 0, 0, 0, false);
    }

    /**
     * A null context gives null, and an empty subPath gives the files directory itself.
     */
    public static File getAppStoragePath(final Context context, final String subPath) {
        if (null == context) return null;
        final File cacheDir = context.getExternalFilesDir(null);
        return (!TextUtils.isEmpty(subPath)) ? new File(cacheDir, subPath) : cacheDir;
    }

    public static File getPathForUrl(String urlString, Context context, int width, int height, int size, boolean doTwixlVersionCheck) {
        TMLog.ed(FileLocator.class,"getPathForUrl: " + urlString);
        // For "a.png" with a context the key is "a.png_<package>_<subPath>_0_0_0_false_<build>";
        // without a context the URL alone is the key.
        String key = urlString;
        if (null != context) {
            key += "_" + context.getPackageName() + "_" + ReaderApplication.subPath + "_" + width + "_" + height + "_" + size + "_" + doTwixlVersionCheck + "_" + VersionUtil.getTwixlPublisherBuild();
        }
        File cachedFile = map.get(key);
        if (cachedFile != null) {
            return cachedFile;
        }

        // With a null context rootFolder is null, and the File below then holds only the relative
        // URL.
        rootFolder = getAppStoragePath(context, ReaderApplication.subPath);
        File file = new File(rootFolder, urlString);

        return locateFoundFilePath(file);
    }

    public static void removeUnusedDirsAndFiles() {
        TMLog.ed(FileLocator.class,"removeUnusedDirsAndFiles");
        File f;
        // Preview apps delete the "viewerapp" folder and all other app types delete
        // "twixl_magazines", both at the external storage root.
        if (ReaderApplication.appType == Publication.Type.preview) {
            f = new File(externalStorageFolder + File.separator + "viewerapp");
        } else {
            f = new File(externalStorageFolder + File.separator + "twixl_magazines");
        }
        if (f.exists()) deleteRecursive(f);
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete does not remove a
     * directory that still has contents.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) for (File child : fileOrDirectory.listFiles())
            deleteRecursive(child);
        fileOrDirectory.delete();
    }

    public static File locateFoundFilePath(File file) {
        if (null == file) return null;
        if (file.getParentFile() == null) return null;
        String path = file.getParentFile().getAbsolutePath();
        String filenameWithoutExtension = FilenameUtils.getBaseName(file.getAbsolutePath());
        String extension = FilenameUtils.getExtension(file.getAbsolutePath());
        filenameWithoutExtension = filenameWithoutExtension.replace("@3x", "");
        filenameWithoutExtension = filenameWithoutExtension.replace("@2x", "");

        File file3x = new File(path, filenameWithoutExtension + "@3x." + extension);
        File file2x = new File(path, filenameWithoutExtension + "@2x." + extension);
        File file1x = new File(path, filenameWithoutExtension + "." + extension);


        // Preference order is plain, then @2x, then @3x; if none exist the requested file is
        // returned unchanged.
        if (file1x.exists()) return file1x;
        if (file2x.exists()) return file2x;
        if (file3x.exists()) return file3x;

        return file;
    }

    public static File getObbDir(Activity activity) {
        TMLog.ed(FileLocator.class,"getObbDir");
        return activity.getObbDir();
    }

    /**
     * Returns the PDF folder itself inside the current subPath tree.
     */
    public static File getPdfPath() {
        TMLog.ed(FileLocator.class,"getPdfPath");
        return getPathForUrl(PDF_FOLDER, getCurrentActivity(), 0, 0, 0, false);
    }

    public static void reset() {
        TMLog.ed(FileLocator.class,"reset");
        rootFolder = null;
        ReaderApplication.subPath = "";
        map.clear();
    }

    public static File getpathForPdf(String fileKey) {
        TMLog.ed(FileLocator.class,"getpathForPdf");
        // Strip the query string from the key
        if (fileKey.indexOf("?") != -1) fileKey = fileKey.split("\\?")[0];
        // Width is used only in the lookup key, so 999 keeps PDF keys apart from other requests;
        // "issue.pdf?v=2" resolves to "external/pdf/issue.pdf".
        return FileLocator.getPathForUrl(PDF_FOLDER + fileKey, getCurrentActivity(), 999, 0, 0, false);
    }
}
