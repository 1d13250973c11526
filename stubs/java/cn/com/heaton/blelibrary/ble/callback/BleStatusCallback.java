// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble.callback;

/** Told when the Bluetooth adapter turns on or off. */
public interface BleStatusCallback {
    void onBluetoothStatusChanged(boolean isOn);
}
