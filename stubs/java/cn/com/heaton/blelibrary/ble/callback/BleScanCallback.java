// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble.callback;

/** Scan events; onLeScan gets each result as a device built by the configured factory. */
public abstract class BleScanCallback<T> {
    public void onStart() {
    }

    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStop() {
    }

    public void onScanFailed(int errorCode) {
    }
}
