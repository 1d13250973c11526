/*
 * Declares an enum with no constants, so it has no values.
 */
package com.ixmevio.mh.ui.enums

enum class ECmd{
}
