/*
 * A process-wide holder, created lazily once under a lock, that shares the current day report and
 * a side flag starting at true.
 */
package com.ixmevio.mh.cache

import com.lordetor.rmcontrol.bean.DayReportBean

class MGlobal {

    var dayReportBean: DayReportBean? = null
    companion object {
        val instance: MGlobal by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MGlobal() }
    }

    var currLeftSide = true
}
