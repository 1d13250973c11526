package com.lordetor.rmcontrol.tools;

import android.app.Activity;

/**
 * Holds the activity the app returns to (set when the app goes to the background).
 */
public class ActivityManager {

    private static final ActivityManager sInstance = new ActivityManager();
    private Activity mCurrentActivity;

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
