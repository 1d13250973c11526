/*
 * Keeps one process-wide Bluetooth LE session for the control box. A scan fills the list adapter
 * with named devices and stops itself after SCAN_PERIOD through a main-thread handler, then calls
 * the end-of-scan listener. connect opens GATT; the callback discovers services, picks the fd01
 * write and fd03 notify characteristics, enables notifications and only then marks the session
 * connected, closes the loading dialog and calls the service listener on the main thread.
 * sendBytesData writes nothing until that discovery has filled bleGattCharacteristicWrite;
 * incoming notifications are turned into uppercase hex and handed to the current BaseActivity's
 * onUpdate. Hex and int helpers, dialogs, toasts and stored settings complete the class.
 */
package com.lordetor.rmcontrol.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lordetor.rmcontrol.AppJava;
import com.lordetor.rmcontrol.BuildConfig;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;

import java.util.Locale;
import java.util.UUID;

/**
 * 蓝牙会话: 扫描控制盒, 连接 GATT, 找到服务 fd00 与写 (fd01) / 通知 (fd03) 特征, 发送指令帧,
 * 把通知交给当前界面的 onUpdate.
 */
public class Utils {
    /**
     * Short 16-bit ids are expanded onto the Bluetooth base UUID, e.g. "fd00" gives
     * 0000fd00-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID UUID_SERVICE = uuid("fd00");
    public static final UUID UUID_WRITE = uuid("fd01");
    public static final UUID UUID_NOTIFY = uuid("fd03");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor; writing it is what
     * makes the peripheral start sending notifications.
     */
    private static final UUID UUID_CCCD = uuid("2902");
    // 扫描时长
    private static final long SCAN_PERIOD = 10000;

    public interface OnEndOfScanListener {
        void onEndOfScan();
    }

    public interface OnGetBleGattServiceListener {
        void onGetBleGattService();
    }

    /**
     * Created on first getInstance call and kept for the life of the process, so connection state
     * outlives every activity.
     */
    private static Utils sInstance;
    /**
     * Static and shared by the static sendBytesData; connect replaces it and closeDevice nulls it.
     */
    public static BluetoothGatt bleGatt;
    public BluetoothGattCharacteristic bleGattCharacteristicWrite;
    public ListViewAdapter.BleDevice bleDevice;
    public ListViewAdapter mBaseReclerViewAdapter;
    /**
     * Becomes true only after service discovery finds both characteristics; a disconnect state
     * change or closeDevice sets it back to false.
     */
    public boolean isConnected;
    // 连接的控制盒名称, VideoActivity 取前四位判断界面类型
    public String mOriginalInterfaceNo = "";
    /**
     * Set when the characteristics are found; no method in this class sets it back to false, so it
     * stays true across closeDevice and later reconnects.
     */
    private boolean mLoadFinished;
    private boolean mScanning;
    private OnEndOfScanListener mOnEndOfScanListener;
    private OnGetBleGattServiceListener mOnGetBleGattServiceListener;
    private AlertDialog mLoading;
    /**
     * GATT callbacks arrive off the main thread, so UI work and the scan timeout are posted
     * through this main-looper handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static Utils getInstance() {
        if (sInstance == null) {
            sInstance = new Utils();
        }
        return sInstance;
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    public void setOnEndOfScanListener(OnEndOfScanListener listener) {
        mOnEndOfScanListener = listener;
    }

    public void setOnGetBleGattServiceListener(OnGetBleGattServiceListener listener) {
        mOnGetBleGattServiceListener = listener;
    }

    public boolean isLoadFinished() {
        return mLoadFinished;
    }

    public boolean isScanning() {
        return mScanning;
    }

    public boolean getBluetoothStatus() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // False both on hardware without a Bluetooth adapter (null) and when Bluetooth is switched
        // off.
        return adapter != null && adapter.isEnabled();
    }

    // ********************** 扫描 ******************************
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Devices without a name are never listed, and results that arrive before an adapter
            // is assigned are dropped.
            if (device.getName() == null || mBaseReclerViewAdapter == null) {
                return;
            }
            // The scan reports the same device many times, so rows are de-duplicated by MAC
            // address; one box gives exactly one row.
            for (ListViewAdapter.BleDevice listed : mBaseReclerViewAdapter.getList()) {
                if (listed.device.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            mBaseReclerViewAdapter.getList().add(new ListViewAdapter.BleDevice(device, ""));
            mBaseReclerViewAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Kept in a field so stopScan can remove exactly this pending runnable from the handler.
     */
    private final Runnable mEndOfScan = this::stopScan;

