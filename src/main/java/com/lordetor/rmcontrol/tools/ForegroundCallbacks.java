/*
 * Keeps an app-wide count of started activities and a foreground flag. The first resume after
 * being in the background sends onBecameForeground. The stop that brings the count to zero sends
 * onBecameBackground, unless that activity is only being recreated for a configuration change.
 */
package com.lordetor.rmcontrol.tools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the whole app going to the foreground (first activity resumed) and to the background
 * (no activity started any more), and tells the listeners.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground(Activity activity);

        void onBecameBackground(Activity activity);
    }

    private static ForegroundCallbacks sInstance;
    /**
     * Copy-on-write, so a listener added during a callback neither throws nor joins that round.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mForeground = false;
    private int mStarted = 0;

    public static ForegroundCallbacks init(Application application) {
        // Each call replaces the instance and registers it anew; get() returns null before the
        // first call.
        sInstance = new ForegroundCallbacks();
        application.registerActivityLifecycleCallbacks(sInstance);
        return sInstance;
    }

    public static ForegroundCallbacks get() {
        return sInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The flag makes only the first resume after going to the background notify listeners, not
        // every change of screen.
        if (!mForeground) {
            mForeground = true;
            for (Listener l : mListeners) {
                l.onBecameForeground(activity);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStarted++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When a new screen starts before the old one stops, the count stays above zero, so
        // switching screens does not report background.
        mStarted--;
        // 旋转屏幕重建不算退到后台
        if (mStarted == 0 && mForeground && !activity.isChangingConfigurations()) {
            mForeground = false;
            for (Listener l : mListeners) {
                l.onBecameBackground(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
