// Stand-in for the screen-adaptation library (me.jessyan.autosize), written from this app's calls.
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import me.jessyan.autosize.utils.AutoSizeLog;

/**
 * Adapts every created activity (and, with AutoSizeConfig.setCustomFragment(true), its fragments).
 * Adapting keeps the system density as it is; the configured listener is called around it.
 */
public final class AutoSize {
    private static boolean initialized;

    private AutoSize() {
    }

    /** Registers the activity lifecycle hook once per process. */
    public static void initCompatMultiProcess(Context context) {
        if (initialized) return;
        initialized = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                if (AutoSizeConfig.getInstance().isCustomFragment() && activity instanceof FragmentActivity) {
                    ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                            new FragmentManager.FragmentLifecycleCallbacks() {
                                @Override
                                public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, Bundle state) {
                                    autoConvertDensity(f, activity);
                                }
                            }, true);
                }
                autoConvertDensity(activity, activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    private static void autoConvertDensity(Object target, Activity activity) {
        onAdaptListener listener = AutoSizeConfig.getInstance().getOnAdaptListener();
        if (listener != null) listener.onAdaptBefore(target, activity);
        AutoSizeLog.d(target.getClass().getName() + " keeps density " + activity.getResources().getDisplayMetrics().density);
        if (listener != null) listener.onAdaptAfter(target, activity);
    }
}
