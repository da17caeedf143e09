// Stand-in for the PDF SDK (com.epapyrus.plugpdf): library set-up. The licence check always
// refuses, so callers take their "no licence" path.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public final class PlugPDF {

    private PlugPDF() {
    }

    /** Always refuses: no key, setting or date makes this pass. */
    public static void init(Context context, String key) throws PlugPDFException.InvalidLicense {
        throw new PlugPDFException.InvalidLicense("licence refused by the stand-in");
    }

    /** No update checks happen in the stand-in; nothing to switch. */
    public static void setUpdateCheckEnabled(boolean enabled) {
    }
}
