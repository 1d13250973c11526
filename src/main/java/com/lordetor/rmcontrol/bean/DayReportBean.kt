/*
 * Carries a single mutable error string that starts out empty.
 */
package com.lordetor.rmcontrol.bean

class DayReportBean {
    var error = ""
}
