package com.lordetor.rmcontrol.bean

import com.ixmevio.mh.ui.enums.ERange

/**
 * Holds the current value for one area code; rangeMap and codeLIst stay null unless supplied.
 */
data class AreaValue(
    val erea: Int,
    val code: String,
    var curValue: Int = 0,
    var rangeMap: Map<ERange, Int>? = null,
    val codeLIst: ArrayList<CodeBean>? = null
)
