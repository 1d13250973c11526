package com.teltevan.solar.bean

import com.ixmevio.mh.ui.enums.EGroupType

/**
 * Data class, so equality and hashCode cover every field, including the mutable selection flags.
 */
data class GroupKey(
    //分组id
    var groupId:Long,
    //分组类型
    var groupType:EGroupType,
    //分组名称
    var groupName:String = "",
    //选面标识
    var surfaceNo:String = "",
    //组模式icon
    var imgRes:Int = -1,
    //是否选中
    var isSelect:Boolean = false,
    //是否设置
    var isCheck:Boolean = false
)
