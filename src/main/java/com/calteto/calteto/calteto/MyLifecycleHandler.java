package com.calteto.calteto.calteto;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities. The app is visible while one of them is started; it went to the
 * background when the last one stopped, and the first screen resumed after that is told so once.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static int started = 0;
    private static boolean wentToBackground = false;
    private static boolean wasInBackground = false;
    // Launcher until a screen resumes, so a push that starts the process still has a class to open.
    private static Class<?> currentClass = Launcher.class;

    public static boolean isApplicationVisible() {
        return started > 0;
    }

    /**
     * True only for the screen resumed first after the app came back, and only on its first call.
     */
    public static boolean wasApplicationInBackground() {
        boolean result = wasInBackground;
        wasInBackground = false;
        return result;
    }

    public static Class<?> getCurrentClass() {
        return currentClass;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentClass = activity.getClass();
        wasInBackground = wentToBackground;
        wentToBackground = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        // A screen recreated for a configuration change is not a trip to the background.
        if (started == 0 && !activity.isChangingConfigurations()) {
            wentToBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
