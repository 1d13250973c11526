package com.lordetor.rmcontrol.bean

import com.ixmevio.mh.ui.enums.ERange

/**
 * Holds the current value for one area code; rangeMap and codeList stay null unless supplied.
 */
data class AreaValue(
    val area: Int,
    val code: String,
    var curValue: Int = 0,
    var rangeMap: Map<ERange, Int>? = null,
    val codeList: ArrayList<CodeBean>? = null
)
