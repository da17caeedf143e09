/*
 * Exercises HomeActivity's kiosk tab while logged out, against the backend rule and
 * BillingServiceStandIn, and reads the grid's adapter the way the screen shows it. The tiles
 * helper builds every tile through getView and joins its visible name, date and button texts, so
 * expected lists read like the screen. grid finds the kiosk GridView, and drawer fires a
 * navigation menu item and settles. The tests cover the unpaid date list, a store price and a
 * cancelled purchase, and a recorded purchase that makes a date readable and opens its
 * publications. They also cover tile recycling while offline and the extra editions menu with its
 * prices.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.material.navigation.NavigationView;

import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.HomeFragmentPagerAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationDateAdapter;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The kiosk tab, logged out, against the backend stand-in and the billing stand-in (where nothing
 * is bought unless a test records it).
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTabTest {
    /**
     * As a JUnit Rule the backend's setup and teardown run around every test.
     */
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();

    @Test
    public void kioskListsTheIssueDatesNotAvailableWhileUnpaid() {
        HomeActivity home = AppTestSupport.launch().get();
        GridView grid = grid(home);
        // Logged out, the grid starts with publication dates rather than publications.
        assertTrue(grid.getAdapter() instanceof PublicationDateAdapter);
        // first the subscribe tile, then the dates, newest first
        assertEquals(Arrays.asList("Abonnez-vous à levif | S'abonner", "Le Vif | 12/01/2024 | Non disponible",
                "Le Vif | 05/01/2024 | Non disponible", "Le Vif | 29/12/2023 | Non disponible"), tiles(grid));
    }

    @Test
    public void dateWithAStorePriceShowsItAndBuyingGoesToTheStore() {
        // The tile later reads "4.99 €", so the adapter reformats the store's price string instead
        // of showing it as given; index 2 is the second date, after the subscribe tile at 0.
        BillingServiceStandIn.addProduct("lv20240105", "€ 4,99");
        HomeActivity home = AppTestSupport.launch().get();
        GridView grid = grid(home);
        assertEquals("Le Vif | 05/01/2024 | 4.99 €", tiles(grid).get(2));

        // getView with a null view inflates a new tile whose button has its click handler wired,
        // so the click goes through the adapter's purchase path.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.grid_lees_nu).performClick();
        // the store stand-in answers "cancelled": no purchase
        assertEquals(home.getString(R.string.purchase_not_possible), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchasedDateOpensItsPublicationsOnlyAfterThePurchase() {
        HomeActivity home = AppTestSupport.launch().get();
        GridView grid = grid(home);
        // Index 1 is the first, newest date, right after the subscribe tile.
        assertEquals("Le Vif | 12/01/2024 | Non disponible", tiles(grid).get(1));

        BillingServiceStandIn.recordPurchase("lv20240112");
        // Picking the kiosk item again reloads the grid so the recorded purchase is seen; before
        // that the same tile still reads "Non disponible".
        drawer(home, R.id.nav_kiosk);
        assertEquals("Le Vif | 12/01/2024 | Lire", tiles(grid).get(1));
        // Clicking a bought date swaps the same grid's adapter to a PublicationAdapter listing
        // that date's publications.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.kiosk_grid_item).performClick();
        assertTrue(grid.getAdapter() instanceof PublicationAdapter);
        assertEquals(Arrays.asList("Le Vif | 12/01/2024 | Lire", "Le Vif Weekend | 12/01/2024 | Lire"), tiles(grid));
        assertEquals(View.VISIBLE, home.findViewById(R.id.download_all_button).getVisibility());
    }

    @Test
    public void offlineABoughtDateInATileRecycledFromANotAvailableOneShowsRead() {
        BillingServiceStandIn.recordPurchase("lv20240112");
        HomeActivity home = AppTestSupport.launch().get();
        // The kiosk fragment is passed as both of the adapter's last two arguments, as the adapter
        // is built here by hand.
        KioskFragment kiosk = (KioskFragment) home.fragmentPagerAdapter.fragments.get(HomeFragmentPagerAdapter.KIOSK_FRAG);
        ArrayList<PublicationDate> dates = WebservicesController.getCovers(home);
        // offline, the kiosk lists the dates without the subscribe tile, so the grid recycles tiles
        RMGApplication.getInstance().setDeviceConnected(false);
        PublicationDateAdapter adapter = new PublicationDateAdapter(home, dates, kiosk, kiosk);
        GridView grid = grid(home);
        View notAvailable = adapter.getView(1, null, grid);
        assertEquals("Non disponible", ((TextView) notAvailable.findViewById(R.id.grid_lees_nu)).getText().toString());

        // Passing notAvailable as the convert view makes the adapter reuse that tile for the
        // bought date; it must reset the button text and its background type to match a newly
        // inflated tile.
        TextView button = adapter.getView(0, notAvailable, grid).findViewById(R.id.grid_lees_nu);
        TextView fresh = adapter.getView(0, null, grid).findViewById(R.id.grid_lees_nu);
        assertEquals("Lire", button.getText().toString());
        assertEquals(fresh.getBackground().getClass(), button.getBackground().getClass());
    }

    @Test
    public void drawerOpensTheExtraEditionsWithTheirStorePrice() {
        BillingServiceStandIn.addProduct("lvspecials20231215", "3,99 €");
        HomeActivity home = AppTestSupport.launch().get();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_extra_editions).isVisible());

        drawer(home, R.id.nav_extra_editions);
        GridView grid = grid(home);
        assertTrue(grid.getAdapter() instanceof PublicationAdapter);
        assertEquals(Arrays.asList("Le Vif Spécial Vins | 15/12/2023 | 3,99 €"), tiles(grid));
    }

    private static GridView grid(HomeActivity home) {
        // TabsTest.tab finds the kiosk fragment's view by its pager index.
        return TabsTest.tab(home, HomeFragmentPagerAdapter.KIOSK_FRAG).findViewById(R.id.kiosk_gridView);
    }

    private static void drawer(HomeActivity home, int item) {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler as a tap would; settle lets the loads it
        // starts finish.
        drawer.getMenu().performIdentifierAction(item, 0);
        AppTestSupport.settle();
    }

    /** Each tile as the grid shows it: its visible name, date and button texts. */
    private static List<String> tiles(GridView grid) {
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convert view inflates a new tile for every position, so text from one
            // position never carries into another.
            View tile = grid.getAdapter().getView(i, null, grid);
            List<String> texts = new ArrayList<>();
            for (int id : new int[]{R.id.grid_name, R.id.grid_date, R.id.grid_lees_nu}) {
                TextView text = tile.findViewById(id);
                // Hidden views are left out, so a tile with none visible yields an empty string.
                if (text.getVisibility() == View.VISIBLE)
                    texts.add(text.getText().toString());
            }
            tiles.add(String.join(" | ", texts));
        }
        return tiles;
    }
}
