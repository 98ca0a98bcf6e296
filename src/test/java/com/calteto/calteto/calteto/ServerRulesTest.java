/*
 * Calls WebService directly, with no screen, against a stub server started fresh in each test, and
 * checks the codes and data it returns. The first test covers registration by VAT, enabling an
 * agent, the limit on SMS code requests and the results once the server is down. The second
 * follows one ad from upload through a refused purchase, a sale and later refusals, reading each
 * party's badge counters along the way. useNumber picks whose account the next calls act for, so
 * the order of those calls matters throughout.
 */
package com.calteto.calteto.calteto;

import static com.calteto.calteto.calteto.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The rules the screens rest on, driving WebService against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }


    @Test
    public void accountsCodesAndServerDown() {
        startServer();
        String vat = "IT" + newNumber().substring(3), ceo = newNumber(), agent = newNumber();
        assertEquals(1, registerCeo(ceo, vat));
        // A second CEO on a VAT that is already taken gets 2. So does an agent whose VAT, here the
        // CEO's with a 0 appended, has no CEO.
        assertEquals(2, registerCeo(newNumber(), vat));
        assertEquals(2, registerAgent(newNumber(), vat + "0"));
        assertEquals(1, registerAgent(agent, vat));
        // An agent its CEO has not yet enabled logs in as 4. Once the CEO sets its status to "1"
        // below, the same agent logs in as 2.
        assertEquals(4, ws().login());
        useNumber(ceo);
        assertEquals(1, ws().setAgentStatus(agent, "1"));
        useNumber(agent);
        assertEquals(2, ws().login());

        String number = newNumber();
        useNumber(number);
        assertEquals(1, ws().checkMobile("it"));
        String code = StubServer.lastSmsCode(number);
        // This code is surely wrong: it is the right one plus one, wrapped to four digits, so
        // "0420" becomes "0421" and "9999" becomes "0000". The wrong code gets 0.
        assertEquals(0, ws().checkSMSCodeWithSmsCode(String.format("%04d", (Integer.parseInt(code) + 1) % 10000)));
        assertEquals(1, ws().checkMobile("it"));
        assertEquals(1, ws().checkMobile("it"));
        // Counting the first request above, this is the number's fourth code request, and the
        // fourth is refused.
        assertEquals(0, ws().checkMobile("it"));

        StubServer.stop();
        // With the server gone, login reports -1 and getCountries gives null.
        assertEquals(-1, ws().login());
        assertNull(ws().getCountries());
    }

    @Test
    public void soldAdsAndBadges() throws Exception {
        startServer();
        String sellerVat = "IT" + newNumber().substring(3), seller = newNumber(), colleague = newNumber();
        String buyer = newNumber(), other = newNumber();
        registerCeo(seller, sellerVat);
        registerAgent(colleague, sellerVat);
        registerCeo(buyer, "IT" + buyer.substring(3));
        registerCeo(other, "IT" + other.substring(3));
        useNumber(seller);
        ws().setAgentStatus(colleague, "1");

        NewAdInfos infos = new NewAdInfos();
        // Every public field is set to "1" by reflection, so each of them must accept a String.
        for (Field field : NewAdInfos.class.getFields())
            field.set(infos, "1");
        String ad = ws().newAdWithInfos(infos);
        File jpeg = File.createTempFile("picture", ".jpg");
        jpeg.deleteOnExit();
        // The upload takes a file path, so a blank 40×30 picture is written to disk as a real
        // JPEG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        assertEquals(1, ws().uploadPictureForAdWithId(ad, jpeg.getPath()));

        useNumber(colleague);
        // Each counter reads 1 once and 0 on the next read, so reading the counters also resets
        // them.
        assertEquals("1", badges().getString("myAdv"));
        assertEquals("0", badges().getString("myAdv"));
        // A colleague on the seller's VAT cannot buy the ad.
        assertEquals(0, ws().buyNowAdWithId(ad));
        useNumber(buyer);
        assertEquals("1", badges().getString("adv"));
        assertEquals("0", badges().getString("adv"));
        assertEquals(1, ws().buyNowAdWithId(ad));
        // Once sold, the ad refuses any further purchase, by the buyer or by anyone else.
        assertEquals(0, ws().buyNowAdWithId(ad));
        useNumber(other);
        assertEquals(0, ws().buyNowAdWithId(ad));
        useNumber(seller);
        assertEquals("1", badges().getString("mySoldAdv"));
        assertEquals("0", badges().getString("mySoldAdv"));
    }

    private static JSONObject badges() throws Exception {
        return ws().getBadgeCounters().getJSONObject(0);
    }
}
