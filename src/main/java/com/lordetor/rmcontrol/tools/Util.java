/*
 * Plays the default notification sound and returns a context's package name.
 */
package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.lordetor.rmcontrol.AppJava;

public class Util {

    /**
     * 播放系统通知提示音
     */
    public static void playSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(AppJava.getContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone returns null when no ringtone can be made for the URI, and then nothing
        // plays.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
