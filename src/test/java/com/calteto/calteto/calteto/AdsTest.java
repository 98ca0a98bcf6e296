/*
 * Robolectric tests of the Ads screen against a fresh stub server. Each test first registers CEOs
 * and agents, publishes ads and buys them through WebService. It then launches Launcher as one
 * number and follows it to Ads. The helpers read rows by ad id, tap segment buttons, call the
 * swipe-refresh listener directly and collect views of a type from the window. Every WebService
 * call acts as the number stored last by useNumber, so each helper switches number before it
 * calls. AdDetailsTest and SurveysTest reuse the static helpers, which share one JPEG path per
 * process.
 */
package com.calteto.calteto.calteto;

import static com.calteto.calteto.calteto.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Ads and its segment badges; its helpers serve AdDetailsTest and SurveysTest. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Runs before every test, so badge counts, login fields and lifecycle flags set by an earlier
     * test in the same JVM don't carry over.
     */
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }

    /**
     * Path of one 8x6 JPEG, written to a temp file on first use and reused by every later newAd
     * call in the process; the file is deleted when the JVM exits.
     */
    private static String picture;

    /** A published ad (Audi, plate AB123CD) of the number's company; returns its id. */
    static String newAd(String number, String title, String year, String km, String price, String fuel) throws Exception {
        // Created lazily, so only the first ad of the run pays for writing the image.
        if (picture == null) {
            File file = File.createTempFile("picture", ".jpg");
            file.deleteOnExit();
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
            picture = file.getPath();
        }
        // The calls below act as this number, so the ad belongs to its company.
        useNumber(number);
        NewAdInfos in = new NewAdInfos();
        in.makerid = "2";
        in.model = title;
        in.yyyy = year;
        in.km = km;
        in.price = price;
        in.fueltype = fuel;
        in.plate = "AB123CD";
        in.mm = "3";
        // Fields the tests don't check are all given empty strings rather than left unset.
        in.vehicletype = in.vatfree = in.servicebook = in.damages = in.note = in.lastserviceyyyy = in.lastservicemm = in.lastservicekm = in.chassis = in.language = "";
        // The returned id is passed to the upload right after, which must answer 1.
        String id = ws().newAdWithInfos(in);
        // enabled once its first picture is stored
        assertEquals(1, ws().uploadPictureForAdWithId(id, picture));
        return id;
    }

    /**
     * Shorthand with a fixed year of 2010, 1000 km, a price of 1000 and Petrol; only the number
     * and title vary.
     */
    static String ad(String number, String title) throws Exception {
        return newAd(number, title, "2010", "1000", "1000", "Petrol");
    }

    /**
     * Switches to the buyer first, so the purchase is made as that number.
     */
    static void buy(String number, String id) {
        useNumber(number);
        assertEquals(1, ws().buyNowAdWithId(id));
    }

    /** n CEOs of their own companies (VAT "V" + number); returns their numbers. */
    static String[] ceos(int n) {
        // Each number comes fresh from newNumber and its VAT is "V" plus the number, so every CEO
        // gets a distinct company.
        String[] numbers = new String[n];
        for (int i = 0; i < n; i++)
            assertEquals(1, registerCeo(numbers[i] = newNumber(), "V" + numbers[i]));
        return numbers;
    }

    /** Runs Launcher for the number, tutorial done and terms accepted; it signs in and opens Ads. */
    static ActivityController<Launcher> launcher(String number) throws Exception {
        useNumber(number);
        // The terms version is fetched for the lowercased country of the device locale and stored
        // with the tutorial flag off, before the activity is built.
        String country = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getCountry().toLowerCase();
        String version = ws().getTermsAndConditionsInfos(country).getJSONObject(0).getString("version");
        prefs().edit().putBoolean("Tutorial", false).putString("TermsAndConditionsVer", version).commit();
        // Badge counters are static and launcher can run twice in one test, as it does for the
        // agent below, so they are zeroed on each call.
        Launcher.badgeAllAds = Launcher.badgeMineAds = Launcher.badgePurchasedAds = Launcher.badgeSoldAds = Launcher.badgeMessages = 0;
        // setup() creates, starts and resumes Launcher before the controller is returned.
        return Robolectric.buildActivity(Launcher.class).setup();
    }

    /** Follows Launcher to the Ads screen it opens for the number. */
    static Ads openAds(String number) throws Exception {
        // Waits until Launcher starts another screen, then builds that screen from the intent; the
        // result is cast to Ads, so it holds only when that screen is Ads.
        return open(nextStarted(launcher(number).get()));
    }

    /** Opens the drawer of Ads, Surveys or Settings with the menu key, no view holding the focus. */
    static ListView openDrawer(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // An already true condition makes waitFor idle the main looper once, so posted drawer work
        // runs before the list is read.
        waitFor("the drawer", () -> true);
        return (ListView) a.findViewById(R.id.left_drawer);
    }

    /** Waits for the options menu, and returns its search view. */
    static SearchView search(Ads ads) {
        // The search view sits in the options menu, so the window is scanned until one appears.
        waitFor("the menu", () -> !find(ads.getWindow().getDecorView(), SearchView.class).isEmpty());
        return find(ads.getWindow().getDecorView(), SearchView.class).get(0);
    }

    static ListView list(Activity a) {
        // Any activity other than Ads is read with the Surveys list id.
        return (ListView) a.findViewById(a instanceof Ads ? R.id.ads_ListView : R.id.surveys_listView);
    }

    static View row(Activity a, int position) {
        // Asks the adapter for a new view with nothing to recycle, so the row reflects current
        // data even if it is off screen.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    /** The ad ids of the rows shown, in order. */
    static List<String> ids(Ads ads) {
        List<String> ids = new ArrayList<>();
        // Keeps only the digits of each id label, so any text around the number is dropped.
        for (int i = 0; i < list(ads).getCount(); i++)
            ids.add(((TextView) row(ads, i).findViewById(R.id.adid_TextView)).getText().toString().replaceAll("[^0-9]+", ""));
        return ids;
    }

    static void expectRows(Ads ads, String... expected) {
        // Passes only on an exact, ordered match; an empty expected list waits for no rows.
        waitFor("rows " + Arrays.toString(expected), () -> ids(ads).equals(Arrays.asList(expected)));
    }

    static void segment(Ads ads, int button) {
        ads.findViewById(button).performClick();
    }

    /** Taps the segment and waits for its rows. */
    static void expectRows(Ads ads, int button, String... expected) {
        segment(ads, button);
        expectRows(ads, expected);
    }

    /** What the pull gesture ends in: SwipeRefreshLayout calls its listener once its animation ends. */
    static void pull(Activity a) throws Exception {
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh directly,
        // skipping the gesture and its animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipe_container))).onRefresh();
    }

    /**
     * Depth-first with the parent before its children, so matches come in tree order and the root
     * counts when it matches.
     */
    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        // The instanceof check in the condition makes leaf views end the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static int color(int id) {
        // Resolves a colour resource to its int so it can be compared with a row's ColorDrawable
        // colour.
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private static int tint(Ads ads, int position) {
        // The row's gradient image must hold a ColorDrawable, or the cast fails.
        return ((ColorDrawable) ((ImageView) row(ads, position).findViewById(R.id.gradient_ImageView)).getDrawable()).getColor();
    }

    @Test
    public void segmentsShowTheRowsTheirRulesPick() throws Exception {
        startServer();
        String[] n = ceos(3);
        String agent = newNumber();
        // The agent joins n[0]'s company, and n[0] then sets its status, which must answer 1.
        registerAgent(agent, "V" + n[0]);
        useNumber(n[0]);
        assertEquals(1, ws().setAgentStatus(agent, "1"));
        String mine = newAd(n[0], "Mine", "2010", "120000", "12500", "Diesel");
        String agents = ad(agent, "Agent");
        String sold = ad(n[0], "Sold");
        String other = ad(n[1], "Other");
        String bought = ad(n[1], "Bought");
        String elsewhere = ad(n[1], "Elsewhere");
        // All three buys happen before Ads opens: elsewhere goes to a third company, sold to n[1]
        // and bought to n[0].
        buy(n[2], elsewhere);
        buy(n[1], sold);
        buy(n[0], bought);

        // All shows only other: n[0]'s own ads and every bought ad are left out.
        Ads ads = openAds(n[0]);
        expectRows(ads, other);
        // Mine: the company's for a CEO, only its own for an agent
        expectRows(ads, R.id.buttonMine, agents, mine);
        // Row 1 is mine, listed after the agent's later ad; its 120000 km shows as 120,000 and its
        // price of 12500 as 12.500,00 with a non-breaking space before the euro sign.
        assertEquals(Arrays.asList("Audi", "Mine", "Year: 2010", "Km: 120,000", "12.500,00\u00a0€"), shownTexts(row(ads, 1)).subList(0, 5));
        expectRows(ads, R.id.buttonPurchased, bought);
        expectRows(ads, R.id.buttonSold, sold);
        // Same server state seen by the agent: All is unchanged, while Mine keeps only the agent's
        // own ad.
        ads = openAds(agent);
        expectRows(ads, other);
        expectRows(ads, R.id.buttonMine, agents);
    }

    @Test
    public void searchNarrowsByDigitsOrText() throws Exception {
        startServer();
        String[] n = ceos(2);
        String x = newAd(n[1], "Touring", "2010", "120000", "12500", "Diesel");
        String y = newAd(n[1], "Coupe", "2015", "2010", "8000", "Petrol");
        // an ad with no km is left out
        newAd(n[1], "Blank", "2012", "", "5000", "Petrol");
        // n[0] sees only n[1]'s ads; y, published after x, comes first.
        Ads ads = openAds(n[0]);
        expectRows(ads, y, x);
        SearchView search = search(ads);
        // digits: the whole year, km or price (12.500,00 € shown) figure
        String[][] queries = {{"2010", y, x}, {"120000", x}, {"800000", y}, {"201"}, {"DIES", x}, {"coup", y}, {"", y, x}};
        // Traced: 2010 is y's km and x's year; 120000 is only x's km; 800000 is y's price 8.000,00
        // as digits; 201 equals no whole figure, so no rows; DIES and coup match fuel and title
        // regardless of case; the empty query brings both back.
        for (String[] query : queries) {
            // The false argument sets the text without submitting it; the rows follow the text
            // alone.
            search.setQuery(query[0], false);
            // A query with no ids after it expects an empty list.
            expectRows(ads, Arrays.copyOfRange(query, 1, query.length));
        }
    }

    @Test
    public void pullMarksTheShownRowsReadAndRowsTakeTheirTints() throws Exception {
        // An expiry of 0 makes the unsold ad mine count as expiring, which the pending tint below
        // relies on.
        startServer(0);
        String[] n = ceos(2);
        String mine = ad(n[0], "Mine");
        String sold = ad(n[0], "Sold");
        String other = ad(n[1], "Other");
        buy(n[1], sold);

        Ads ads = openAds(n[0]);
        expectRows(ads, other);
        assertEquals(color(R.color.custom_ads_listview_gradient_color_notread), tint(ads, 0));
        // Only other is shown at this point, so only it gets marked read.
        pull(ads);
        waitFor("All read", () -> tint(ads, 0) == color(R.color.custom_ads_listview_gradient_color_normal));
        assertEquals(Collections.singleton(other), prefs().getStringSet("AlreadyReadAds", null));
        expectRows(ads, R.id.buttonSold, sold);
        // sold was not on screen at the pull, so it keeps the unread tint.
        assertEquals(color(R.color.custom_ads_listview_gradient_color_notread), tint(ads, 0));
        // an unsold ad past the expiry (0 here) is pending in Mine
        expectRows(ads, R.id.buttonMine, mine);
        assertEquals(color(R.color.custom_ads_listview_gradient_color_pending), tint(ads, 0));

        // a failed reload keeps the rows of the last one, which the segments still filter
        StubServer.stop();
        // Saving the latest dialog lets nextDialogMessage wait for the network error dialog and
        // not pick up an earlier one.
        AlertDialog before = latestDialog();
        pull(ads);
        assertEquals(ads.getString(R.string.network_error), nextDialogMessage(before));
        expectRows(ads, R.id.buttonSold, sold);
    }

    @Test
    public void badgesShowWhileTheirCountIsPositiveAndTheDrawerOpensTheOtherScreens() throws Exception {
        startServer();
        String[] n = ceos(2);
        String sold = ad(n[0], "Sold");
        ad(n[1], "Other");
        buy(n[1], sold);
        // Posted as n[1], the number that buy left active.
        assertEquals(1, ws().newMessageWithText("Looking for a van"));

        Ads ads = openAds(n[0]);
        // All, Mine, Purchased, Sold, in the order Ads makes them
        List<BadgeView> badges = find(ads.getWindow().getDecorView(), BadgeView.class);
        // The badges show only once their counts arrive, so the test waits on All and Sold.
        waitFor("the badges", () -> badges.get(0).isShown() && badges.get(3).isShown());
        // All counts other and Sold counts sold; Mine and Purchased stay hidden at zero.
        assertEquals("1", badges.get(0).getText().toString());
        assertEquals("1", badges.get(3).getText().toString());
        assertFalse(badges.get(1).isShown() || badges.get(2).isShown());

        ListView drawer = openDrawer(ads);
        assertEquals(Arrays.asList("Ads", "2"), shownTexts(drawer.getChildAt(0)));
        assertEquals(Arrays.asList("Requests", "1"), shownTexts(drawer.getChildAt(1)));
        // Each getNextStartedActivity call takes the intent it returns off the queue, so the
        // second check sees only the Settings start.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        assertEquals(Surveys.class.getName(), shadowOf(ads).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        assertEquals(Settings.class.getName(), shadowOf(ads).getNextStartedActivity().getComponent().getClassName());

        // three seconds on a segment clear its count, and its badge goes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // All was the open segment, so only its badge goes; Sold's badge stays until Sold has been
        // open for three seconds.
        assertFalse(badges.get(0).isShown());
        assertTrue(badges.get(3).isShown());
        expectRows(ads, R.id.buttonSold, sold);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(badges.get(3).isShown());

        // A second sale makes the count 1 again, the number the hidden badge last showed
        String again = ad(n[0], "Sold again");
        // Published as n[0] and bought by n[1]; n[0] is made active again before the pull, so the
        // reload runs as n[0].
        buy(n[1], again);
        useNumber(n[0]);
        pull(ads);
        waitFor("the Sold badge again", () -> badges.get(3).isShown());
        assertEquals("1", badges.get(3).getText().toString());
    }

    @Test
    public void helpOverlaysShowUntilDismissedTwice() throws Exception {
        startServer();
        Ads ads = openAds(ceos(1)[0]);
        // All shows help_01, Mine help_02; a tap dismisses
        for (int round = 0; round < 2; round++) {
            // In round 0 the help for All is already showing when Ads opens, so only Mine is
            // tapped; round 1 taps both and shows each help a second time.
            for (int button : new int[]{R.id.buttonAll, R.id.buttonMine}) {
                if (round > 0 || button == R.id.buttonMine)
                    segment(ads, button);
                // Tapping the overlay takes it out of the tree, so the lookup after it returns
                // null.
                ads.findViewById(R.id.help_imageView).performClick();
                assertNull(ads.findViewById(R.id.help_imageView));
            }
        }
        // After two dismissals each, neither segment shows its help again.
        segment(ads, R.id.buttonAll);
        segment(ads, R.id.buttonMine);
        assertNull(ads.findViewById(R.id.help_imageView));
    }
}
