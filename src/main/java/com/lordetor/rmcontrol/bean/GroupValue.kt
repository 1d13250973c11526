package com.lordetor.rmcontrol.bean

import com.lordetor.rmcontrol.enums.EGroupResult

/**
 * Function: Group item information for joining the device
 */
data class GroupValue(
    var groupId: Long = 0, //已存在组的ID
    var childName: String = "", //组内子设备名称
    var bleRssiDevice: BleRssiDevice? = null,//子设备实例对象
    var imgRes: Int = -1,
    var isSelect: Boolean = false, //是否选中当前位置的设备
    var isSend: Boolean = true, //是否发送命令
    var result: Int = EGroupResult.NONE.key, // 组网结果,初始为未发起联机
    var resultData: String? = null, //联组结果为true的数据
)
