// Stand-in for the Radaee PDF SDK (com.radaee.pdf.Global): the SDK's process-wide settings, as
// plain static fields. The stand-in reads readerViewBgColor (view background), def_view (6: one
// page in portrait, the cover alone then two-page spreads in landscape; any other value: one
// page) and the colour set by setAnnotTransparency (fill of link areas drawn as visible);
// tmp_path is the SDK's working folder, set up by RadaeePDFManager.activateLicense.
package com.radaee.pdf;

import java.io.File;

public class Global {

    /** The SDK's working folder (render cache files); null until the SDK is set up. */
    public static String tmp_path;
    public static boolean highlight_annotation = true;
    public static int readerViewBgColor = 0xFFCCCCCC;
    public static int def_view = 0;
    public static boolean debug_mode = false;

    private static int annotTransparency = 0x200040FF;

    /** Sets the ARGB colour that link areas shown as visible are filled with; 0 hides them. */
    public static void setAnnotTransparency(int color) {
        annotTransparency = color;
    }

    public static int getAnnotTransparency() {
        return annotTransparency;
    }

    /** Deletes the files in the working folder (the folder itself stays). */
    public static void RemoveTmp() {
        File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }
}
