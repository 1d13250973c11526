// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble.utils;

public final class UuidUtils {
    private UuidUtils() {
    }

    /** "fd00" -> "0000fd00-0000-1000-8000-00805f9b34fb" (Bluetooth base UUID). */
    public static String uuid16To128(String uuid16) {
        return "0000" + uuid16 + "-0000-1000-8000-00805f9b34fb";
    }
}
