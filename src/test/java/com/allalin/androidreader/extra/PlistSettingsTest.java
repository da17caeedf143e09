/*
 * Checks that Util.readPlist loads the app's settings plist into the values read through
 * Properties, PlistProperties and ReaderApplication, and how the navigation bar's foreground
 * colour falls back when it is absent.
 */
package com.allalin.androidreader.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.model.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlistSettingsTest {

    @Test
    public void settingsPlistIsReadIntoTheProperties() {
        Util.readPlist(RuntimeEnvironment.getApplication());
        Properties properties = new Properties();
        // Compared as a double with a tolerance of 0.0, so the value must match exactly.
        assertEquals(2500.0, properties.getScrubberTimout(), 0.0);
        assertEquals("App Icon", properties.getShareType());
        assertFalse(properties.getAllowAppRating());
        assertEquals("57585B", PlistProperties.getNavigationBarBackgroundColor());
        assertEquals("support@example.com", ReaderApplication.supportEmail);
    }

    @Test
    public void missingColoursFallBackToDefaultsWithAContrastingForeground() {
        Util.readPlist(RuntimeEnvironment.getApplication());
        // The entry is dropped from the shared map to force the fallback: against the plist's dark
        // 57585B background the default is white, and against light F0F0F0 it turns black.
        ReaderApplication.properties.remove("navigationBarForegroundColor");
        assertEquals("FFFFFF", PlistProperties.getNavigationBarForegroundColor());
        ReaderApplication.properties.put("navigationBarBackgroundColor", "F0F0F0");
        assertEquals("000000", PlistProperties.getNavigationBarForegroundColor());
    }
}
