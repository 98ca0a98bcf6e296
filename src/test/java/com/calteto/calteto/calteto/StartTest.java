/*
 * Follows Launcher's start flow under Robolectric against the stub server. A fresh install goes
 * through Tutorial and the terms to YourPhone. With the tutorial and current terms already stored,
 * the login result routes to Ads, Validation or YourPhone, and blacklist and network errors bring
 * dialogs. Further tests check the tutorial's five pages and its reset of the help counters, and
 * the terms screen's scroll-then-agree rule. TallPage gives the web view a content size, since the
 * default one has none. Screens started in sequence are checked through expect, and idle runs the
 * main looper where a click's effect is posted rather than immediate.
 */
package com.calteto.calteto.calteto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import stubserver.StubServer;

/** Launcher's start flow, the tutorial and the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }


    @Test
    public void freshInstallGoesThroughTutorialAndTermsToThePhoneNumber() {
        AppTestSupport.startServer();
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
        // On a fresh install, the launcher's first step is the tutorial.
        Tutorial tutorial = AppTestSupport.open(expect(Tutorial.class, launcher.get()));
        // The launcher is paused while the tutorial is in front and resumed when it returns. On
        // resume the launcher starts the next step, the terms.
        launcher.pause();
        firstButton(tutorial.getWindow().getDecorView()).performClick();
        launcher.resume();
        Intent next = expect(TermsAndConditions.class, launcher.get());
        // The terms are opened to be accepted, not only read.
        assertFalse(next.getBooleanExtra("alreadyAccepted", true));
        TermsAndConditions terms = AppTestSupport.open(next);
        idle();
        launcher.pause();
        // A scroll comes first, since the Agree button is meant for a reader who has scrolled the
        // page.
        terms.findViewById(R.id.eula_content).scrollTo(0, 1);
        terms.findViewById(R.id.eulaButton).performClick();
        idle();
        doneButton(terms).performClick();
        assertTrue(terms.isFinishing());
        // The launcher resumes again after the terms close, and now moves on to YourPhone.
        launcher.resume();
        // A phone number this device has not verified logs in as 0.
        expect(YourPhone.class, launcher.get());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void acceptedTermsLeadToTheScreenOfTheLogin() throws Exception {
        AppTestSupport.startServer();
        String country = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getCountry().toLowerCase();
        // Tutorial is marked as seen and the stored terms version equals the server's current one,
        // so the launcher skips both and goes straight to the login.
        AppTestSupport.prefs().edit().putBoolean("Tutorial", false).putString("TermsAndConditionsVer",
                AppTestSupport.ws().getTermsAndConditionsInfos(country).getJSONObject(0).getString("version")).commit();
        String ceo = AppTestSupport.newNumber(), agent = AppTestSupport.newNumber(), vat = "IT" + ceo.substring(3);
        AppTestSupport.registerCeo(ceo, vat);
        // Clearing the static value first shows that this launch is what sets it.
        Launcher.myVatNumber = "";
        // A registered CEO goes to Ads.
        expect(Ads.class, launch());
        assertEquals(vat, Launcher.myVatNumber);
        // The CEO's launch stores a device token.
        String token = AppTestSupport.prefs().getString("DevToken", "");
        assertFalse(token.isEmpty());

        AppTestSupport.registerAgent(agent, vat);
        // An agent its CEO has not enabled goes to Validation.
        expect(Validation.class, launch());
        // the device's token stays stored, where a second registration is skipped
        assertEquals(token, AppTestSupport.prefs().getString("DevToken", ""));

        // Restarting the stub with the agent on the list makes the next launch meet the blacklist.
        StubServer.start(AppTestSupport.PORT, 0, Collections.singletonList(agent));
        AlertDialog before = AppTestSupport.latestDialog();
        Launcher blocked = launch();
        assertEquals(blocked.getString(R.string.yc_blacklist), AppTestSupport.nextDialogMessage(before));
        AppTestSupport.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the blacklist dialog closes the launcher.
        assertTrue(blocked.isFinishing());

        StubServer.stop();
        before = AppTestSupport.latestDialog();
        Launcher offline = launch();
        assertEquals(offline.getString(R.string.network_error), AppTestSupport.nextDialogMessage(before));
        // The server is restarted before OK, so the retry reaches a running server.
        AppTestSupport.startServer();
        AppTestSupport.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fresh server knows no number: the retry gets through to login 0.
        expect(YourPhone.class, offline);
    }

    @Test
    public void tutorialShowsFivePagesAndItsExitResetsTheHelp() {
        // Two help counters are set to 1 so that the exit's reset can be seen.
        AppTestSupport.prefs().edit().putInt("help_01", 1).putInt("help_05", 1).commit();
        Tutorial tutorial = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), Tutorial.class));
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        int[] texts = {R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3, R.string.tutorial_4, R.string.tutorial_5};
        int[] images = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.tutorial_4, R.drawable.tutorial_5};
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i, false);
            idle();
            // The title strip is the pager's first child, and its second child shows the page
            // label, "1/5" to "5/5".
            PagerTitleStrip strip = (PagerTitleStrip) pager.getChildAt(0);
            assertEquals((i + 1) + "/5", ((TextView) strip.getChildAt(1)).getText().toString());
            // instantiateItem returns the fragment already created for that position, whose view
            // holds the page's text and image.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(tutorial.getString(texts[i]), ((TextView) page.findViewById(R.id.tutorialTextView)).getText().toString());
            assertEquals(images[i], shadowOf(((ImageView) page.findViewById(R.id.tutorialImageView)).getDrawable()).getCreatedFromResId());
        }
        firstButton(tutorial.getWindow().getDecorView()).performClick();
        assertTrue(tutorial.isFinishing());
        assertFalse(AppTestSupport.prefs().getBoolean("Tutorial", true));
        for (int i = 1; i <= 5; i++)
            assertEquals(0, AppTestSupport.prefs().getInt("help_0" + i, -1));
    }

    /** Robolectric's web view has no page: this one is 1000 units tall at scale 2. */
    @Implements(WebView.class)
    public static class TallPage extends ShadowWebView {
        @Implementation
        protected int getContentHeight() {
            return 1000;
        }

        @Implementation
        protected float getScale() {
            return 2f;
        }
    }

    @Test
    @Config(shadows = TallPage.class)
    public void termsAgreeOpensAtTheEndOfThePageAndDoneAfterAgreeing() {
        TermsAndConditions terms = openTerms(false);
        WebView page = (WebView) terms.findViewById(R.id.eula_content);
        Button agree = (Button) terms.findViewById(R.id.eulaButton);
        assertEquals("http://localhost/terms.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(doneButton(terms).isEnabled());
        // The visible bottom ends at 1980, 20 pixels short of 2000, and Agree stays disabled. At
        // 1990, 10 short, it turns on.
        page.scrollTo(0, 1980 - page.getHeight());
        assertFalse(agree.isEnabled());
        page.scrollTo(0, 1990 - page.getHeight());
        assertTrue(agree.isEnabled());
        agree.performClick();
        idle();
        // Agreeing stores the version from the intent, "7", as the accepted terms version, which
        // then enables Done.
        assertEquals("7", AppTestSupport.prefs().getString("TermsAndConditionsVer", ""));
        assertTrue(doneButton(terms).isEnabled());
        doneButton(terms).performClick();
        assertTrue(terms.isFinishing());

        // With the terms already accepted, Done is enabled at once and the Agree button is hidden.
        terms = openTerms(true);
        assertTrue(doneButton(terms).isEnabled());
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.eulaButton).getVisibility());
    }

    private static TermsAndConditions openTerms(boolean alreadyAccepted) {
        TermsAndConditions terms = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), TermsAndConditions.class)
                .putExtra("url", "http://localhost/terms.html").putExtra("version", "7").putExtra("alreadyAccepted", alreadyAccepted));
        // Runs the posted work of opening, such as loading the page.
        idle();
        return terms;
    }

    private static Launcher launch() {
        // setup() takes the launcher through create, start and resume, which runs its start logic.
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    private static Intent expect(Class<?> screen, Activity from) {
        // Asserts that the next screen the given activity started is the expected one, and returns
        // its intent for further checks.
        Intent next = AppTestSupport.nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static View doneButton(Activity terms) {
        // Done is looked up from the window's decor view, not the content view.
        return terms.getWindow().getDecorView().findViewById(R.id.action_done);
    }

    /**
     * Depth-first, the view itself first and then its children in order. It returns the first
     * Button, or null if there is none.
     */
    private static Button firstButton(View view) {
        if (view instanceof Button)
            return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = firstButton(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static void idle() {
        // Runs all tasks already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
