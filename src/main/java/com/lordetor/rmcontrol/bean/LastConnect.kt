/*
 * Holds one mutable record of connection state: group and receiver types, three lists, addressing
 * strings, flags and a group id.
 */
package com.lordetor.rmcontrol.bean

import com.ixmevio.mh.ui.enums.EGroupType
import com.lordetor.rmcontrol.enums.ERxType

/**
 * All properties have defaults, so LastConnect() is valid with deviceIndex -1 and null strings;
 * copy() reuses the same ArrayList objects, so list edits show up in both copies.
 */
data class LastConnect(var groupType: EGroupType = EGroupType.SINGLE,
                       var eRxType: ERxType = ERxType.NONE,
                       val fragMainList:ArrayList<Int> = ArrayList(),
                       val singleDeviceList:ArrayList<BleRssiDevice> = ArrayList(),
                       val groupValueList:ArrayList<GroupValue> = ArrayList(),
                       var txData:String? = null,
                       var deviceIndex:Int = -1,
                       var connectBleName:String? = null,
                       var bleAddress:String? = null,
                       var surfaceNo:String? = null,
                       var connectByRssi:Boolean = false,
                       var successFilter:Boolean = false,
                       var offline:Boolean = false,
                       var groupId: Long = 0L)
