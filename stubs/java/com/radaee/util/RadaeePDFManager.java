// Stand-in for the Radaee PDF SDK (com.radaee.util.RadaeePDFManager): its licence call sets up the
// SDK's working folder (Global.tmp_path, under the app's cache folder) and then always refuses
// the licence. The stand-in works the same either way.
package com.radaee.util;

import android.content.Context;

import com.radaee.pdf.Global;

import java.io.File;

public class RadaeePDFManager {

    /** Always refuses: returns false whatever licence is given. */
    public boolean activateLicense(Context context, int licenseType, String companyName,
            String mail, String key) {
        File tmp = new File(context.getCacheDir(), "rdtmp");
        tmp.mkdirs();
        Global.tmp_path = tmp.getAbsolutePath();
        return false;
    }
}
