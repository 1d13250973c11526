/*
 * Reads the display's full pixel size, system bars included, through the given activity's window
 * manager.
 */
package com.lordetor.rmcontrol.tools;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * 屏幕真实宽高(含状态栏和导航栏), {width, height}
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
