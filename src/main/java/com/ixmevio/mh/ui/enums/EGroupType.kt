/*
 * Pairs each group type with a distinct integer key.
 */
package com.ixmevio.mh.ui.enums

enum class EGroupType(val key: Int) {
    TEST(0x01),
    SINGLE(0x02),
    GROUP_SINGLE(0x11),
    GROUP_MULTIPLE(0x12),
    GROUP_SPLIT(0x13),
}
