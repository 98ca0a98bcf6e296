/*
 * Receives Google Cloud Messaging pushes and turns each one into a tap-to-open notification or an
 * in-app local broadcast. onHandleIntent runs on the IntentService worker thread and passes
 * ordinary messages with extras to sendNotification. It then hands the intent to
 * GcmBroadcastReceiver.completeWakefulIntent. sendNotification reads the message, sound, type and
 * id extras; the type chooses which screen a notification opens or which broadcast action is sent.
 * The static NOTIFICATION_ID is shared by all notifications and advances after each one, so they
 * stack instead of replacing each other.
 */
package com.calteto.calteto.calteto;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Serves as both the notification id and the PendingIntent request code. It starts at 1 in
     * each new process and only increases after a notification is posted.
     */
    public static int NOTIFICATION_ID = 1;
    /**
     * Static and reset to null at the start of each sendNotification, so an intent built for an
     * earlier message is never reused. A non-null activityIntent is what decides that a
     * notification is posted.
     */
    private static Intent activityIntent = null;
    private static Intent broadcastIntent = null;
    NotificationCompat.Builder builder;
    private Handler handler;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on a single worker thread, so two messages
        // never touch NOTIFICATION_ID or the static intents at once.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only regular data messages with non-empty extras go on; other message types produce
        // nothing here.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }
        // Completes the wakeful start of this intent whether or not a notification was sent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void sendNotification(Bundle extras) {

        String msg = extras.getString("message");
        // The "sound" extra picks the raw resource: exactly "cash.wav" selects the cash sound, and
        // any other value selects the alert sound. The resource id is built into an
        // android.resource URI with the package name.
        Uri uriSound = Uri.parse("android.resource://"
                + this.getPackageName() + "/"
                + (extras.getString("sound").equals("cash.wav") ? R.raw.cash : R.raw.alert));
        String type = extras.getString("type");
        String id = extras.getString("id");
        activityIntent = null;
        broadcastIntent = null;

        // In the background a notification is shown; in the foreground the change is broadcast locally
        if (!MyLifecycleHandler.isApplicationVisible()) {
            // Each type opens its own screen with id under a type-specific extra key. "3" and "5"
            // are handled identically. Any type outside "0" to "7" leaves activityIntent null, so
            // no notification appears.
            switch (type) {
                case "0":
                    activityIntent = new Intent(this, Ads.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.putExtra("ScrollToAllAds", id);
                    break;
                case "1":
                    activityIntent = new Intent(this, Ads.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.putExtra("ScrollToMyAds", id);
                    break;
                case "2":
                    activityIntent = new Intent(this, Ads.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.putExtra("ScrollToSoldAds", id);
                    break;
                case "3":
                    activityIntent = new Intent(this, Surveys.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.putExtra("ScrollToMsg", id);
                    break;
                case "4":
                    activityIntent = new Intent(this, Validation.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activityIntent.putExtra("AppEnabled", "");
                    break;
                case "5":
                    activityIntent = new Intent(this, Surveys.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.putExtra("ScrollToMsg", id);
                    break;
                case "6":
                    activityIntent = new Intent(this, Settings.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.putExtra("NewAgent", "");
                    break;
                case "7":
                    // Opens whichever class MyLifecycleHandler.getCurrentClass returns, carrying
                    // the message text instead of the id.
                    activityIntent = new Intent(this, MyLifecycleHandler.getCurrentClass());
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activityIntent.putExtra("AdminMsg", msg);
                    break;

            }
        } else {
            // Each broadcast uses one string as both action and extra key and carries msg, not id.
            // "0" to "2" share one action, as do "3" and "5". Type "-1" is handled only here, so
            // it never yields a notification. No branch here sets activityIntent, so nothing is
            // posted in this case.
            switch (type) {
                case "-1":
                    broadcastIntent = new Intent("UpdateBadgeCounters");
                    broadcastIntent.putExtra("UpdateBadgeCounters", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
                case "0":
                    broadcastIntent = new Intent("UpdateAdsDataSource");
                    broadcastIntent.putExtra("UpdateAdsDataSource", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
                case "1":
                    broadcastIntent = new Intent("UpdateAdsDataSource");
                    broadcastIntent.putExtra("UpdateAdsDataSource", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
                case "2":
                    broadcastIntent = new Intent("UpdateAdsDataSource");
                    broadcastIntent.putExtra("UpdateAdsDataSource", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
                case "3":
                    broadcastIntent = new Intent("UpdateMsgDataSource");
                    broadcastIntent.putExtra("UpdateMsgDataSource", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
                case "4":
                    broadcastIntent = new Intent("AppEnabled");
                    broadcastIntent.putExtra("AppEnabled", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
                case "5":
                    broadcastIntent = new Intent("UpdateMsgDataSource");
                    broadcastIntent.putExtra("UpdateMsgDataSource", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
                case "6":
                    broadcastIntent = new Intent("UpdateAgentsDataSource");
                    broadcastIntent.putExtra("UpdateAgentsDataSource", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
                case "7":
                    broadcastIntent = new Intent("AdminMsg");
                    broadcastIntent.putExtra("AdminMsg", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    break;
            }
        }

        if (activityIntent != null) {
            // A request code of its own per notification, or the intent of an earlier one to
            // the same screen would be reused with its extras.
            @SuppressWarnings("deprecation")
            PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                    activityIntent, 0);

            // The vibration pattern waits 0 ms and then gives three 100 ms pulses separated by 100
            // ms pauses. BigTextStyle shows the whole message when expanded, and auto-cancel
            // removes the notification once it is tapped.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this)
                    .setLights(Color.BLUE, 100, 3000)//ARGB, ms on, ms off
                    .setSound(uriSound)
                    .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("calteTo")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            // Incremented only after notify, so each notification's id matches its PendingIntent's
            // request code. The first notification uses 1 and the next uses 2.
            NOTIFICATION_ID++;
        }
    }
}
