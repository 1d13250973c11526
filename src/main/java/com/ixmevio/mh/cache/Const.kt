/*
 * Gathers the fixed values used across the app: a Bluetooth device name prefix, service and
 * characteristic UUIDs, integer message codes, preference key names and report endpoint paths.
 * Each endpoint URL is built by appending a private path to the mutable server base, so server
 * must be set before any of those getters runs. The access and secret keys are chosen per region
 * from the saved "server" preference, which is read separately from the server field.
 */
package com.ixmevio.mh.cache

import com.lordetor.rmcontrol.enums.ServerEnum
import com.lordetor.rmcontrol.tools.SpUtil

object Const {
    //蓝牙设备名称前缀
    const val DEVICE_PREFIX = "HJ_Bed"

    //服务 uuid
    const val SERVICE_UUID = "2320567c-05cf-6eb4-c341-772851827e1b"
    //特征值 uuid
    const val CHARACTER_UUID = "26f66991-68ee-c2be-444d-b95c3f2dc38a"


    //不成功
    const val NO_RESULT = -1
    //成功
    const val OK_RESULT = 1638
    //实时数据
    const val REAL_TIME_DATA = 0x11

    const val JUMP_MAIN = 0x14

    //蓝牙断开或关闭,修改UI成未连接状态
    const val BLUETOOTH_OFF = 0x12

    const val DISCONNECT_DEVICE = 0x21

    //wifi断开或关闭,修改UI成连网状态
    const val WIFI_OFF = 0x13

    const val SET_WIFI_EVENT = 0x15

    const val CONNECT_DEVICE = 0x16

    //设备wifi离线
    const val DEVICE_WIFI_OFFLINE = 0x26
    //扫面到wifi结果
    const val SCAN_WIFI_RESULT = 0x25
    //写入回调
    const val WRITE_CALLBACK = 0x20
    const val RIGHT_INTERVENE = 0x23
    const val LEFT_INTERVENE = 0x22
    const val USER_MODE = 0x24
    //接受返回
    const val RECEIVE_CALLBACK = 0x31
    //刷新天
    const val REFRESH_DATA = 0x30
    //设置天
    const val DAY_OPERATE = 0x27
    //设置周
    const val WEEK_OPERATE = 0x28
    //设置月
    const val MONTH_OPERATE = 0x29

    //绑定设备
    const val CONNECT_DEVICE_SUCCESS = 0x101

    //设置网络
    const val SET_WIFI_SUCCESS = 0x102

    /*****************************************************
     * SharePreferences
     *****************************************************/
    const val DAY_SWITCH = 0x32

    const val IS_FIRST_LAUNCHER = "is_first_launcher"

    const val IS_DOUBLE_MODE = "is_double_mode"

    const val ORIGIN_DOUBLE_MODE = "origin_double_mode"

    const val IS_LEFT_INTERVENE = "is_left_intervene"

    const val IS_RIGHT_INTERVENE = "is_right_intervene"
    /*****************************************************
     * SharePreferences
     *****************************************************/

    const val DEVICE_WIFI_MAC = "device_wifi_mac"

    const val DEVICE_MAC = "device_mac"

    const val TOKEN_LOCAL = "token_local"
    const val EXTRA_DATA = "extra_data"
    const val ON_WIFI_CONNECT = "on_wifi_connect"
    const val ON_WIFI_DROPPED = "on_wifi_dropped"
    const val TOKEN_EXIST_TIME = "token_exist_time"

    //校验token
    const val TOKEN_VALID_TIME: Int = 59 * 60 * 1000

    /**
     * Has no default value, so calling getToken, getDayReport, getReportList or getAdvice before
     * it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var server:String

    const val SECRET_KEY = "YOUR_SECRET_KEY"
    const val ACCESS_KEY = "YOUR_ACCESS_KEY"



    private const val GET_TOKEN = "device/token/"
    private const val GET_DAY_REPORT = "report/daily/"
    private const val GET_REPORT_LIST = "report/periodic/"
    private const val GET_ADVICE = "report/suggestion/"

    const val UPDATE_Firmware_SUCCESS = 0x103

    //开始更新命令
    const val UPDATE_START = 0x17
    //更新进度命令
    const val UPDATE_PROGRESS = 0x18
    //响应升级结果
    const val UPDATE_RESULT = 0x19

    /**
     * Joins the two strings with no separator added: a base "X/" gives "X/device/token/", so the
     * base must supply its own trailing slash, and the three getters below work the same way.
     */
    fun getToken(): String{
        return StringBuilder().append(server).append(GET_TOKEN).toString()
    }
    fun getDayReport(): String{
        return StringBuilder().append(server).append(GET_DAY_REPORT).toString()
    }
    fun getReportList(): String {
        return StringBuilder().append(server).append(GET_REPORT_LIST).toString()
    }
    fun getAdvice(): String{
        return StringBuilder().append(server).append(GET_ADVICE).toString()
    }

    fun getAccessKey():String{
        return getKey(1)
    }

    fun getSercetKey():String{
        return getKey(2)
    }

    /**
     * Reads the saved "server" preference, with CHINA's name as the default, and matches it
     * against CHINA, AMERICA and GERMANY. Key 1 returns that region's access key and key 2 its
     * secret key. A stored name that matches no region, or any other key number, falls through to
     * an empty string. The local server value shadows the lateinit field and has nothing to do
     * with it.
     */
    private fun getKey(key:Int):String{
        val server = SpUtil.get("server",ServerEnum.CHINA.name)
        if (server == ServerEnum.CHINA.name){
            when(key) {
                1 -> return ServerEnum.CHINA.getAccessKey()
                2 -> return ServerEnum.CHINA.getSercetKey()
            }
        }else if(server == ServerEnum.AMERICA.name){
            when(key) {
                1 -> return ServerEnum.AMERICA.getAccessKey()
                2 -> return ServerEnum.AMERICA.getSercetKey()
            }
        }else if(server == ServerEnum.GERMANY.name){
            when(key) {
                1 -> return ServerEnum.GERMANY.getAccessKey()
                2 -> return ServerEnum.GERMANY.getSercetKey()
            }
        }
        return ""
    }
}
