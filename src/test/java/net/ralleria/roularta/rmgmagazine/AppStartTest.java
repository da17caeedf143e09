package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.HomeFragmentPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals(HomeFragmentPagerAdapter.NUM_OF_FRAG, home.viewPager.getAdapter().getCount());
        assertEquals(HomeFragmentPagerAdapter.HOME_FRAG, home.viewPager.getCurrentItem());
        assertNotNull(home.getBoughtBundle());
    }
}
