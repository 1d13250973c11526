/*
 * Pairs a Bluetooth address string with a surface number string.
 */
package com.lordetor.rmcontrol.bean

class BleAddressBean(
    val bleAddress: String,
    val surfaceNo: String
)
