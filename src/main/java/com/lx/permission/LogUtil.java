/*
 * Gates Android log calls by one global level: each method writes only when mCurLevel is at least
 * its own level constant, so raising mCurLevel lets more output through. The constants run from 1
 * for errors up to 5 for verbose.
 */
package com.lx.permission;

import android.util.Log;

public class LogUtil {

    /**
     * Defaults to ERROR_LEVEL, so only the e methods write anything until a caller raises it, for
     * example to VERBOSE_LEVEL (5) to let every method through.
     */
    public static int mCurLevel = LogUtil.ERROR_LEVEL;

    public final static int VERBOSE_LEVEL = 5;
    public final static int DEBUG_LEVEL = 4;
    public final static int INFO_LEVEL = 3;
    public final static int WARNING_LEVEL = 2;
    public final static int ERROR_LEVEL = 1;

    private static final String TAG = "colin";

    /**
     * The four level methods tag each entry with the simple class name of the object passed in,
     * while both e methods use the fixed TAG instead.
     */
    public static void v(Object object, String msg) {
        if (mCurLevel >= VERBOSE_LEVEL) {
            String clsName = object.getClass().getSimpleName();
            Log.v(clsName, msg);
        }
    }

    public static void d(Object object, String msg) {
        if (mCurLevel >= DEBUG_LEVEL) {
            String clsName = object.getClass().getSimpleName();
            Log.d(clsName, msg);
        }
    }

    public static void i(Object object, String msg) {
        if (mCurLevel >= INFO_LEVEL) {
            String clsName = object.getClass().getSimpleName();
            Log.i(clsName, msg);
        }
    }

    public static void w(Object object, String msg) {
        if (mCurLevel >= WARNING_LEVEL) {
            String clsName = object.getClass().getSimpleName();
            Log.w(clsName, msg);
        }
    }

    public static void e(String errorMsg) {
        if (mCurLevel >= ERROR_LEVEL) {
            Log.e(TAG, errorMsg);
        }
    }

    /**
     * The object argument has no effect on the output in either branch; a null message is logged
     * as the text null.
     */
    public static void e(Object object, String errorMsg) {
        if (mCurLevel >= ERROR_LEVEL) {
            if(null != object)
            {
                if(null != errorMsg)
                {
                    Log.e(TAG,errorMsg);
                }
                else
                {
                    Log.e(TAG,"null");
                }
            }
            else
            {
                if(null != errorMsg)
                {
                    Log.e(TAG,errorMsg);
                }
                else
                {
                    Log.e(TAG,"null");
                }
            }
        }
    }
}
