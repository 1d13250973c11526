// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/** App-wide hook (Ble.Options.setBleWrapperCallback) called next to every caller's callback. */
public class BleWrapperCallback<T> {
    public void onLeScan(T device, int rssi, byte[] scanRecord) {
    }

    public void onConnectionChanged(T device) {
    }

    public void onReady(T device) {
    }

    public void onChanged(T device, BluetoothGattCharacteristic characteristic) {
    }

    public void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic) {
    }
}
