package com.lordetor.rmcontrol.enums

/**
 * Kind of reply expected after a group send; NONE expects none.
 */
enum class ERxType {
    NONE,
}
