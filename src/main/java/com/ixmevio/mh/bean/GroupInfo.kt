/*
 * Pairs a group's key with its list of values, and orders such pairs by ascending groupId by
 * narrowing the Long difference of the two ids to Int.
 */
package com.ixmevio.mh.bean

import com.teltevan.solar.bean.GroupKey
import com.lordetor.rmcontrol.bean.GroupValue
import java.util.ArrayList

class GroupInfo(val groupKey: GroupKey, val groupValueList: ArrayList<GroupValue>):Comparable<GroupInfo>{

    override fun toString(): String {
        return "GroupInfo(groupKey=$groupKey, groupValueList=$groupValueList)"
    }


    override fun compareTo(other: GroupInfo): Int {
        return (groupKey.groupId - other.groupKey.groupId).toInt()
    }

}
