/*
 * Robolectric test of the Validation screen. The screen ignores Back, shows admin messages in a
 * dialog, and retries through its menu until the server accepts the number; then it starts
 * Launcher and finishes.
 */
package com.calteto.calteto.calteto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The screen an agent waits on until its CEO enables it. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {
    @Before
    public void freshProcess() {
        AppTestSupport.freshProcess();
    }


    @Test
    public void waitsUntilEnabledOrLoggedInAgain() {
        AppTestSupport.startServer();
        Validation waiting = open(new Intent());
        waiting.onBackPressed();
        // Back is ignored: the screen stays open.
        assertFalse(waiting.isFinishing());

        AlertDialog before = AppTestSupport.latestDialog();
        broadcast("AdminMsg", "Documents received");
        assertEquals("Documents received", AppTestSupport.nextDialogMessage(before));

        StubServer.stop();
        before = AppTestSupport.latestDialog();
        shadowOf(waiting).clickMenuItem(R.id.action_retry);
        // With the server stopped, a retry only shows the network error.
        assertEquals(waiting.getString(R.string.network_error), AppTestSupport.nextDialogMessage(before));
        assertFalse(waiting.isFinishing());
        AppTestSupport.startServer();
        shadowOf(waiting).clickMenuItem(R.id.action_retry);
        assertLauncher(waiting);

        waiting = open(new Intent());
        broadcast("AppEnabled", "");
        // A bare AppEnabled broadcast starts Launcher with no toast and no vibration.
        assertLauncher(waiting);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(shadowOf((Vibrator) waiting.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The AppEnabled extra, given when the screen starts, gives a toast with its text and a
        // vibration pattern.
        Validation enabled = open(new Intent().putExtra("AppEnabled", "Welcome aboard"));
        assertLauncher(enabled);
        assertEquals("Welcome aboard", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new long[]{0, 100, 100, 100, 100, 100},
                shadowOf((Vibrator) enabled.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    private static Validation open(Intent extras) {
        Validation screen = AppTestSupport.open(extras.setClass(RuntimeEnvironment.getApplication(), Validation.class));
        // Runs the work posted to the main looper, so the screen is fully set up before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void broadcast(String action, String text) {
        // The text is put under an extra named after the action itself.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action).putExtra(action, text));
    }

    private static void assertLauncher(Validation screen) {
        assertEquals(Launcher.class.getName(), AppTestSupport.nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
