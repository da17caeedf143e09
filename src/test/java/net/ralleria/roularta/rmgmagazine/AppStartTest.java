/*
 * Checks that the app comes up under Robolectric. The Backend rule starts a local backend and
 * prepares the device before each test. AppTestSupport.launch then resolves the launcher intent,
 * builds HomeActivity through setup and lets queued work run. One test checks the application
 * class and the home pager. The other removes every device-id source first and then only checks
 * that the activity survives its start.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.HomeFragmentPagerAdapter;
import net.ralleria.roularta.rmgmagazine.utils.DeviceUuidFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app's start: RMGApplication, then HomeActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();

    @Test
    public void launcherStartsHomeActivityWithItsThreeTabs() {
        assertEquals(RMGApplication.class, RuntimeEnvironment.getApplication().getClass());
        HomeActivity home = AppTestSupport.launch().get();
        assertFalse(home.isFinishing());
        // The expected count and start page come from the adapter's own constants, so this follows
        // whatever pages the adapter defines.
        assertEquals(HomeFragmentPagerAdapter.NUM_OF_FRAG, home.viewPager.getAdapter().getCount());
        assertEquals(HomeFragmentPagerAdapter.HOME_FRAG, home.viewPager.getCurrentItem());
        assertNotNull(home.getBoughtBundle());
    }

    @Test
    public void startsOnADeviceWithoutAnAndroidId() {
        Application app = RuntimeEnvironment.getApplication();
        // This replaces the ANDROID_ID that the Backend rule stored before the test with null.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // the manifest asks for no phone-state permission, so the phone's device id is refused
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // The factory's id sits in a static field that may still hold a value from an earlier
        // launch in this JVM. Clearing it keeps a cached id from hiding the two missing sources.
        ReflectionHelpers.setStaticField(DeviceUuidFactory.class, "uuid", null);
        assertFalse(AppTestSupport.launch().get().isFinishing());
    }
}
