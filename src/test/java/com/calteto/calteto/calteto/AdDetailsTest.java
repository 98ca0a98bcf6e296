/*
 * Robolectric tests that drive the Ads list and the AdDetails screen against a test server started
 * in each test, after first creating companies and ads, then checking texts, dialogs, started
 * intents and list rows. freshProcess from AppTestSupport runs before every test. The helpers tap,
 * ok and pick push a screen one step forward and read what that step produced. AdDetails results
 * are handed back to Ads with receiveResult, as the system would, so Ads can change its segment
 * and rows.
 */
package com.calteto.calteto.calteto;

import static com.calteto.calteto.calteto.AdsTest.*;
import static com.calteto.calteto.calteto.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;

/** An ad's details, opened from each segment of Ads, and deleting ads in Ads. */
@RunWith(RobolectricTestRunner.class)
public class AdDetailsTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }


    /**
     * The tap's entry in the plain-start queue is dropped here, so a later pick on Ads does not
     * read it; the returned entry keeps the request intent that receiveResult needs.
     */
    private static IntentForResult tap(Ads ads, int position) {
        list(ads).performItemClick(row(ads, position), position, position);
        shadowOf(ads).getNextStartedActivity();
        return shadowOf(ads).getNextStartedActivityForResult();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps OK on the latest dialog; returns the message of the dialog that follows. */
    private static String ok(Activity a) {
        AlertDialog dialog = latestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the click", () -> true);
        return a.isFinishing() ? null : nextDialogMessage(dialog);
    }

    /** Picks an item of the popup menu last shown; returns the screen the pick started. */
    private static Intent pick(Activity a, int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(a).getNextStartedActivity();
    }

    private static void longPress(Ads ads, int position) {
        list(ads).getOnItemLongClickListener().onItemLongClick(list(ads), row(ads, position), position, position);
    }

    private static CheckBox box(Ads ads, int position) {
        return (CheckBox) row(ads, position).findViewById(R.id.remove_CheckBox);
    }

    @Test
    public void buyNowFromAllMovesTheAdToPurchased() throws Exception {
        startServer();
        String[] n = ceos(3);
        String x = newAd(n[1], "Touring", "2010", "120000", "12500", "Diesel");
        String y = ad(n[1], "Coupe");
        Ads ads = openAds(n[0]);
        expectRows(ads, y, x);
        // Row 1 is x, per the expected order y, x; its price of 12500 shows as 12.500,00 with a
        // no-break space before the euro sign.
        IntentForResult tapped = tap(ads, 1);
        AdDetails details = open(tapped.intent);
        // All hides the publisher and the plate
        assertFalse(text(details, R.id.desc_textView2).contains("By:"));
        assertFalse(text(details, R.id.desc_textView5).contains("AB123CD"));
        assertEquals("Price: 12.500,00\u00a0€  ", text(details, R.id.desc_textView6));
        assertEquals("Buy now", text(details, R.id.add_button));
        details.findViewById(R.id.add_button).performClick();
        // The first OK confirms the purchase and yields the result dialog; the second OK closes
        // that result dialog.
        assertEquals("You have bought this vehicle. The seller will contact you.", ok(details));
        ok(details);
        // The details screen's result is passed to Ads by hand, which moves Ads to its Purchased
        // segment, where x now shows.
        shadowOf(ads).receiveResult(tapped.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(R.id.buttonPurchased, Ads.selectedSegmentedButton);
        expectRows(ads, x);

        // an ad that another company bought meanwhile is refused, and the screen stays
        expectRows(ads, R.id.buttonAll, y);
        details = open(tap(ads, 0).intent);
        // The third company buys y while the first company still has y's details open, so the
        // first company's purchase is refused.
        buy(n[2], y);
        useNumber(n[0]);
        details.findViewById(R.id.add_button).performClick();
        assertEquals("The purchase could not be completed. Please try again.", ok(details));
        assertFalse(details.isFinishing());
    }

    @Test
    public void soldAndPurchasedShowTheOtherPartyAndContactItByEmailSmsOrCall() throws Exception {
        startServer();
        String[] n = ceos(2);
        String x = ad(n[0], "Touring");
        buy(n[1], x);
        // viewer, text, button, the other party
        String[][] views = {{n[0], "Sold on", "Buyer: Company V", "Contact buyer", n[1]},
                {n[1], "Purchased on", "Seller: Company V", "Contact seller", n[0]}};
        // Each row names the viewer, then the texts and button label expected for that viewer,
        // then the other party, whose number also builds its company name and email.
        for (String[] view : views) {
            String other = view[4];
            Ads ads = openAds(view[0]);
            expectRows(ads, view[0].equals(n[0]) ? R.id.buttonSold : R.id.buttonPurchased, x);
            AdDetails details = open(tap(ads, 0).intent);
            String desc = text(details, R.id.desc_textView2);
            // Each viewer must see the other party's company name, mobile number and email, for
            // example Buyer: Company V followed by the buyer's number.
            for (String part : new String[]{view[1], view[2] + other, "Mobile: " + other, "ceoV" + other + "@example.com"})
                assertTrue(desc + " lacks " + part, desc.contains(part));
            assertTrue(text(details, R.id.desc_textView5).contains("AB123CD"));
            assertEquals(view[3], text(details, R.id.add_button));

            View contact = details.findViewById(R.id.add_button);
            contact.performClick();
            Intent email = pick(details, R.id.send_email);
            assertEquals(Intent.ACTION_SEND + " message/rfc822", email.getAction() + " " + email.getType());
            assertArrayEquals(new String[]{"ceoV" + other + "@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
            contact.performClick();
            Intent sms = pick(details, R.id.send_sms);
            assertEquals(Intent.ACTION_VIEW + " sms:" + other, sms.getAction() + " " + sms.getDataString());
            contact.performClick();
            Intent call = pick(details, R.id.call_now);
            assertEquals(Intent.ACTION_CALL + " tel:" + other, call.getAction() + " " + call.getDataString());
            // a device with no app for SMS or calls: nothing starts, and the screen stays
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            for (int item : new int[]{R.id.send_sms, R.id.call_now}) {
                contact.performClick();
                assertNull(pick(details, item));
            }
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void publishAgainFromMineTakesTheNewPrice() throws Exception {
        startServer(0);
        String a = ceos(1)[0];
        String x = ad(a, "Touring");
        Ads ads = openAds(a);
        expectRows(ads, R.id.buttonMine, x);
        IntentForResult tapped = tap(ads, 0);
        AdDetails details = open(tapped.intent);
        // Opening your own ad that is about to expire shows this notice first; it is dismissed so
        // that a new price can be typed.
        assertEquals("This ad is about to expire. Enter a new price if you like, then tap Publish again.", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().dismiss();
        EditText price = (EditText) details.findViewById(R.id.add_editText);
        price.requestFocus();
        price.setText("9900");
        assertEquals("Publish again", text(details, R.id.add_button));
        details.findViewById(R.id.add_button).performClick();
        // Publishing rewrites the typed 9900 into the formatted 9.900,00 with the euro sign.
        assertEquals("9.900,00\u00a0€", price.getText().toString());
        assertEquals("The ad has been published again.", nextDialogMessage(null));
        ok(details);
        shadowOf(ads).receiveResult(tapped.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // The row is polled until it shows the new price, since the update follows the result
        // rather than the click.
        waitFor("the new price", () -> ((TextView) row(ads, 0).findViewById(R.id.price_TextView)).getText().toString().equals("9.900,00\u00a0€"));
    }

    @Test
    public void deleteOneAdOrSeveralInDeleteMode() throws Exception {
        startServer();
        String a = ceos(1)[0];
        String x = ad(a, "One"), y = ad(a, "Two"), z = ad(a, "Three"), w = ad(a, "Four");
        Ads ads = openAds(a);
        search(ads);
        expectRows(ads, R.id.buttonMine, w, z, y, x);
        // Long-pressing row 1, which is z, and removing it leaves w, y, x.
        longPress(ads, 1);
        pick(ads, R.id.remove_single);
        expectRows(ads, w, y, x);

        longPress(ads, 0);
        pick(ads, R.id.remove_multiple);
        assertEquals(View.VISIBLE, box(ads, 0).getVisibility());
        longPress(ads, 0);
        pick(ads, R.id.select_all);
        assertTrue(box(ads, 0).isChecked() && box(ads, 1).isChecked() && box(ads, 2).isChecked());
        longPress(ads, 0);
        pick(ads, R.id.select_none);
        // a tap in delete mode ticks the row instead of opening it
        list(ads).performItemClick(row(ads, 0), 0, 0);
        list(ads).performItemClick(row(ads, 2), 2, 2);
        assertFalse(box(ads, 1).isChecked());
        shadowOf(ads).clickMenuItem(R.id.action_delete);
        expectRows(ads, y);
        assertEquals(View.INVISIBLE, box(ads, 0).getVisibility());
    }
}
