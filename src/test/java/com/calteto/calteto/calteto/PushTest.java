/*
 * Fakes GCM pushes by broadcasting com.google.android.c2dm.intent.RECEIVE to the app and running
 * by hand the GcmIntentService the receiver started, then checks what each message type becomes.
 * TYPES drives the first two tests: with the shown screen stopped each type becomes a
 * notification, and with it resumed a local broadcast. The static GcmIntentService.NOTIFICATION_ID
 * is read before each push and waited on until it grows, and the notification is then looked up
 * under the value read. The other tests follow a sold-ad notification into a new Ads, and check
 * that destroyed screens ignore broadcasts.
 */
package com.calteto.calteto.calteto;

import static com.calteto.calteto.calteto.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void freshProcess() {
        // Runs before every test method, so each test starts from AppTestSupport.freshProcess.
        AppTestSupport.freshProcess();
    }

    /**
     * Each type sent with id "9" + type and message "Message " + type: its sound, the screen its
     * notification opens, the extra it opens it with and that extra's value, and the local
     * broadcast it becomes in the foreground. Type 7 opens the screen last shown (Validation here).
     */
    private static final String[][] TYPES = {
            {"0", "cash.wav", "Ads", "ScrollToAllAds", "90", "UpdateAdsDataSource"},
            {"1", "alert.wav", "Ads", "ScrollToMyAds", "91", "UpdateAdsDataSource"},
            {"2", "cash.wav", "Ads", "ScrollToSoldAds", "92", "UpdateAdsDataSource"},
            {"3", "alert.wav", "Surveys", "ScrollToMsg", "93", "UpdateMsgDataSource"},
            {"4", "alert.wav", "Validation", "AppEnabled", "", "AppEnabled"},
            {"5", "alert.wav", "Surveys", "ScrollToMsg", "95", "UpdateMsgDataSource"},
            {"6", "alert.wav", "Settings", "NewAgent", "", "UpdateAgentsDataSource"},
            {"7", "alert.wav", "Validation", "AdminMsg", "Message 7", "AdminMsg"},
    };

    /** Delivers a GCM message as Google Play services does, and runs the service the receiver starts. */
    private static void push(String type, String sound, String id) {
        Application app = RuntimeEnvironment.getApplication();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The broadcast carries the app's package as its category and the four extras the service
        // reads.
        gcm.addCategory(app.getPackageName());
        gcm.putExtra("message", "Message " + type).putExtra("sound", sound).putExtra("type", type).putExtra("id", id);
        app.sendBroadcast(gcm);
        // Idling the main looper runs the receiver; Robolectric only records the service it
        // starts, so the recorded intent creates it and delivers one start command with flags 0
        // and start id 1.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void inBackgroundEachTypeNotifiesWithItsScreen() {
        ActivityController<Validation> shown = Robolectric.buildActivity(Validation.class).setup();
        // Validation is left paused and stopped, so the pushes go to notifications; it stays the
        // screen last shown, which type 7 opens.
        shown.pause().stop();
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // The notifications stay posted side by side, each with its own id
        for (String[] t : TYPES) {
            // Read before the push: the notification is posted under this value, and the counter
            // growing past it signals the post.
            final int id = GcmIntentService.NOTIFICATION_ID;
            push(t[0], t[1], "9" + t[0]);
            waitFor("the notification of type " + t[0], () -> GcmIntentService.NOTIFICATION_ID > id);
            Notification n = shadowOf(notifications()).getNotification(id);
            // The sound is the app's raw resource URI, R.raw.cash for cash.wav and R.raw.alert
            // otherwise.
            assertEquals(t[0], "android.resource://" + app + "/" + (t[1].equals("cash.wav") ? R.raw.cash : R.raw.alert), n.sound.toString());
            assertEquals("Message " + t[0], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(t[0], app + "." + t[2], open.getComponent().getClassName());
            // Types 4 and 6 carry an empty string in their extra; type 7 carries the message
            // itself.
            assertEquals(t[0], t[4], open.getStringExtra(t[3]));
        }
        shown.destroy();
    }

    @Test
    public void inForegroundEachTypeBecomesTheScreensBroadcast() {
        // Left resumed, so the app is in the foreground and the pushes become local broadcasts.
        ActivityController<Validation> shown = Robolectric.buildActivity(Validation.class).setup();
        final List<Intent> received = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // One receiver listens to every action in the table; received is cleared before each push
        // and only its first intent is checked.
        for (String[] t : TYPES)
            broadcasts.registerReceiver(receiver, new IntentFilter(t[5]));
        for (String[] t : TYPES) {
            received.clear();
            push(t[0], t[1], "9" + t[0]);
            waitFor("the broadcast of type " + t[0], () -> !received.isEmpty());
            assertEquals(t[0], t[5], received.get(0).getAction());
            // The extra is keyed by the action name and holds the message text.
            assertEquals(t[0], "Message " + t[0], received.get(0).getStringExtra(t[5]));
        }
        broadcasts.unregisterReceiver(receiver);
        // Nothing was posted while in the foreground.
        assertEquals(0, shadowOf(notifications()).size());
        // Validation, the screen shown, handles types 4 (opens Launcher) and 7 (shows the message)
        assertEquals(Launcher.class.getName(), shadowOf(shown.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Message 7", shadowOf(latestDialog()).getMessage().toString());
        shown.pause().stop().destroy();
    }

    /** The tapped notification of a sale creates Ads anew on Sold, and it opens the ad. */
    @Test
    public void tappedSoldNotificationOpensTheAdInANewAds() throws Exception {
        startServer();
        String[] n = AdsTest.ceos(2);
        String sold = AdsTest.ad(n[0], "Sold");
        String other = AdsTest.ad(n[1], "Other");
        AdsTest.buy(n[1], sold);
        ActivityController<Launcher> launcher = AdsTest.launcher(n[0]);
        // Launcher's started intent is taken off the queue before the app goes to the background.
        nextStarted(launcher.get());
        launcher.pause().stop();
        final int id = GcmIntentService.NOTIFICATION_ID;
        // A type 2 push whose id is the sold ad's id, expected below as idAdv in AdDetails.
        push("2", "cash.wav", sold);
        waitFor("the notification", () -> GcmIntentService.NOTIFICATION_ID > id);
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntent();

        // The notification's saved intent creates a fresh Ads, which must check Sold and list the
        // sold ad.
        ActivityController<Ads> controller = Robolectric.buildActivity(Ads.class, tap).setup();
        Ads ads = controller.get();
        AdsTest.expectRows(ads, sold);
        assertTrue(((RadioButton) ads.findViewById(R.id.buttonSold)).isChecked());
        // the ad is opened 500 ms after its row is found
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent details = nextStarted(ads);
        assertEquals(AdDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(sold, new JSONObject(details.getStringExtra("AdDetails")).getString("idAdv"));

        // an ad that the list no longer holds opens nothing
        controller.newIntent(new Intent().putExtra("ScrollToAllAds", "0"));
        // The new intent reaches the same Ads, whose All list shows the other ad; after the same
        // 500 ms no activity starts.
        AdsTest.expectRows(ads, other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(ads).getNextStartedActivity());
    }

    /** A screen that is gone takes no more broadcasts. */
    @Test
    public void closedScreensTakeNoBroadcasts() {
        startServer();
        // Each screen is created, then taken through pause, stop and destroy.
        for (Class<? extends Activity> screen : Arrays.asList(Surveys.class, Settings.class, Validation.class))
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("AdminMsg").putExtra("AdminMsg", "Closed"));
        waitFor("the broadcast", () -> true);
        // Passes when no dialog exists, or when the latest one does not show "Closed".
        assertTrue(latestDialog() == null || !"Closed".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
    }
}
