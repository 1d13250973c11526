/*
 * Extends the library BleDevice with signal strength, alias and connection flags, and orders
 * devices so that sorting puts the strongest rssi first.
 */
package com.lordetor.rmcontrol.bean

import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord

/**
 *    desc   : add rssi sort
 */
class BleRssiDevice
(address: String, name: String) : BleDevice(address, name), Comparable<BleRssiDevice> {
    var rssi = 0
    var rssiUpdateTime: Long = 0
    var deviceAlias: String? = null
    var isTest = false
    var isActiveDisconnected = false
    var connected = false
    private var scanRecords: ScanRecord? = null
    var isSend = true
    // Throws if called before setScanRecord has stored a record, because of the non-null
    // assertion.
    override fun getScanRecord(): ScanRecord {
        return scanRecords!!
    }

    override fun setScanRecord(scanRecord: ScanRecord) {
        scanRecords = scanRecord
    }

    var isSelect = false

    override fun toString(): String {
        return "BleRssiDevice(scanRecord=" + scanRecords +
                ", rssi=" + rssi +
                ", rssiUpdateTime=" + rssiUpdateTime +
                ')'
    }

    // Sorts by descending rssi
    override operator fun compareTo(other: BleRssiDevice): Int {
        // Example: this rssi -50 against other -70 gives -70 - (-50) = -20, so the -50 device
        // sorts first.
        return other.rssi - rssi
    }
}
