package com.allalin.androidreader.extra;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class TMFile {

    public static String getWebviewUrl(String url) {
        TMLog.ed(TMFile.class, "getWebviewUrl");
        Uri u = Uri.parse(url);
        if ("webresource".equalsIgnoreCase(u.getScheme())) {
            // Only the text between the first and second "://" is kept as the relative path.
            String[] strings = url.split("://");
            if (strings.length > 1) {
                if (ReaderApplication.appType == Publication.Type.magazine) {
                    // If it's magazine we need to load from assets instead of filesystem
                    url = "file:///android_asset/magazine/WebResources/" + strings[1];
                } else {
                    // If not in assets return file uri
                    url = "file:///" + FileLocator.getPathForUrl("WebResources/" + strings[1], ReaderApplication.readeractivity, 0, 0, 0, false).toString();
                }
            }
        }
        return url;
    }

    public static String getPdfviewUrl(String url) {
        TMLog.ed(TMFile.class, "getPdfviewUrl");
        Uri u = Uri.parse(url);
        if (u != null && "webresource".equalsIgnoreCase(u.getScheme())) {
            String[] strings = url.split("://");
            if (strings.length > 1) {
                url = FileLocator.getPathForUrl("WebResources/" + strings[1], ReaderApplication.readeractivity, 999, 0, 0, false).toString();
            }
        }
        return url;
    }

    public static Drawable loadImage(String name, int publication, double width, double height, boolean doInvisible) {
        TMLog.ed(TMFile.class, "loadImage");
        InputStream is = null;
        Drawable drawable = null;
        try {
            // PDF names always go to the filesystem branch, even in magazine apps.
            if (ReaderApplication.appType == Publication.Type.magazine && !name.endsWith(".pdf")) {
                // If it's magazine we need to load from assets instead of filesystem
                AssetManager manager = ReaderApplication.getAppContext().getAssets();
                name = name.replace("@3x", "").replace("@2x", "");

                // A name with no dot gives -1 here and substring throws; the generic catch logs it
                // and null is returned.
                int index = name.lastIndexOf('.');
                String fileName = name.substring(0, index);
                String fileType = name.substring(index + 1);

                // Prefer the highest resolution variant available
                String path3x = "magazine/" + fileName + "@3x." + fileType;
                String path2x = "magazine/" + fileName + "@2x." + fileType;
                String path1x = "magazine/" + fileName + "." + fileType;
                if (assetExists(manager, path3x)) {
                    is = manager.open(path3x);
                } else if (assetExists(manager, path2x)) {
                    is = manager.open(path2x);
                } else if (assetExists(manager, path1x)) {
                    is = manager.open(path1x);
                } else {
                    throw new Exception("File not found: " + name);
                }
            } else {
                // Requested width and height are multiplied by the device scale and truncated to
                // int before FileLocator resolves the file.
                File file = FileLocator.getPathForUrl(name, ReaderApplication.readeractivity, publication, (int) (ReaderApplication.scale * width), (int) (ReaderApplication.scale * height), doInvisible);
                if (file != null) {
                    is = new FileInputStream(file);
                }
            }
            
            if (is != null) {
                drawable = Drawable.createFromStream(is, null);
                is.close();
            }
        } catch (OutOfMemoryError e) {
            TMLog.e(TMFile.class, "OutOfMemory", e);
            ReaderApplication.lowMemoryDevice = true;
            System.gc();
        } catch (Exception e) {
            TMLog.e(TMFile.class, "Could not find image: " + name, e);
        }

        return drawable;
    }

    /**
     * Existence is tested by opening the asset; any failure to open counts as missing.
     */
    public static boolean assetExists(AssetManager manager, String filename) {
        try {
            InputStream is = manager.open(filename);
            if (is == null) {
                return false;
            }
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean fileExists(Context context, String fileName) {
        TMLog.ed(TMFile.class, "fileExists");
        // Magazine apps always report true without checking their assets.
        if( ReaderApplication.appType == Publication.Type.magazine )
            return true;

        File externalFile = FileLocator.getPathForUrl(fileName, ReaderApplication.readeractivity, 0, 0, 0, false);
        if (externalFile != null && externalFile.exists())
            return true;

        TMLog.e(TMFile.class, "File not found: " + fileName);
        return false;
    }
}
