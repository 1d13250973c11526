/*
 * Carries a BLE status with an optional device and string payload, both null by default.
 */
package com.ixmevio.mh.ui.event

import cn.com.heaton.blelibrary.ble.model.BleDevice

data class BleStatusEvent(
    val bleStatus: BleStatus,
    var bleDevice: BleDevice?=null,
    var data:String?=null
)
