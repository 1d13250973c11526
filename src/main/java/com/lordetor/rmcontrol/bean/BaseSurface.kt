package com.lordetor.rmcontrol.bean

/**
 * funList is lateinit, so reading it before assignment throws; alarmList may stay null while the
 * feature flags default to false.
 */
open class BaseSurface {
    lateinit var funList: ArrayList<String>
    var alarmList: ArrayList<String>? = null //报警列表 Error list
    var hasLed: Boolean = false              //是否有LED功能 Is there LED function
    var hasVoice: Boolean = false            //是否有环绕音响  FM收音机 Is there a surround sound FM radio
    var hasAroma: Boolean = false            //是否有香薰  Aromatherapy


}
