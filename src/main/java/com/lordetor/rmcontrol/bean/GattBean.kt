/*
 * Groups a manufacturer value with a GATT service and its write and notify characteristics, all
 * null until set.
 */
package com.lordetor.rmcontrol.bean

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

class GattBean {
    var manufacturer: Int? = null
    var service: BluetoothGattService? = null
    var characteristicWrite: BluetoothGattCharacteristic? = null
    var characteristicNotify: BluetoothGattCharacteristic? = null
}
