/*
 * Singleton that wraps the Ble library for scanning, connecting, GATT setup and data writes, plus
 * stored aliases, surface numbers and group definitions, and reports scan and connection outcomes
 * as BleStatusEvent posts on the default EventBus rather than as return values. Callers first
 * record the target with prepareSingleConnect or prepareGroupConnect, which fill lastConnect, then
 * start a connect. Each connect callback reads lastConnect.groupType to pick the single, group or
 * test variant of its event. onServicesDiscovered fills UuidUtil.curUuidMap with each device's
 * service and its write and notify characteristics, and dataSend, sendSingleData and isDevConncted
 * later walk that map. Group definitions are kept in groupMap and written back through SpDataUtil
 * after each change.
 */
package com.teltevan.solar.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord
import cn.com.heaton.blelibrary.ble.utils.ThreadUtils
import cn.com.heaton.blelibrary.ble.utils.Utils

import com.teltevan.solar.bean.GroupKey
import com.ixmevio.mh.bean.GroupInfo
import com.ixmevio.mh.ui.enums.EGroupType
import com.ixmevio.mh.ui.event.BleStatus
import com.ixmevio.mh.ui.event.BleStatusEvent
import com.ixmevio.mh.ui.utils.UuidUtil
import com.lx.permission.IPermissionCallback
import com.lx.permission.LogUtil
import com.lx.permission.PermissionManager
import com.lordetor.rmcontrol.R
import com.lordetor.rmcontrol.AppContext
import com.lordetor.rmcontrol.base.BaseActivity
import com.lordetor.rmcontrol.bean.AreaValue
import com.lordetor.rmcontrol.bean.BaseSurface
import com.lordetor.rmcontrol.bean.BleAddressBean
import com.lordetor.rmcontrol.bean.BleRssiDevice
import com.lordetor.rmcontrol.bean.GattBean
import com.lordetor.rmcontrol.bean.GroupValue
import com.lordetor.rmcontrol.bean.LastConnect
import com.lordetor.rmcontrol.bean.TaskData
import com.lordetor.rmcontrol.enums.EGroupResult
import com.lordetor.rmcontrol.enums.ERxType
import com.lordetor.rmcontrol.tools.ByteUtils
import com.lordetor.rmcontrol.tools.Constant
import com.lordetor.rmcontrol.tools.SpDataUtil
import com.lordetor.rmcontrol.tools.Util

import org.greenrobot.eventbus.EventBus

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.Timer
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so the one instance comes from instance() in the companion object
 * and all callers share lastConnect, bleRssiDeviceList, groupMap and the send queues.
 */
class BleUtil private constructor() {

  /**
   * Application context used for string and layout resource lookups and for all SpDataUtil reads
   * and writes, so stored data does not depend on any one activity.
   */
  private val context: AppContext = AppContext.instance()

  /**
   * Current connection target and mode, filled by the prepare methods; groupType chooses which
   * event variant every connect callback posts, and connectBleName makes the scan callback
   * suppress one SCAN_FOUND event.
   */
  val lastConnect: LastConnect = LastConnect()

  val groupKey: GroupKey = GroupKey(0L, EGroupType.GROUP_SINGLE)

  val groupValueList: ArrayList<GroupValue> = ArrayList()

  val ble: Ble<BleRssiDevice> = Ble.getInstance()
  /**
   * Scan results in discovery order, one entry per address. startScan clears it, onLeScan appends
   * under ble.locker, and an entry's index is the text payload of SCAN_RSSI_CHANGED.
   */
  val bleRssiDeviceList = ArrayList<BleRssiDevice>()

  val bytes: ByteArray = byteArrayOf(
      0x00.toByte(),
      0x00.toByte(),
      0x00.toByte(),
      0x00.toByte(),
      0x00.toByte()
  )
  /**
   * When true, onLeScan drops any device whose name fails isValidBleName; set it to false to list
   * every advertiser.
   */
  var isDeviceFilter = true
  /**
   * Scan callback passed to ble.startScan; it keeps bleRssiDeviceList deduplicated and turns scan
   * results into BleStatusEvent posts.
   */
  val scanCallback: BleScanCallback<BleRssiDevice> = object : BleScanCallback<BleRssiDevice>() {
    override fun onStart() {
      super.onStart()
    }

    override fun onLeScan(
      device: BleRssiDevice,
      rssi: Int,
      scanRecord: ByteArray
    ) {
        // The name filter runs before the lock is taken, so rejected devices never touch the list.
        if (isDeviceFilter && !isValidBleName(device.bleName)) return

      // The list is searched and appended while holding the library's locker object, so a search
      // and the following add are not split by another scan result.
      synchronized(ble.locker) {
        for (i in 0 until bleRssiDeviceList.size) {
          if (TextUtils.equals(bleRssiDeviceList[i].bleAddress, device.bleAddress)){
            // An RSSI change is stored only if the value differs and more than 2000 ms have passed
            // since the last stored change. Example: last stored at 10000 ms, a new value at 11500
            // ms is dropped, at 12100 ms it is stored and an event is posted with that entry's
            // index.
            if((bleRssiDeviceList[i].rssi !=rssi) && System.currentTimeMillis() - bleRssiDeviceList[i].rssiUpdateTime > 2000){
              bleRssiDeviceList[i].rssiUpdateTime = System.currentTimeMillis()
              bleRssiDeviceList[i].rssi = rssi
              EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_RSSI_CHANGED,
                  null, i.toString()))
            }
            // A known address always returns here, so a device is added at most once per scan.
            return
          }
        }
        // The raw advertisement bytes are parsed into a ScanRecord only on API 21 and above; on
        // older versions device.scanRecord is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
          device.scanRecord = ScanRecord.parseFromBytes(scanRecord)
        }
        device.rssi = rssi
        // An alias saved through saveDeviceAlias wins; readDeviceAlias gives an empty string when
        // none is stored, and then the advertised name is shown.
        val deviceAlias= readDeviceAlias(device.bleAddress)
        device.deviceAlias = if(deviceAlias.isEmpty()) device.bleName else deviceAlias
        bleRssiDeviceList.add(device)

