/*
 * Holds a fixed lookup from a service UUID to a UuidValue, which pairs a vendor key with two
 * further UUIDs. It also holds a shared mutable map from scanned devices to GattBean entries. A
 * caller can match a discovered service against the five known entries. Four of these entries
 * carry the WLT key and one carries the NORDIC key.
 */
package com.ixmevio.mh.ui.utils

import com.ixmevio.mh.ui.enums.EVendor
import com.lordetor.rmcontrol.bean.BleRssiDevice
import com.lordetor.rmcontrol.bean.GattBean
import com.lordetor.rmcontrol.bean.UuidValue
import java.util.UUID

object UuidUtil {
    /**
     * Lookups use UUID equality, so letter case in these strings does not matter. The two FEE9
     * keys differ only in their last hex digits, so they are separate entries.
     */
    val uuidMap = mapOf<UUID, UuidValue>(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e") to UuidValue(EVendor.NORDIC.key,UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")),
        UUID.fromString("0000FEE9-0000-1000-8000-00805F9B34FB") to UuidValue(EVendor.WLT.key,UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600"),UUID.fromString("D44BC439-ABFD-45A2-B575-925416129601")),
        UUID.fromString("0000FEE9-0000-1000-8000-00805F9B34BB") to UuidValue(EVendor.WLT.key,UUID.fromString("D44BC439-ABFD-45A2-B575-925416129622"),UUID.fromString("D44BC439-ABFD-45A2-B575-925416129611")),
        UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB") to UuidValue(EVendor.WLT.key,UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB"),UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB")),
        UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB") to UuidValue(EVendor.WLT.key,UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"),UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")))

    /**
     * Starts empty and is not synchronized; it holds only what callers put in, keyed by
     * BleRssiDevice equality.
     */
    val curUuidMap = mutableMapOf<BleRssiDevice, GattBean>()
}
