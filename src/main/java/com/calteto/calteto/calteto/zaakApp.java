/*
 * Registers a MyLifecycleHandler to receive activity lifecycle callbacks when the application
 * starts.
 */
package com.calteto.calteto.calteto;

import android.app.Application;

public class zaakApp extends Application {
    @Override
    public void onCreate() {
        this.registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
