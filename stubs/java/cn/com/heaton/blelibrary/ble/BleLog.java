// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

/** Library log, under the options' tag and only when logging is enabled. */
public final class BleLog {
    private BleLog() {
    }

    public static void d(String tag, String msg) {
        if (Ble.options().logBleEnable) Log.d(Ble.options().logTag, tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        if (Ble.options().logBleEnable) Log.e(Ble.options().logTag, tag + ": " + msg);
    }
}
