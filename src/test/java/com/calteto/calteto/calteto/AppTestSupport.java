package com.calteto.calteto.calteto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/**
 * Shared by the tests: the stub server, accounts made through WebService as the screens make them,
 * and waiting on the main looper while AsyncTasks run on their own threads.
 */
public class AppTestSupport {
    public static final int PORT = Integer.getInteger("calteto.port", 8765);
    private static final AtomicInteger numbers = new AtomicInteger((int) (System.nanoTime() % 100000));

    /**
     * All tests share one process, where a device starts a new one: this clears what the app keeps
     * in static fields, and the local broadcast receivers of screens that a test left open.
     */
    public static void freshProcess() {
        try {
            setStatic(LocalBroadcastManager.class, "mInstance", null);
            setStatic(MyLifecycleHandler.class, "started", 0);
            setStatic(MyLifecycleHandler.class, "wentToBackground", false);
            setStatic(MyLifecycleHandler.class, "wasInBackground", false);
            setStatic(MyLifecycleHandler.class, "currentClass", Launcher.class);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Launcher.badgeAllAds = Launcher.badgeMineAds = Launcher.badgePurchasedAds = Launcher.badgeSoldAds = Launcher.badgeMessages = 0;
        Launcher.myVatNumber = Launcher.myDeviceId = Launcher.myPhoneNumber = "";
        Launcher.loginResult = -1;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A fresh server with an empty state; expiryMillis 0 makes every unsold ad expiring. */
    public static void startServer(long expiryMillis) {
        StubServer.start(PORT, expiryMillis, Collections.<String>emptyList());
    }

    public static void startServer() {
        startServer(7L * 24 * 3600 * 1000);
    }

    /** A phone number no test has used in this run. */
    public static String newNumber() {
        return "+39" + (3000000000L + numbers.incrementAndGet());
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE);
    }

    /** Makes this device the phone of the given number: stored as YourPhone stores it. */
    public static void useNumber(String phoneNumber) {
        prefs().edit().putString("PhoneNumber", phoneNumber).commit();
    }

    public static WebService ws() {
        WebService ws = new WebService();
        ws.Context(RuntimeEnvironment.getApplication());
        return ws;
    }

    /** Verifies the number by SMS, as YourPhone and YourCode do, and makes it this device's. */
    public static void verify(String phoneNumber) {
        useNumber(phoneNumber);
        WebService ws = ws();
        ws.checkMobile("it");
        ws.checkSMSCodeWithSmsCode(StubServer.lastSmsCode(phoneNumber));
    }

    /** A verified CEO of the given VAT number; returns the registration's answer. */
    public static int registerCeo(String phoneNumber, String vat) {
        verify(phoneNumber);
        return ws().registerNewUserWithOwner("1", vat, "Company " + vat, "Via Roma 1", "Milano", "20100", "it", "ceo" + vat + "@example.com");
    }

    /** A verified agent joining the CEO of the given VAT number; returns the registration's answer. */
    public static int registerAgent(String phoneNumber, String vat) {
        verify(phoneNumber);
        return ws().registerNewUserWithOwner("0", vat, "", "", "", "", "", "");
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity that the given one starts, and returns its intent. */
    public static Intent nextStarted(final Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Creates, starts and resumes the activity that the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for an alert dialog newer than the given one, and returns its message. */
    public static String nextDialogMessage(final AlertDialog before) {
        waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                return latest != null && latest != before && latest.isShowing();
            }
        });
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The texts that the view tree shows, in order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
