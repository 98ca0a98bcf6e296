package com.calteto.calteto.calteto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        print(screen.getWindow().getDecorView());
    }

    /** The texts on the screen: views laid out off it, as a pager's next page, are left out. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
