package com.lordetor.rmcontrol;

import android.content.ContextWrapper;

/**
 * The application context seen by BleUtil: a thin wrapper over the running AppJava, not a second
 * Application.
 */
public class AppContext extends ContextWrapper {

    private AppContext(AppJava app) {
        super(app);
    }

    public static AppContext instance() {
        return new AppContext(AppJava.getInstances());
    }
}
