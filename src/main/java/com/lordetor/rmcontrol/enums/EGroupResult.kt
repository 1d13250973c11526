package com.lordetor.rmcontrol.enums

/**
 * Result of joining a device into a group; NONE means no join was tried yet.
 */
enum class EGroupResult(val key: Int) {
    NONE(0),
    SUCCESS(1),
}
