/*
 * Calls the webservice controller's cover and e-single lookups and the what's-new parser against
 * the test backend, then fixes how the parsed results come out. org.json.XML gives a JSON object
 * for one child element and an array for repeated ones, and the checks show that both end up as
 * lists. Further tests fix how date keys come from the date value and from issue keys, and how
 * BillingInfo turns store price strings into decimals and drops covers that have no store product.
 */
package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.BillingServiceStandIn;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewObject;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.BillingInfo;
import net.ralleria.roularta.rmgmagazine.utils.JSONParser;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

import org.json.XML;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The parsing rules the lists rest on (XML through org.json.XML, then JSONParser / JSONUtils):
 * one element or several give a list alike, the date keys, the store's prices.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingRulesTest {
    @Rule
    public final AppTestSupport.Backend backend = new AppTestSupport.Backend();

    @Test
    public void oneElementOrSeveralBothGiveLists() throws Exception {
        ArrayList<PublicationDate> dates = WebservicesController.getCovers(RuntimeEnvironment.getApplication());
        // Three dates: the first holds two publications, the second only one, which reaches the
        // parser as a single object rather than an array.
        assertEquals(3, dates.size());
        assertEquals(2, dates.get(0).getPublicationList().size());
        assertEquals("WE20240112", dates.get(0).getPublicationList().get(1).getPublicationKey());
        assertEquals(1, dates.get(1).getPublicationList().size());
        Publication lv = dates.get(1).getPublicationList().get(0);
        // The four flags and the count all come from the second date's single publication.
        assertTrue(lv.isOtl() && lv.isOtlPdf() && lv.isSol() && lv.isPdf());
        assertEquals(2, lv.getAantalTar());

        // the e-singles list holds one date: one element, still a list; its price category beside it
        ArrayList<Publication> extras = WebservicesController.getEsingles();
        assertEquals(1, extras.size());
        assertEquals("Le Vif Spécial Vins", extras.get(0).getMagazineName());
        assertEquals(2, extras.get(0).getPriceCategory());
        assertTrue(extras.get(0).isExtra());

        // A single message element still gives a one-element list.
        WhatsNewObject one = JSONParser.parseJsonWhatsNew(XML.toJSONObject("<whatsnew><status><code>1</code></status>"
                + "<messages><message><message_code>1234567890123</message_code><url>u</url><whatsnew>3</whatsnew>"
                + "</message></messages></whatsnew>"));
        assertEquals(1, one.getMessages().size());
        // The thirteen-digit code comes back as a fourteen-character string with a leading 0.
        assertEquals("01234567890123", one.getMessages().get(0).getCode());
    }

    @Test
    public void dateKeysComeFromTheDateValueAndTheKeysLastEightCharacters() {
        PublicationDate date = WebservicesController.getCovers(RuntimeEnvironment.getApplication()).get(0);
        // The date's key is the eight-character date value; the publication shows that date as
        // day/month/year and keeps the last eight characters of its key as publicationDate.
        assertEquals("20240112", date.getDate());
        Publication lv = date.getPublicationList().get(0);
        assertEquals("12/01/2024", lv.getDate());
        assertEquals("20240112", lv.getPublicationDate());
        // The e-single's publicationDate also comes from the last eight characters of its key.
        assertEquals("20231215", WebservicesController.getEsingles().get(0).getPublicationDate());
        // The date counts as payable for the same key and not for another date's key.
        assertTrue(Utils.Publication.isPublicationDatePayable(lv.getPublicationKey(), "LV20240112"));
        assertFalse(Utils.Publication.isPublicationDatePayable(lv.getPublicationKey(), "LV20240105"));
    }

    @Test
    public void storePricesBecomeDecimalsAndUnknownProductsHaveNone() {
        // Two price formats: a comma decimal before the euro sign, and the euro sign first.
        BillingServiceStandIn.addProduct("lv20240112", "4,99 €");
        BillingServiceStandIn.addProduct("lv20240105", "€ 3,50");
        HomeActivity home = AppTestSupport.launch().get();
        ArrayList<PublicationDate> dates = WebservicesController.getCovers(home);

        // LV20231229 is no product of the store: no price for it
        ArrayList<PublicationDate> payable = BillingInfo.getPayableCovers(home, dates);
        // Only the two keys with a store product remain, with prices as dot decimals and no
        // currency: 4,99 € becomes 4.99 and € 3,50 becomes 3.50.
        assertEquals(2, payable.size());
        assertEquals("LV20240112", payable.get(0).getPublicationDateKey());
        assertEquals("4.99", payable.get(0).getPrice());
        assertEquals("LV20240105", payable.get(1).getPublicationDateKey());
        assertEquals("3.50", payable.get(1).getPrice());
    }
}