    public void scanLeDevice(boolean enable) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (!enable) {
            stopScan();
            return;
        }
        // The flag is raised before the scan starts so that stopScan, whether from the timeout or
        // a caller, knows there is a scan to stop.
        mScanning = true;
        scanner.startScan(mScanCallback);
        // Ends the scan automatically after 10000 ms; a test must idle the main looper past 10 s
        // to see the end-of-scan listener run.
        mHandler.postDelayed(mEndOfScan, SCAN_PERIOD);
    }

    public void stopScan() {
        // Cancels the pending timeout first, so a manual stop is not followed 10 s later by a
        // second end-of-scan callback.
        mHandler.removeCallbacks(mEndOfScan);
        if (mScanning) {
            mScanning = false;
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
        // The listener runs on every call, even when no scan was active, and on the caller's
        // thread.
        if (mOnEndOfScanListener != null) {
            mOnEndOfScanListener.onEndOfScan();
        }
    }

    // ********************** 连接 ******************************
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts as soon as the link is up; the status argument is not
                // checked, and the results arrive in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only the flag is cleared here; the BluetoothGatt stays open until closeDevice or
                // the next connect.
                isConnected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            if (service == null) {
                // If the service or either characteristic is missing, the method returns with
                // isConnected false and the loading dialog still showing.
                return;
            }
            bleGattCharacteristicWrite = service.getCharacteristic(UUID_WRITE);
            BluetoothGattCharacteristic notify = service.getCharacteristic(UUID_NOTIFY);
            if (bleGattCharacteristicWrite == null || notify == null) {
                return;
            }
            // This only routes notifications to this callback on the phone; the descriptor write
            // below is what switches them on at the box.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // The flags are set on the callback thread before the UI work is posted, so code
            // running after the listener already sees a ready session.
            isConnected = true;
            mLoadFinished = true;
            // Dismissing the dialog and calling the listener touch the UI, hence the post to the
            // main thread.
            mHandler.post(() -> {
                dismissLoading();
                if (mOnGetBleGattServiceListener != null) {
                    mOnGetBleGattServiceListener.onGetBleGattService();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Example: value bytes 6E 1A 00 03 8B become "6E1A00038B"; onUpdate is called directly
            // on the GATT callback thread, not posted.
            String hex = bytesToHexString(characteristic.getValue());
            Activity activity = ActivityManager.getInstance().getCurrentActivity();
            // Notifications that arrive while the current activity is not a BaseActivity are
            // dropped.
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).onUpdate(hex);
            }
        }
    };

    public void connect(Context context, ListViewAdapter.BleDevice device) {
        // Closing first leaves at most one GATT client open at a time.
        closeDevice();
        bleDevice = device;
        // A device without a name stores "", so code that takes the first four characters of this
        // value gets an empty string.
        mOriginalInterfaceNo = device.device.getName() == null ? "" : device.device.getName();
        // autoConnect false asks for a direct connection attempt; connectGatt returns at once and
        // progress is reported through mGattCallback.
        bleGatt = device.device.connectGatt(context, false, mGattCallback);
    }

    public void reconnection(Context context) {
        // Does nothing until connect has been called at least once, since bleDevice is only set
        // there.
        if (bleDevice != null) {
            connect(context, bleDevice);
        }
    }

    public void closeDevice() {
        if (bleGatt != null) {
            bleGatt.close();
            bleGatt = null;
        }
        // Clearing the write characteristic makes sendBytesData drop frames until the next service
        // discovery sets it again.
        bleGattCharacteristicWrite = null;
        isConnected = false;
    }

    public void disconnectDevice() {
        if (bleGatt != null) {
            // disconnect is sent before closeDevice releases the client; closing first would null
            // bleGatt and skip the disconnect.
            bleGatt.disconnect();
        }
        closeDevice();
    }

    /**
     * 返回上一界面, 不断开连接
     */
    public void backWithoutDisconnect(Activity activity) {
        activity.finish();
    }

    // ********************** 发送 ******************************

    /**
     * 指令帧 6E 01 00 code, 校验和在 sendBytesData 里追加
     */
    public void sendData(int status, byte[] code) {
        // Only code[0] goes into the frame; e.g. code 0x31 gives 6E 01 00 31 plus checksum A0,
        // sent as "6E010031A0".
        sendBytesData(new Byte[]{(byte) 0x6E, (byte) 0x01, (byte) 0x00, code[0]});
    }

    /**
     * 发送一帧, 末尾追加校验和 (各字节之和的低 8 位)
     */
    public static void sendBytesData(Byte[] data) {
        // The frame is one byte longer than the input, and the last byte sums the others; the byte
        // compound addition wraps mod 256, e.g. 6E+0B+01+2C = 0xA6.
        byte[] frame = new byte[data.length + 1];
        for (int i = 0; i < data.length; i++) {
            frame[i] = data[i];
            frame[data.length] += data[i];
        }
        BluetoothGattCharacteristic write = getInstance().bleGattCharacteristicWrite;
        // Before discovery or after closeDevice the frame is silently discarded; the return value
        // of writeCharacteristic is not checked.
        if (bleGatt != null && write != null) {
            write.setValue(frame);
            bleGatt.writeCharacteristic(write);
        }
    }

    public static byte[] hexStringToBytes(String hex) {
        // Two hex characters per byte, and an odd trailing character is ignored: "6E1" gives
        // {0x6E}. Non-hex input throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt yields 0..255 and the cast keeps the low 8 bits, so "FF" becomes the byte
            // -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte argument, %X prints the unsigned value, so -1 prints "FF"; Locale.ROOT
            // keeps ASCII hex digits whatever the device locale.
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }

    /**
     * int 转 4 字节, 高位在前
     */
    public byte[] intToBytes(int value) {
        // Example: 300 gives 00 00 01 2C.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public void threadSleep(long millis) {
        try {
            // Blocks the calling thread; an interruption is only printed, and the thread's
            // interrupt status is not restored.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // ********************** 提示 ******************************
    public void showLoading(Activity activity, String message) {
        // Runs on the UI thread and replaces any dialog already showing; being non-cancelable, it
        // stays up until service discovery dismisses it.
        activity.runOnUiThread(() -> {
            dismissLoading();
            mLoading = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).show();
        });
    }

    /**
     * Runs only on the main thread, from showLoading's runnable or the one posted after discovery.
     */
    private void dismissLoading() {
        if (mLoading != null) {
            mLoading.dismiss();
            mLoading = null;
        }
    }

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.f_prompt))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.f_confirm), null)
                .show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * PhoneDialog 保存的电话号码, 未保存时为 ""
     */
    public static String readPhoneNumber() {
        // Reads SpUtil key "phone_number" and returns "" when nothing has been stored.
        return SpUtil.get("phone_number", "");
    }

    public static String getPackageName() {
        return AppJava.getContext().getPackageName();
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }
}
