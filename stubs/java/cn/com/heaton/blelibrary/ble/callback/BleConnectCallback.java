// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

/** Connection events; read the new state from the device's getConnectionState(). */
public abstract class BleConnectCallback<T> {
    public abstract void onConnectionChanged(T device);

    public void onConnectFailed(T device, int errorCode) {
    }

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    /** Services found and the configured notify characteristic subscribed. */
    public void onReady(T device) {
    }
}
