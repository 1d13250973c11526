/*
 * Groups an Int manufacturer value with the UUIDs of the write and read characteristics; all
 * fields are read-only.
 */
package com.lordetor.rmcontrol.bean

import java.util.UUID

data class UuidValue(val manufacturer:Int, val characteristicWrite:UUID, val characteristicRead:UUID)
