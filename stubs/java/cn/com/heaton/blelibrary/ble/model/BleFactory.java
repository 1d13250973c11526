// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble.model;

/** Builds the device objects the library hands to callers (set through Ble.Options.setFactory). */
public abstract class BleFactory<T extends BleDevice> {
    public abstract T create(String address, String name);
}