        // If this device's name equals lastConnect.connectBleName, ignoring case, the name is
        // cleared and no SCAN_FOUND is posted, though the device stays in the list. Only the first
        // matching device is treated this way, because the name is cleared at once.
        if (lastConnect.connectBleName != null && device.bleName.equals(lastConnect.connectBleName, true)) {
          lastConnect.connectBleName = null
          return
        }
        EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_FOUND))
      }
    }

    // On stop, connectByRssi is always reset. If connectBleName is still set, it is cleared and
    // SCAN_STOP is not posted; otherwise SCAN_STOP is posted.
    override fun onStop() {
      super.onStop()
      lastConnect.connectByRssi = false
      if (lastConnect.connectBleName != null){
        lastConnect.connectBleName = null
      }else{
        EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_STOP))
      }
    }

    // The error code only goes to the log; listeners get a bare SCAN_FAILED event.
    override fun onScanFailed(errorCode: Int) {
      super.onScanFailed(errorCode)
      EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_FAILED))
      LogUtil.e("onScanFailed: $errorCode")
    }
  }

  //连接回调
  val iConnectCallback: BleConnectCallback<BleRssiDevice> =
      object : BleConnectCallback<BleRssiDevice>() {
        // The connection states handled are 1 (connecting, log only), 2 (connected) and 0 (not
        // connected), as the inline comments say; any other value posts nothing. The method is
        // synchronized on the callback object.
        @Synchronized
        override fun onConnectionChanged(device: BleRssiDevice) {
          when (device.connectionState) {
            // 连接中
            1 ->
              LogUtil.e("连接中")
            // 已连接
            2 -> {
              // Same routing used by every callback here: SINGLE gets the plain event, the three
              // GROUP types share the _GROUP event, and TEST gets the _TEST event.
              when (lastConnect.groupType) {
                EGroupType.SINGLE ->
                  //单连接
                  EventBus.getDefault().post(BleStatusEvent(BleStatus.GATT_CONNECT))
                EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT ->
                  //分组连接
                  EventBus.getDefault().post(BleStatusEvent(BleStatus.GATT_CONNECT_GROUP))
                EGroupType.TEST -> {
                  EventBus.getDefault().post(BleStatusEvent(BleStatus.GATT_CONNECT_TEST))
                }
              }
              LogUtil.e("已连接")
            }
            // 未连接
            0 -> {
              when (lastConnect.groupType) {
                EGroupType.SINGLE -> EventBus.getDefault().post(
                    BleStatusEvent(
                        BleStatus.GATT_DISCONNECT,
                        device
                    )
                )
                EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT -> EventBus.getDefault().post(
                    BleStatusEvent(
                        BleStatus.GATT_DISCONNECT_GROUP,
                        device
                    )
                )
                EGroupType.TEST -> {
                  EventBus.getDefault().post(
                      BleStatusEvent(
                          BleStatus.GATT_DISCONNECT_TEST,
                          device
                      )
                  )
                }
              }
              LogUtil.e("未连接")
            }
          }
        }

        // Posted when the library reports the device ready; it carries the device, unlike the
        // GATT_CONNECT events above.
        override fun onReady(device: BleRssiDevice) {
          when (lastConnect.groupType) {
            EGroupType.SINGLE ->
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_READY, device))
            EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT ->
              //分组连接
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_READY_GROUP, device))
            EGroupType.TEST -> {
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_READY_TEST, device))
            }
          }
        }

        // The errorCode is not forwarded; listeners only learn which device failed and in which
        // mode.
        override fun onConnectFailed(
            device: BleRssiDevice,
            errorCode: Int
        ) {
          when (lastConnect.groupType) {
            EGroupType.SINGLE ->
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_FAILED, device))
            EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT ->
              //分组连接
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_FAILED_GROUP, device))
            EGroupType.TEST -> {
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_FAILED_TEST, device))
            }
          }
        }

        @Synchronized
        override fun onConnectCancel(device: BleRssiDevice) {
          super.onConnectCancel(device)
          when (lastConnect.groupType) {
            EGroupType.SINGLE ->
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_CANCEL, device))
            EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT ->
              //分组连接
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_CANCEL_GROUP, device))
            EGroupType.TEST -> {
              EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_CANCEL_TEST, device))
            }
          }
        }

        // Resolves the service and the write and notify characteristics for this device in two
        // passes: first the known UUID pairs in UuidUtil.uuidMap, then any non-generic service. On
        // full success it sets the library UUID options and posts a service-connect event;
        // otherwise it posts a service-disconnect event.
        @Synchronized
        override fun onServicesDiscovered(
            device: BleRssiDevice,
            gatt: BluetoothGatt
        ) {
          super.onServicesDiscovered(device, gatt)
          val gattBean = GattBean()
          // The GattBean is put in curUuidMap before it is filled, so the device has a map entry
          // even when resolution fails; senders then skip it because characteristicWrite stays
          // null.
          UuidUtil.curUuidMap[device] = gattBean
          // The first known service found on the device wins. Its write characteristic is kept
          // only if it allows a write with or without response, its notify one only if it allows
          // notify or indicate, and notifications are switched on right away.
          loop@ for ((key, value) in UuidUtil.uuidMap) {
            if (gatt.getService(key) != null) {
              gattBean.manufacturer = value.manufacturer
              gattBean.service = gatt.getService(key)
              val temp = gattBean.service!!.getCharacteristic(value.characteristicWrite)
              // A characteristic missing from the service counts as having no properties, so it is
              // never accepted.
              val charProp: Int = temp?.properties ?: 0
              if (charProp and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0
                  || charProp and BluetoothGattCharacteristic.PROPERTY_WRITE > 0
              ) {
                gattBean.characteristicWrite = temp
              }

              val temp2 = gattBean.service!!.getCharacteristic(value.characteristicRead)
              val charProp1: Int = temp2?.properties ?: 0
              if (charProp1 and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0
                  || charProp1 and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0
              ) {
                gattBean.characteristicNotify = temp2
                setSubscription(device, gattBean.service!!.uuid, temp2.uuid)
              }
              // The loop stops at the first matched service even when one of its characteristics
              // was rejected; the fallback below then gets a chance to fill the gaps.
              break@loop
            }
          }

          // 未匹配到已知UUID时,取第一个非通用服务
          if (gattBean.service == null || gattBean.characteristicWrite == null || gattBean.characteristicNotify == null) {
            // Fallback: services are walked in the order the GATT reports them, and the first one
            // not excluded by its UUID prefix is taken. Inside it, the last writable
            // characteristic and the last notifiable one win. Because of the else-if, a
            // characteristic that allows both write and notify is only taken as the write one.
            for (service: BluetoothGattService in gatt.services) {
              // Compares the first eight characters of the UUID string; services with the two
              // listed prefixes, which the comment above calls generic, are skipped.
              val serviceUuid = service.uuid.toString().substring(0, 8)
              if (serviceUuid != "00001800" && serviceUuid != "00001801") {
                gattBean.service = service
                for (characteristic: BluetoothGattCharacteristic in service.characteristics) {
                  val charProp: Int = characteristic.properties
                  if (charProp and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0
                      || charProp and BluetoothGattCharacteristic.PROPERTY_WRITE > 0
                  ) {
                    gattBean.characteristicWrite = characteristic
                  } else if (charProp and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0
                      || charProp and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0
                  ) {
                    gattBean.characteristicNotify = characteristic
                    setSubscription(device, service.uuid, characteristic.uuid)
                  }
                }
                // Only one service is tried in the fallback, whether or not it gave both
                // characteristics.
                break
              }
            }
          }

          // All three parts must be present. Ble.options() is reached statically, so these UUIDs
          // are set for the library as a whole, and each later successful discovery replaces them.
          if (gattBean.service != null && gattBean.characteristicWrite != null && gattBean.characteristicNotify != null) {
            Ble.options().setUuidService(gattBean.service!!.uuid)

            Ble.options().setUuidWriteCha(gattBean.characteristicWrite!!.uuid)

            Ble.options().setUuidNotifyCha(gattBean.characteristicNotify!!.uuid)


            when (lastConnect.groupType) {
              EGroupType.SINGLE ->
                EventBus.getDefault()
                    .post(BleStatusEvent(BleStatus.GATT_SERVICE_CONNECT, device))
              EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT ->
                //分组
                EventBus.getDefault()
                    .post(BleStatusEvent(BleStatus.GATT_SERVICE_CONNECT_GROUP, device))
              EGroupType.TEST ->
                EventBus.getDefault()
                    .post(BleStatusEvent(BleStatus.GATT_SERVICE_CONNECT_TEST, device))
            }
            // A sound plays only after a full service match, not on the bare link-up in
            // onConnectionChanged.
            Util.playSound()
          } else {
            // Failure path: logs whether the disconnect was active and posts the
            // service-disconnect variant for the current mode.
            LogUtil.e("gatt进入了" + device.isActiveDisconnected)
            when (lastConnect.groupType) {
              EGroupType.SINGLE ->
                EventBus.getDefault()
                    .post(BleStatusEvent(BleStatus.GATT_SERVICE_DISCONNECT, device))
              EGroupType.GROUP_SINGLE, EGroupType.GROUP_MULTIPLE, EGroupType.GROUP_SPLIT ->
                //分组
                EventBus.getDefault()
                    .post(BleStatusEvent(BleStatus.GATT_SERVICE_DISCONNECT_GROUP, device))
              EGroupType.TEST ->
                EventBus.getDefault()
                    .post(BleStatusEvent(BleStatus.GATT_SERVICE_DISCONNECT_TEST, device))
            }
          }
        }
      }

  /**
   * Permissions asked for by checkAppPermission and reqPermission: the base list always, plus the
   * three Bluetooth runtime permissions from Android 12.
   */
  var permissionArr: Array<String> = arrayListOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.CAMERA,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  ).also {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      it.add(Manifest.permission.BLUETOOTH_SCAN)
      it.add(Manifest.permission.BLUETOOTH_ADVERTISE)
      it.add(Manifest.permission.BLUETOOTH_CONNECT)
    }
  }.toTypedArray()

  /**
   * Shared callback for every write in this class; success logs the device name and the
   * characteristic value as hex, and failures are not reported.
   */
  private val bleWriteCallback = object : BleWriteCallback<BleRssiDevice>() {
    override fun onWriteSuccess(
        device: BleRssiDevice,
        characteristic: BluetoothGattCharacteristic
    ) {

      LogUtil.e("onWriteSuccess: ${device.bleName}=${ByteUtils.bytes2HexStr(characteristic.value)}")
    }

    override fun onWriteFailed(
        device: BleRssiDevice?,
        failedCode: Int
    ) {
    }
  }

  /**
   * Pending packets per device for splitPacketSend, keyed by the device object; a new send for the
   * same device replaces its entry.
   */
  private val dataInfoQueue = HashMap<BleRssiDevice, Queue<ByteArray>>()

  /**
   * Main-thread handler that paces the packet writes in splitPacketWrite.
   */
  private var postHandler: Handler = Handler(Looper.getMainLooper())

  /**
   * Package-and-class prefix that getSurface joins with a surface number to load a surface class
   * by reflection.
   */
  private val surfacePrifix = "com.ixmevio.mh.ui.surface.F"

  private var isInRangeOfView = true

  /**
   * Returns false, so a view using this listener does not consume its touch events.
   */
  val onTouchListener = object : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
      return false
    }
  }

  /**
   * Delay in milliseconds between consecutive packets of one split send.
   */
  private val txIntervalTime = 150L
  /**
   * sendHandler sends msg.obj through dataSend only when obj is set and msg.what equals the
   * integer parsed from the press_once string resource. sendData calls handleMessage directly, so
   * this runs at once on the caller's thread rather than through the message queue.
   */
  val sendHandler: Handler = object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
      if (msg.obj != null && msg.what ==context.getString(R.string.press_once).toInt()) {

        val bs = msg.obj as ByteArray
        dataSend(bs)
      }
    }
  }

  val frontHandler = Handler(Looper.getMainLooper())


  /**
   * On API 23 and above with GPS off, it stops any running scan, shows a dialog when the context
   * is a BaseActivity, and returns false; below API 23 it always returns true.
   */
  fun checkGpsStatus(context: Context): Boolean {
    // The dialog's confirm button opens the location settings screen with request code 10, which
    // the activity gets back in its activity-result handling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.isGpsOpen(context)) {
      if (isScanning()) stopScan()
      if (context is BaseActivity) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.f_prompt))
            .setMessage(context.getString(R.string.m_turn_on_gps_to_scan_ble))
            .setPositiveButton(context.getString(R.string.f_confirm),
                DialogInterface.OnClickListener { di, i ->
                  //跳转GPS设置界面
                  val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                  context.startActivityForResult(intent, 10)
                }).setNegativeButton(context.getString(R.string.f_cancel), null)
            .create()
            .show()
      }
      return false
    }
    return true
  }

  /**
   * Checks run in order: BLE support, then Bluetooth on, then GPS. The first failure returns false
   * and the later checks are not run.
   */
  fun checkBleStatus(context: Context): Boolean {
    if (!isSupportBle(context)) {
      if (context is BaseActivity) {
        context.showToast(context.getString(R.string.m_ble_not_supported))
      }
      return false
    }
    // isBleEnable tries to turn the adapter on when it is off, so this step can start enabling
    // Bluetooth as a side effect.
    if (!isBleEnable()) {
      return false
    }

    return checkGpsStatus(context)
  }

  /**
   * 更改设备命名
   */
  @Synchronized
  fun saveDeviceAlias(bleAddress: String, deviceAlias: String): Boolean {
    // Aliases are stored in the SECTION_BLE_MODIFY section keyed by Bluetooth address; saving
    // again for the same address replaces the earlier alias.
    return SpDataUtil.putData(context, SpDataUtil.SECTION_BLE_MODIFY, bleAddress, deviceAlias)
  }

  @Synchronized
  fun readDeviceAlias(bleAddress: String): String {
    // Returns an empty string when no alias is stored for the address.
    return SpDataUtil.getData(
        context, SpDataUtil.SECTION_BLE_MODIFY,
        bleAddress, ""
    ) as String
  }

  companion object {


    @Volatile
    private var bleUtil: BleUtil? = null

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * null check inside the lock stops two threads from both creating an instance.
     */
    fun instance(): BleUtil {
      if (bleUtil == null) {
        synchronized(this) {
          if (bleUtil == null) {
            bleUtil = BleUtil()
          }
        }
      }
      return bleUtil!!
    }
  }

  /**
   * A name is valid when its first four characters, lowercased, equal Constant.QRRM ignoring case
   * or equal Constant.F209A05 exactly, or when a layout resource named "f" plus those four
   * characters exists. Null, empty or shorter names are invalid. Example: "AB12xyz" gives prefix
   * "ab12" and checks for layout "fab12".
   */
  @Synchronized
  fun isValidBleName(surfaceNo:String?):Boolean{
      return when {
          surfaceNo==null->false
          TextUtils.isEmpty(surfaceNo)||surfaceNo.length<4->false
          else -> {
              // Only four characters matter; anything after them is ignored.
              val surfacePrifix=surfaceNo.substring(0,4).lowercase(Locale.ROOT)
              if (surfacePrifix.equals(Constant.QRRM,true)||
                  surfacePrifix.equals(Constant.F209A05)) true
              else{
                  // getIdentifier returns 0 when no such resource exists, so a positive id means a
                  // matching layout is packaged.
                  val idx= context.resources
                      .getIdentifier("f${surfacePrifix}", "layout", Util.getPackageName(context))
                  idx>0
              }
          }
      }
  }

  /**
   * 断开链接
   */
  @Synchronized
  fun devDisconnect(bleDevice: BleRssiDevice, isActiveDisconnected: Boolean = false) {
    // Does nothing while Bluetooth is off. The active-disconnect flag is set on the device before
    // the disconnect, so the disconnect callbacks and their listeners can read it.
    LogUtil.e("${ble.isBleEnable}=连接数量=${ble.connectedDevices.size}断开之前")
    if (ble.isBleEnable) {
      // A device still connecting is cancelled instead of disconnected; in both cases its cached
      // GATT data is refreshed afterwards.
      bleDevice.isActiveDisconnected = isActiveDisconnected
      if (bleDevice.isConnecting)
        ble.cancelConnecting(bleDevice)
      else
        ble.disconnect(bleDevice)
      // The GATT cache is refreshed after the disconnect, so the next connect to this address does
      // its own service discovery.
      ble.refreshDeviceCache(bleDevice.bleAddress)
    }
  }

  /**
   * 断开全部链接
   */
  @Synchronized
  fun devDisconnectAll(isActiveDisconnected: Boolean = false) {
    // Cancels pending connects for the devices in lastConnect.singleDeviceList, asks the library
    // to drop all links, then handles each connected device one by one with the given active flag.
    if (ble.isBleEnable) {
      ble.cancelConnectings(lastConnect.singleDeviceList)
      ble.disconnectAll()
      // Iterates a snapshot copy of the library's connected list, not the list itself.
      val bleRssiDeviceArr=ArrayList<BleRssiDevice>().also { it.addAll(ble.connectedDevices)}
      for (device in bleRssiDeviceArr) {
        device.isActiveDisconnected = isActiveDisconnected
        if (device.isConnecting) {
          ble.cancelConnecting(device)
          ble.refreshDeviceCache(device.bleAddress)
        } else {
          ble.disconnect(device)
          ble.refreshDeviceCache(device.bleAddress)
        }
      }
      // Clearing curUuidMap here means dataSend, sendSingleData and isDevConncted see no devices
      // until services are discovered again.
      ble.connectedDevices.clear()
      UuidUtil.curUuidMap.clear()
    }
  }

  /**
   * 单蓝牙连接
   */
  @Synchronized
  fun devConnect(bleDevice: BleRssiDevice) {
    // Posts the start event for the current mode, stops any scan, drops all existing links as
    // active disconnects, then connects this one device. The start event is posted before the
    // disconnects, so listeners also see the disconnect events that follow.
    if (ble.isBleEnable) {

      when(lastConnect.groupType){
        EGroupType.SINGLE->EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START))
        EGroupType.GROUP_SINGLE,EGroupType.GROUP_MULTIPLE,EGroupType.GROUP_SPLIT->EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_GROUP))
        EGroupType.TEST-> EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_TEST))
      }
      if (ble.isScanning) {
        ble.stopScan()
      }
      // Passing true marks these drops as active, so listeners can tell them apart from link
      // losses.
      devDisconnectAll(true)
      ble.connect(bleDevice, iConnectCallback)
    }
  }

  @Synchronized
  fun devConnects(bleDeviceList: ArrayList<BleRssiDevice>){
    // The work runs on a ThreadUtils background thread; @Synchronized only covers submitting it,
    // so two quick calls can overlap.
    ThreadUtils.submit {
      if (ble.isBleEnable) {
        if (ble.isScanning) {
          ble.stopScan()
        }
        devDisconnectAll(true)
        // Waits 200 ms after the disconnects before clearing curUuidMap again and connecting.
        TimeUnit.MILLISECONDS.sleep(200)
        UuidUtil.curUuidMap.clear()

        when(lastConnect.groupType){
          EGroupType.SINGLE->EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START))
          EGroupType.GROUP_SINGLE,EGroupType.GROUP_MULTIPLE,EGroupType.GROUP_SPLIT->EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_GROUP))
          EGroupType.TEST-> EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_TEST))
        }

        // Resets the selection and connected flags on each target before the connect starts.
        for (bleDevice in bleDeviceList) {
          bleDevice.isSelect = false
          bleDevice.connected = false
        }

        // The targets are remembered for devReconnect and for the cancel step in devDisconnectAll.
        lastConnect.singleDeviceList.clear()
        lastConnect.singleDeviceList.addAll(bleDeviceList)

        ble.connects(bleDeviceList, iConnectCallback)
      }
    }
  }

  @Synchronized
  fun devReconnect(){
    if (ble.isBleEnable) {
      // A copy is passed because devConnects clears singleDeviceList before adding the argument's
      // devices; passing the same list would empty it first.
      if(lastConnect.singleDeviceList.size>0){
        devConnects(ArrayList<BleRssiDevice>().also { it.addAll(lastConnect.singleDeviceList) })
      }

    }
  }

