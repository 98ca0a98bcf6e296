package com.calteto.calteto.calteto;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The README's start command: starts the stub server, creates Launcher as Android does, and prints
 * each screen it opens with the texts it shows. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    @Test
    public void run() {
        AppTestSupport.startServer();
        Activity screen = Robolectric.buildActivity(Launcher.class).setup().get();
        print(screen);
        for (int i = 0; i < 5; i++) {
            Intent next;
            try {
                next = AppTestSupport.nextStarted(screen);
            } catch (AssertionError noMore) {
                break;
            }
            screen = AppTestSupport.open(next);
            print(screen);
        }
        StubServer.stop();
    }

    private static void print(Activity screen) {
        AppTestSupport.waitFor("the screen", () -> true);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        for (String text : AppTestSupport.shownTexts(screen.getWindow().getDecorView()))
            System.out.println("   " + text);
    }
}
