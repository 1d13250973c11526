// Stand-in for the screen-adaptation library (me.jessyan.autosize), written from this app's calls.
package me.jessyan.autosize;

import android.app.Activity;

/** Called around the adaptation of each activity (target is the activity) or fragment. */
public interface onAdaptListener {
    void onAdaptBefore(Object target, Activity activity);

    void onAdaptAfter(Object target, Activity activity);
}