/**
 * 取对应分组的bleRssiDeviceList
 */
fun getGroupBleRssiDeviceList(eGroupType: EGroupType,groupValueList: ArrayList<GroupValue>):ArrayList<BleRssiDevice>{
  // Collects the non-null devices of the given group entries in order. For GROUP_SPLIT only the
  // first non-null device is kept. Example: entries [null, A, B] give [A, B] normally and [A] for
  // GROUP_SPLIT.
  val arrayList=ArrayList<BleRssiDevice>()
  for (groupValue in groupValueList) {
    if (groupValue.bleRssiDevice==null)continue
    arrayList.add(groupValue.bleRssiDevice!!)

    // The check follows the add, so the loop stops once the list holds its first device.
    if (eGroupType==EGroupType.GROUP_SPLIT&&arrayList.size==1){
      break
    }
  }

  return arrayList
}

  /**
   * 累加和校验(最后一字节为前面各字节之和取低8位)
   */
  fun chkSum(buffer: String): Boolean {
    // buffer is hex text, two characters per byte. All pairs but the last are summed and the sum
    // taken modulo 256, then compared with the last pair. Example: "0102030006" sums 1+2+3+0 = 6
    // and matches "06", so it returns true; an empty string returns false.
    println(buffer.length.toString() + "--")
    var sum = 0
    var index = 0
    while (index < buffer.length) {
      // The last pair is the checksum and is never added to the sum.
      if (index == buffer.length - 2) {
        sum = sum % 256
        if (sum == ByteUtils.hexToInt(buffer.substring(index, index + 2))) {
          return true
        }
        break
      }
      val crc = buffer.substring(index, index + 2)
      sum += ByteUtils.hexToInt(crc)
      index += 2
    }
    return false
  }


  /**
   * Turns on notifications for the given service and characteristic on one device; success and
   * cancel are only logged, and each changed value arrives in onChanged.
   */
  fun setSubscription(device: BleRssiDevice, serviceUuid: UUID, characteristicReadUuid: UUID) {
    Ble.getInstance<BleRssiDevice>().enableNotifyByUuid(
        device, true,
        serviceUuid,
        characteristicReadUuid, object : BleNotifyCallback<BleDevice>() {
      override fun onNotifySuccess(bleDevice: BleDevice) {
        super.onNotifySuccess(bleDevice)
        LogUtil.e("${bleDevice.bleName}=订阅成功")
      }

      override fun onNotifyCanceled(bleDevice: BleDevice) {
        super.onNotifyCanceled(bleDevice)
        LogUtil.e("订阅取消")
      }

      override fun onChanged(
          bleDevice: BleDevice,
          characteristic: BluetoothGattCharacteristic
      ) {
            ByteUtils.bytes2HexStr(characteristic.value).lowercase(Locale.ROOT)
      }
    })
  }

  @Synchronized
  fun taskRun(taskList:ArrayList<TaskData>){
    if (taskList.size==0)return
    Thread(object : Runnable{
      override fun run() {
        for (taskData in taskList) {
          taskData.task.run()
          TimeUnit.MILLISECONDS.sleep(taskData.delayMs)
        }
      }

    }).start()
  }

  /**
   * The device must not be null. The data goes out in one write through the device's own resolved
   * write characteristic, with no splitting; nothing is sent when the device is not connected or
   * has no write characteristic.
   */
  fun deviceDataSend(bleRssiDevice: BleRssiDevice?, data: ByteArray) {
    if (!bleRssiDevice!!.isConnected) return
    val value=UuidUtil.curUuidMap[bleRssiDevice]
    if (value?.characteristicWrite!=null) {
      ble.writeByUuid(
          bleRssiDevice,
          data,
          value.service!!.uuid,
          value.characteristicWrite!!.uuid,
          bleWriteCallback
      )
    }

  }

  /**
   * Sends the data to each device in curUuidMap whose isSend flag is set, split into 20-byte
   * packets per device; nothing is sent unless isDevConncted passes.
   */
  fun sendSingleData(data: ByteArray){
    if (!isDevConncted())return
    for ((key, value) in UuidUtil.curUuidMap) {
      if (key.isSend)
      splitPacketSend(key,data)
    }
  }

  fun splitPacketSend(bleDevice: BleRssiDevice, data: ByteArray){
    // Empty data returns before the old queue is cleared, so a pending send to this device keeps
    // going.
    if (data.isEmpty())return
    dataInfoQueue[bleDevice]?.clear()
    // One split send runs at a time per device. A new call empties that device's old queue, so
    // its write steps already posted stop, and the new packets get their own queue.
    val queue = splitPacketFor20Byte(data)
    dataInfoQueue[bleDevice] = queue
    // The first packet is written on the next main-thread pass, not inside this call.
    postHandler.post(object : Runnable {
      override fun run() { splitPacketWrite(bleDevice, queue) }
    })
  }

  /**
   * Writes the head packet, then schedules itself txIntervalTime later while packets remain.
   * Example: a 45-byte send gives packets of 20, 20 and 5 bytes written at about 0, 150 and 300
   * ms.
   */
  private fun splitPacketWrite(bleDevice: BleRssiDevice, dataInfoQueue: Queue<ByteArray>){
    if (!dataInfoQueue.isEmpty()) {
      if (dataInfoQueue.peek() != null) {
        ble.write(bleDevice, dataInfoQueue.poll(), bleWriteCallback)
      }
      // The chain ends as soon as the queue is empty, which is also how a cleared queue stops an
      // older send.
      if (dataInfoQueue.peek() != null) {
        postHandler.postDelayed(object : Runnable {
          override fun run() { splitPacketWrite(bleDevice, dataInfoQueue) }
        }, txIntervalTime)
      }
    }
  }

  /**
   * Cuts data into 20-byte packets in order, with a shorter last packet. Example: 45 bytes give
   * 20, 20, 5; exactly 20 bytes give one packet. The do-while runs at least once, so empty input
   * gives one empty packet.
   */
  fun splitPacketFor20Byte(data: ByteArray): Queue<ByteArray> {
    val dataInfoQueue: Queue<ByteArray> = LinkedList()
    var index = 0
    do {
      val surplusData = ByteArray(data.size - index)
      System.arraycopy(data, index, surplusData, 0, data.size - index)

      // The leftover is copied on every pass, but only the final short packet is taken from that
      // copy; full packets are copied straight from data.
      val cpData: ByteArray = if (surplusData.size <= 20) {
        val lastBytes = ByteArray(surplusData.size)
        System.arraycopy(surplusData, 0, lastBytes, 0, surplusData.size)
        index += surplusData.size
        lastBytes
      } else {
        val spBytes = ByteArray(20)
        System.arraycopy(data, index, spBytes, 0, spBytes.size)
        index += spBytes.size
        spBytes
      }
      dataInfoQueue.offer(cpData)
    } while (index < data.size)
    return dataInfoQueue
  }

  /**
   * Reads the surface number stored for a Bluetooth address in SECTION_SINGLE_ID; returns an empty
   * string when none is stored.
   */
  fun readSingleSurfaceNo(bleAddress: String):String{
    return SpDataUtil.getData(
        context, SpDataUtil.SECTION_SINGLE_ID,
        bleAddress, ""
    ) as String
  }

  fun readGroupInterfaceNo(groupId: Long):String{
    return SpDataUtil.getData(
        context, SpDataUtil.SECTION_GROUP_ID,
        groupId.toString(), ""
    ) as String
  }


  fun saveSingleInterfaceNo(bleAddress: String,surfaceNo: String):Boolean{
    return SpDataUtil.putData(context, SpDataUtil.SECTION_SINGLE_ID, bleAddress, surfaceNo)
  }

  fun saveGroupInterfaceNo(groupId: Long,intefaceNo: String):Boolean{
    return SpDataUtil.putData(context, SpDataUtil.SECTION_GROUP_ID, groupId.toString(), intefaceNo)
  }

  /**
   * Only the first stored BleAddressBean is compared, with the address matched ignoring case; any
   * other case returns an empty string.
   */
  fun getBleAddressSurfaceNo(bleAddress: String?):String{
    var sufaceNo=""
    if (bleAddress!=null) {
      val bleDeviceData =
          SpDataUtil.getListData(
              context,
              SpDataUtil.SECTION_BLE,
              SpDataUtil.KEY_BLE_ADDRESS,
              BleAddressBean::class.java
          )
      // A null or empty stored list, or a first entry with another address, leaves the result
      // empty.
      if (bleDeviceData!=null&&bleDeviceData.size>0&&bleDeviceData[0].bleAddress.equals(bleAddress,true))
        sufaceNo=bleDeviceData[0].surfaceNo
    }

    return sufaceNo
  }

  //bleRssiDevice对应设置是否需要发送
  @Synchronized
  fun updateGroupValueSend(bleRssiDevice: BleRssiDevice,isSend:Boolean):Boolean{
    // Sets isSend on the devices in curUuidMap whose address equals the given one exactly (case
    // counts); dataSend and sendSingleData read that flag.
    for ((key, value) in UuidUtil.curUuidMap) {
      if (key.bleAddress.equals(bleRssiDevice.bleAddress))key.isSend=isSend
    }
    // The result is whether groupMap was saved; it does not tell whether any device matched.
    return SpDataUtil.putHashMapData(context, "section_group_map", "key_group_map", groupMap)
  }

  /**
   * 准备单连接连接
   */
  fun prepareSingleConnect(groupType: EGroupType,bleDeviceList:ArrayList<BleRssiDevice>,connectName:String?=null,isConnectByRssi:Boolean=false){
    // Call this before devConnect or devConnects: it sets groupType, which every connect callback
    // reads, and copies the device list into lastConnect. It also clears active-disconnect flags
    // and resets offline.
    lastConnect.groupType=groupType

    lastConnect.singleDeviceList.clear()
    lastConnect.singleDeviceList.addAll(bleDeviceList)

    lastConnect.connectBleName=connectName
    lastConnect.connectByRssi=isConnectByRssi

    for (bleRssiDevice in lastConnect.singleDeviceList) {
      bleRssiDevice.isActiveDisconnected=false
    }
    lastConnect.offline=false
  }

  /**
   * 准备分组连接
   */
  fun prepareGroupConnect(egroupType: EGroupType,groupId:Long=0,groupValueList:ArrayList<GroupValue>,eRxType: ERxType=ERxType.NONE,txData:String="",isSuccessFilter:Boolean=false,connectByName:String?=null,isConnectByRssi:Boolean=false){
    // Posts CONNECT_START_GROUP for any egroupType, then loads the group into lastConnect. Results
    // are reset: with isSuccessFilter, entries already at SUCCESS keep it and all others go to
    // NONE; without it, all go to NONE. resultData is cleared in every case.
    LogUtil.e("prepareGroupConnect")
    EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_GROUP))
    lastConnect.groupType=egroupType
    lastConnect.groupId=groupId
    lastConnect.groupValueList.clear()
    lastConnect.groupValueList.addAll(groupValueList)
    for (lastGroupValue in lastConnect.groupValueList) {
      lastGroupValue.bleRssiDevice?.isActiveDisconnected=false
      // Example with isSuccessFilter true: results [SUCCESS, FAILED] become [SUCCESS, NONE], so
      // only the failed entries count as pending.
      if (isSuccessFilter){
        if (!lastGroupValue.result.equals(EGroupResult.SUCCESS.key))lastGroupValue.result=EGroupResult.NONE.key
      }else{
        lastGroupValue.result=EGroupResult.NONE.key
      }

      lastGroupValue.resultData = null
    }

    lastConnect.eRxType=eRxType
    lastConnect.txData=txData
    lastConnect.successFilter=isSuccessFilter
    lastConnect.connectBleName=connectByName
    lastConnect.connectByRssi=isConnectByRssi
    lastConnect.offline=false
  }

  /**
   * 准备分组连接(搜索连接)
   */
  fun preGroupConnectByBleName(connectBleName:String){}

  /**
   * Same order of steps as devConnect, but connects by the address string, which is first stored
   * in lastConnect.bleAddress.
   */
  fun connectByBleAddress(bleAddress:String){
    if (ble.isBleEnable) {

      when(lastConnect.groupType){
        EGroupType.SINGLE->EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START))
        EGroupType.GROUP_SINGLE,EGroupType.GROUP_MULTIPLE,EGroupType.GROUP_SPLIT->EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_GROUP))
        EGroupType.TEST-> EventBus.getDefault().post(BleStatusEvent(BleStatus.CONNECT_START_TEST))
      }
      if (ble.isScanning) {
        ble.stopScan()
      }
      devDisconnectAll(true)
      lastConnect.bleAddress=bleAddress
      ble.connect(lastConnect.bleAddress, iConnectCallback)
    }
  }

  /**
   * 准备单连接连接(搜索连接)
   */
  fun preConnectByBleName(connectBleName:String){}

  fun checkAppPermission(
      activity: Activity,
      callbackId: Int,
      iPermissionCallback: IPermissionCallback
  ) {

    // From Android 12, turning Bluetooth on needs the connect permission, so it is asked first.
    val canEnable = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionManager.getInstance()
        .hasRequestPermission(activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
    // From Android 12 the Bluetooth checks run only once the connect permission is held; any
    // failed check, such as GPS off, returns without asking for permissions.
    if (canEnable && !checkBleStatus(activity)) return

    // Permissions are requested when the connect permission is still missing or when Bluetooth
    // reports itself enabled; the callback is registered first so the result reaches it under
    // callbackId.
    if (!canEnable || ble.isBleEnable) {
      PermissionManager.getInstance().setIPermissionCallback(iPermissionCallback, callbackId)
      PermissionManager.getInstance().requestPermission(activity, permissionArr)
    }
  }

  /**
   * Registers the callback and asks for permissionArr with no Bluetooth or GPS checks.
   */
  fun reqPermission(
      context: Context,
      mIPermissionCallback: IPermissionCallback,
      callbackId: Int
  ) {
    PermissionManager.getInstance().setIPermissionCallback(mIPermissionCallback, callbackId)
    PermissionManager.getInstance().requestPermission(context, permissionArr)
  }

  /**
   * An empty string gives an empty result; otherwise it returns the decimal text of what
   * ByteUtils.hexToInt returns for the input.
   */
  fun hexToStr(hex:String):String{
    if (hex.length==0)return ""
    return ByteUtils.hexToInt(hex).toString()
  }

  @Synchronized
  fun getSurface(surfaceNo: String): BaseSurface? {
    var surface: BaseSurface? = null
    try {
      // The class name is the prefix plus the lowercased surface number, created through its
      // no-argument constructor. Any Exception or Throwable, such as a missing class or a failed
      // cast, makes the result null.
      val cls: Class<*> =
          Class.forName(surfacePrifix + surfaceNo.lowercase(Locale.ROOT))
      surface =
          if (cls != null) cls.newInstance() as BaseSurface else null
    } catch (e: Exception) {
      e.message
    } catch (e: Throwable) {
      e.message
    }

    return surface
  }

  fun setBleStatusCallback(bleStatusCallback: BleStatusCallback) {
    ble.setBleStatusCallback(bleStatusCallback)
  }

  fun isSupportBle(context: Context): Boolean {
    return ble.isSupportBle(context)
  }

  fun isScanning(): Boolean {
    return ble.isScanning
  }

  /**
   * Runs through ThreadUtils.asyn: clears the list and posts SCAN_START before the scan starts, so
   * listeners can reset their views first.
   */
  @Synchronized
  fun startScan() {
    ThreadUtils.asyn {
      bleRssiDeviceList.clear()
      EventBus.getDefault().post(BleStatusEvent(BleStatus.SCAN_START))
      ble.startScan(scanCallback)
    }

  }

  fun stopScan() {
    ble.stopScan()
  }


  fun isBleEnable(): Boolean {
    if (!ble.isBleEnable) {
      // When the adapter is off, this asks the platform to turn it on and returns whether the
      // request started; BluetoothAdapter.enable() works asynchronously, so true does not mean the
      // adapter is already on.
      return BluetoothAdapter.getDefaultAdapter().enable()
    }
    return true
  }

  /**
   * Returns false if the Bluetooth checks fail or curUuidMap is empty; otherwise the result is the
   * isConnected flag of the first entry in the map's iteration order only.
   */
  fun isDevConncted(): Boolean {
    if(!checkBleStatus(context)) return false
    if (UuidUtil.curUuidMap.size<=0)return false
    // The loop returns on its first pass, so later entries are never checked.
    for ((key, _) in UuidUtil.curUuidMap) {
      return key.isConnected
    }

    return false
  }

  /**
   * Registers a status callback that logs each Bluetooth on or off change and checks GPS again,
   * which can stop a scan or show the GPS dialog on the given activity.
   */
  fun initBleStatus(context: BaseActivity) {
    setBleStatusCallback(object : BleStatusCallback {
      override fun onBluetoothStatusChanged(isOn: Boolean) {
        LogUtil.e("onBluetoothStatusOn: 蓝牙是否打开>>>>:$isOn")
        checkGpsStatus(context)
      }
    })
  }

  /**
   * 发送数据
   */
  @Synchronized
  fun dataSend(data: ByteArray) {
    // Writes the whole data in one write to each device whose isSend flag is set, with no 20-byte
    // splitting, unlike sendSingleData.
    if (!isDevConncted()) return
    for ((device, gattBean) in UuidUtil.curUuidMap) {
      // Skips devices whose isSend flag is off or that have no write characteristic.
      if (device.isSend && gattBean.characteristicWrite != null)
        ble.writeByUuid(
            device,
            data,
            gattBean.service!!.uuid,
            gattBean.characteristicWrite!!.uuid,
            bleWriteCallback
        )
    }
  }

  /**
   * Last checksum sum, written by getFinalBytes and sendData; each call resets it before summing.
   */
  var totalByte: Int = 0

  /**
   * Changes the array in place and returns it. Every byte, the last one included, is added as a
   * signed value, and the low 8 bits of the sum are stored in the last byte. Example: {1, 2, 3, 0}
   * becomes {1, 2, 3, 6}; {1, 2, 3, 9} becomes {1, 2, 3, 15}.
   */
  fun getFinalBytes(bytes: ByteArray): ByteArray {
    var lastIndex = bytes.size - 1
    totalByte = 0
    for (b in bytes) {
      totalByte += b
    }
    // toByte keeps only the low 8 bits, so the signed sum gives the same byte as an unsigned sum
    // modulo 256.
    bytes[lastIndex] = totalByte.toByte()
    return bytes
  }

  private var timer: Timer? = null
  var pressTime = 0L
  /**
   * Cancels the timer if there is one and resets pressTime, so the next press starts from zero.
   */
  private fun stopTimer() {
    timer?.cancel()
    timer = null
    pressTime = 0
  }

  /**
   * Builds a 5-byte frame from three fixed bytes, the first byte decoded from code, and a last
   * byte equal to the low 8 bits of the sum of the first four. pressStatus must parse as an
   * integer; it becomes message.what, which sendHandler compares with press_once.
   */
  private fun sendData(pressStatus: String, code: String) {
    val message = Message.obtain()
    message.what = pressStatus.toInt()
    val dataArr = ByteArray(5)
    dataArr[0] = 0x6e.toByte()//01
    dataArr[1] = 0x01.toByte()//02
    dataArr[2] = 0x00.toByte()//03
    // code must decode to at least one byte; only the first decoded byte is used.
    dataArr[3] = ByteUtils.hexStr2Bytes(code)[0]
    dataArr[4] = 0x00.toByte()//05
    totalByte = 0
    for (b in dataArr) {
      totalByte += b
    }
    // The last byte was still zero while summing, so the checksum covers only the first four
    // bytes.
    dataArr[4] = totalByte.toByte()
    message.obj = dataArr
    // Called directly rather than through sendMessage, so the frame is checked and sent
    // synchronously on the current thread.
    sendHandler.handleMessage(message)
  }

  /**
   * Drops all pending sendHandler messages and callbacks, then sends Constant.TX_END to each
   * device with isSend set.
   */
  private fun dataCancel() {
    sendHandler.removeCallbacksAndMessages(null)
    dataSend(Constant.TX_END)
  }

  /**
   * 判断view触点位置,触点在view范围外时返回true
   */
  fun inRangeOfView(view: View, screenX: Int, screenY: Int): Boolean {
    // Uses the on-screen position and measured size. Edge points count as inside: a view at x 100
    // with width 50 treats screen x 150 as inside and 151 as outside.
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    val x = location[0]
    val y = location[1]

    return screenX < x || screenX > x + view.measuredWidth || screenY < y || screenY > y + view.measuredHeight
  }

  /**
   * 递归遍历view
   */
  fun traverseView(view: View, list: List<AreaValue>) {
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        traverseView(view.getChildAt(i),list)
      }
    }
  }

  /**
   * In-memory group definitions keyed by groupId as text, in insertion order. readGroupMap loads
   * them, and the add and delete methods save the whole map after each change.
   */
  val groupMap = LinkedHashMap<String,GroupInfo>()

  /**
   * Looks groups up by the groupId inside each GroupKey, not by map key, and returns the first
   * match in insertion order, or null.
   */
  fun readGroupInfo(groupId: Long): GroupInfo? {
    for ((_, value) in groupMap){
      if (value.groupKey.groupId==groupId)return GroupInfo(value.groupKey, value.groupValueList)
    }
    return null
  }

  /**
   * Merges the stored map into groupMap without clearing it first; true only when a stored map was
   * found and groupMap is non-empty afterwards.
   */
  fun readGroupMap(context: Context):Boolean{
    val hm= SpDataUtil.getHashMapData(context, "section_group_map", "key_group_map", GroupInfo::class.java)
    if (hm!=null){
      groupMap.putAll(hm)
      if (groupMap.size>0)return true
    }
    return false
  }

  fun addGroupKey(context: Context,groupName:String,groupType: EGroupType,surfaceNo: String):Long{
    // The id is the current time in milliseconds, so two groups added in the same millisecond
    // share a key and the second replaces the first.
    val groupId=System.currentTimeMillis()
    val groupKey= GroupKey(groupId, groupType, groupName, surfaceNo)
    val groupInfo= GroupInfo(
        groupKey
        , ArrayList()
    )

    groupMap[groupId.toString()]=groupInfo
    // Returns 0 when saving fails, but the new group stays in groupMap.
    return if(SpDataUtil.putHashMapData(context, "section_group_map", "key_group_map", groupMap))groupId else 0
  }

  fun deleteGroupKey(groupKey: GroupKey):Boolean{
    // Matches by GroupKey equality and returns true only after the removal is saved.
    for ((id, value) in groupMap) {
      if (groupKey==value.groupKey){
        groupMap.remove(id)
        if(SpDataUtil.putHashMapData(context, "section_group_map", "key_group_map", groupMap))return true
      }
    }
    return false
  }

  fun deleteGroupValueList(groupId: String,groupValueList:ArrayList<GroupValue>):Boolean{
    for ((id, value) in groupMap) {
      // groupId is parsed with toLong, so text that is not a number throws NumberFormatException.
      // Entries equal to any in the given list are removed from that group before the map is
      // saved.
      if (value.groupKey.groupId==groupId.toLong()){
        groupMap[id]?.groupValueList?.removeAll(groupValueList)
        if(SpDataUtil.putHashMapData(context, "section_group_map", "key_group_map", groupMap))return true
      }
    }
    return false
  }

  /**
   * Adds entries to the group with this groupId and saves the map, returning true on a successful
   * save; false when no group matches.
   */
  fun addGroupValueList(context: Context,groupId:Long,childGroupValueList: ArrayList<GroupValue>):Boolean{
     for ((_, value) in groupMap) {
       val groupKey=value.groupKey
       val groupval=value.groupValueList
       if (groupKey.groupId==groupId){
         for (i in 0 until childGroupValueList.size) {
            val str=childGroupValueList[i].bleRssiDevice?.bleName
           // Groups other than GROUP_SPLIT skip entries whose device name is already present,
           // ignoring case; GROUP_SPLIT accepts duplicates.
           if (groupKey.groupType!= EGroupType.GROUP_SPLIT){
             if(!isContainBleName(str,groupval))groupval.add(childGroupValueList[i])
           }else groupval.add(childGroupValueList[i])

         }
         if(SpDataUtil.putHashMapData(context, "section_group_map", "key_group_map", groupMap))return true
       }
     }

    return false
  }

  /**
   * A null name never counts as present, so entries without a device or a name are always added.
   */
  private fun isContainBleName(str:String?,groupValueList: ArrayList<GroupValue>):Boolean{
    if (str!=null) {
      for (groupValue in groupValueList) {
        if (groupValue.bleRssiDevice?.bleName.equals(str,true))return true
      }
    }
    return false
  }
}
