/*
 * Gives each vendor an integer key; UuidUtil tags its entries with these keys.
 */
package com.ixmevio.mh.ui.enums

enum class EVendor(val key: Int) {
    NORDIC(0x01),
    WLT(0x02),
}
