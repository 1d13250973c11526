/*
 * Receives the BLE library's per-device events for BleRssiDevice and only writes debug logs
 * through BleLog. A connection change logs the address and connection state, and ready logs the
 * address. Changed data and a successful write log the address with the characteristic UUID. It
 * keeps no state and sends nothing back.
 */
package com.lordetor.rmcontrol.tools;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.BleWrapperCallback;

import com.lordetor.rmcontrol.bean.BleRssiDevice;

/**
 * The app's global hook into the BLE library (set in AppJava): logs connection, ready and data events.
 */
public class MyBleWrapperCallback extends BleWrapperCallback<BleRssiDevice> {
    private static final String TAG = "MyBleWrapperCallback";

    @Override
    public void onConnectionChanged(BleRssiDevice device) {
        BleLog.d(TAG, "onConnectionChanged: " + device.getBleAddress() + " state " + device.getConnectionState());
    }

    @Override
    public void onReady(BleRssiDevice device) {
        BleLog.d(TAG, "onReady: " + device.getBleAddress());
    }

    @Override
    public void onChanged(BleRssiDevice device, BluetoothGattCharacteristic characteristic) {
        BleLog.d(TAG, "onChanged: " + device.getBleAddress() + " " + characteristic.getUuid());
    }

    @Override
    public void onWriteSuccess(BleRssiDevice device, BluetoothGattCharacteristic characteristic) {
        BleLog.d(TAG, "onWriteSuccess: " + device.getBleAddress() + " " + characteristic.getUuid());
    }
}
