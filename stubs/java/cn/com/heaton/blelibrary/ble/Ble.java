// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.BleFactory;

/**
 * BLE central over android.bluetooth: scan, connect (with timeout and retries), discover services,
 * subscribe to notifications and write characteristics. All callbacks run on the main thread;
 * GATT operations of one device run one at a time.
 */
public final class Ble<T extends BleDevice> {
    private static final String TAG = "Ble";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** onConnectFailed codes besides GATT status values. */
    public static final int CONNECT_TIMEOUT = -1;
    public static final int MAX_CONNECT_REACHED = -2;

    private static final Options OPTIONS = new Options();
    private static final Ble<?> INSTANCE = new Ble<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object locker = new Object();
    private final List<T> connectedDevices = Collections.synchronizedList(new ArrayList<T>());
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> scannedAddresses = new HashSet<>();
    private final Runnable scanTimeout = this::stopScan;
    private Context context;
    private BleStatusCallback statusCallback;
    private BroadcastReceiver stateReceiver;
    private BleScanCallback<T> scanCallback;
    private volatile boolean scanning;

    private final ScanCallback leCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            runMain(() -> onFound(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            runMain(() -> {
                if (!scanning) return;
                scanning = false;
                handler.removeCallbacks(scanTimeout);
                scanCallback.onScanFailed(errorCode);
            });
        }
    };

    private Ble() {
    }

    public static Options options() {
        return OPTIONS;
    }

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) INSTANCE;
    }

    public interface InitCallback {
        void success();

        void failed(int failedCode);
    }

    /** Library settings; the setters chain and create(...) applies them. */
    public static final class Options {
        boolean logBleEnable = true;
        boolean throwBleException = true;
        String logTag = "AndroidBLE";
        boolean autoConnect;
        boolean ignoreRepeat;
        int connectFailedRetryCount;
        long connectTimeout = 10 * 1000;
        long scanPeriod = 10 * 1000;
        int maxConnectNum = 7;
        UUID uuidService;
        UUID uuidWriteCha;
        UUID uuidNotifyCha;
        BleFactory<?> factory;
        BleWrapperCallback<?> wrapperCallback;

        public Options setLogBleEnable(boolean enable) { logBleEnable = enable; return this; }

        /** Kept for the caller; failures are reported through the callbacks and the log. */
        public Options setThrowBleException(boolean enable) { throwBleException = enable; return this; }

        public Options setLogTAG(String tag) { logTag = tag; return this; }

        public Options setAutoConnect(boolean enable) { autoConnect = enable; return this; }

        /** true: each address is reported once per scan. */
        public Options setIgnoreRepeat(boolean enable) { ignoreRepeat = enable; return this; }

        public Options setConnectFailedRetryCount(int count) { connectFailedRetryCount = count; return this; }

        public Options setConnectTimeout(long ms) { connectTimeout = ms; return this; }

        public Options setScanPeriod(long ms) { scanPeriod = ms; return this; }

        public Options setMaxConnectNum(int num) { maxConnectNum = num; return this; }

        public Options setUuidService(UUID uuid) { uuidService = uuid; return this; }

        public Options setUuidWriteCha(UUID uuid) { uuidWriteCha = uuid; return this; }

        public Options setUuidNotifyCha(UUID uuid) { uuidNotifyCha = uuid; return this; }

        public Options setFactory(BleFactory<?> factory) { this.factory = factory; return this; }

        public Options setBleWrapperCallback(BleWrapperCallback<?> callback) { wrapperCallback = callback; return this; }

        public <T extends BleDevice> Ble<T> create(Context context, InitCallback callback) {
            Ble<T> ble = getInstance();
            ble.init(context, callback);
            return ble;
        }
    }

    private void init(Context context, InitCallback callback) {
        this.context = context.getApplicationContext();
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (statusCallback == null) return;
                    if (state == BluetoothAdapter.STATE_ON) statusCallback.onBluetoothStatusChanged(true);
                    else if (state == BluetoothAdapter.STATE_OFF) statusCallback.onBluetoothStatusChanged(false);
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= 33) {
                this.context.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                this.context.registerReceiver(stateReceiver, filter);
            }
        }
        if (isSupportBle(this.context)) callback.success();
        else callback.failed(BluetoothAdapter.ERROR);
    }

    public Object getLocker() {
        return locker;
    }

    public boolean isSupportBle(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setBleStatusCallback(BleStatusCallback callback) {
        statusCallback = callback;
    }

    public boolean isScanning() {
        return scanning;
    }

    public List<T> getConnectedDevices() {
        return connectedDevices;
    }

    // ---- scan ----

    /** Scans for the options' scan period; a scan already running is stopped first. */
    public void startScan(BleScanCallback<T> callback) {
        runMain(() -> {
            if (scanning) stopScan();
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner == null) { // Bluetooth off
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                return;
            }
            scanCallback = callback;
            scannedAddresses.clear();
            scanning = true;
            scanner.startScan(leCallback);
            callback.onStart();
            handler.postDelayed(scanTimeout, OPTIONS.scanPeriod);
        });
    }

    public void stopScan() {
        runMain(() -> {
            if (!scanning) return;
            scanning = false;
            handler.removeCallbacks(scanTimeout);
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) scanner.stopScan(leCallback);
            scanCallback.onStop();
        });
    }

    private void onFound(ScanResult result) {
        if (!scanning) return;
        String address = result.getDevice().getAddress();
        if (!scannedAddresses.add(address) && OPTIONS.ignoreRepeat) return;
        String name = result.getDevice().getName();
        if (name == null && result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
        byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0];
        T device = newDevice(address, name);
        scanCallback.onLeScan(device, result.getRssi(), record);
        BleWrapperCallback<T> w = wrapper();
        if (w != null) w.onLeScan(device, result.getRssi(), record);
    }

    @SuppressWarnings("unchecked")
    private T newDevice(String address, String name) {
        if (name == null) name = "";
        return OPTIONS.factory != null ? (T) OPTIONS.factory.create(address, name) : (T) new BleDevice(address, name);
    }

    @SuppressWarnings("unchecked")
    private BleWrapperCallback<T> wrapper() {
        return (BleWrapperCallback<T>) OPTIONS.wrapperCallback;
    }

    // ---- connection ----

    public void connect(T device, BleConnectCallback<T> callback) {
        runMain(() -> {
            if (sessions.containsKey(device.getBleAddress())) return; // already connecting or connected
            if (sessions.size() >= OPTIONS.maxConnectNum) {
                callback.onConnectFailed(device, MAX_CONNECT_REACHED);
                return;
            }
            Session s = new Session(device, callback);
            sessions.put(device.getBleAddress(), s);
            device.setConnectionState(BleDevice.CONNECTING);
            callback.onConnectionChanged(device);
            if (wrapper() != null) wrapper().onConnectionChanged(device);
            s.open();
        });
    }

    public void connect(String address, BleConnectCallback<T> callback) {
        connect(newDevice(address, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName()), callback);
    }

    public void connects(List<T> devices, BleConnectCallback<T> callback) {
        for (T device : devices) connect(device, callback);
    }

    public void cancelConnecting(T device) {
        runMain(() -> {
            Session s = sessions.get(device.getBleAddress());
            if (s != null && s.device.isConnecting()) s.drop();
        });
    }

    public void cancelConnectings(List<T> devices) {
        for (T device : devices) cancelConnecting(device);
    }

    public void disconnect(T device) {
        runMain(() -> {
            Session s = sessions.get(device.getBleAddress());
            if (s != null) s.drop();
        });
    }

    public void disconnectAll() {
        runMain(() -> {
            for (Session s : new ArrayList<>(sessions.values())) s.drop();
        });
    }

    /**
     * Android has no public call that clears a device's GATT cache; each connect opens a fresh GATT
     * client and each end closes it, so nothing is left to refresh here.
     */
    public void refreshDeviceCache(String address) {
        // Only logs in this stub; the library's own refreshDeviceCache calls BluetoothGatt's
        // hidden refresh method through reflection to clear the cached services.
        BleLog.d(TAG, "refreshDeviceCache " + address);
    }

    // ---- notify / write ----

    public void enableNotifyByUuid(T device, boolean enable, UUID serviceUuid, UUID characteristicUuid,
                                   BleNotifyCallback<? super T> callback) {
        runMain(() -> {
            Session s = sessions.get(device.getBleAddress());
            if (s != null) s.enqueue(() -> s.setNotify(serviceUuid, characteristicUuid, enable, callback));
        });
    }

    /** Writes to the options' service / write characteristic. */
    public boolean write(T device, byte[] data, BleWriteCallback<T> callback) {
        return writeByUuid(device, data, OPTIONS.uuidService, OPTIONS.uuidWriteCha, callback);
    }

    public boolean writeByUuid(T device, byte[] data, UUID serviceUuid, UUID characteristicUuid,
                               BleWriteCallback<T> callback) {
        if (!device.isConnected()) return false;
        runMain(() -> {
            Session s = sessions.get(device.getBleAddress());
            if (s == null) {
                callback.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
                return;
            }
            s.enqueue(() -> s.write(serviceUuid, characteristicUuid, data, callback));
        });
        return true;
    }

    private void runMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }

    private interface Op {
        /** Starts one GATT operation; true when its completion callback will follow. */
        boolean start();
    }

    /** One device's GATT client, its pending operations and its notify callbacks. */
    private final class Session extends BluetoothGattCallback {
        final T device;
        final BleConnectCallback<T> callback;
        final ArrayDeque<Op> ops = new ArrayDeque<>();
        final List<BleNotifyCallback<? super T>> notifyCallbacks = new ArrayList<>();
        final Set<UUID> notifying = new HashSet<>();
        final Runnable timeout = () -> retryOrFail(CONNECT_TIMEOUT);
        BluetoothGatt gatt;
        int retries;
        boolean busy;
        BleWriteCallback<T> pendingWrite;
        BleNotifyCallback<? super T> pendingNotify;
        boolean pendingEnable;

        Session(T device, BleConnectCallback<T> callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getBleAddress())
                    .connectGatt(context, OPTIONS.autoConnect, this);
            handler.postDelayed(timeout, OPTIONS.connectTimeout);
        }

        boolean current(BluetoothGatt g) {
            return sessions.get(device.getBleAddress()) == this && g == gatt;
        }

        void retryOrFail(int code) {
            handler.removeCallbacks(timeout);
            gatt.disconnect();
            gatt.close();
            if (retries < OPTIONS.connectFailedRetryCount) {
                retries++;
                BleLog.d(TAG, device.getBleAddress() + " connect retry " + retries);
                open();
                return;
            }
            sessions.remove(device.getBleAddress());
            device.setConnectionState(BleDevice.DISCONNECTED);
            callback.onConnectFailed(device, code);
        }

        /** Caller-requested end: connected -> onConnectionChanged, still connecting -> onConnectCancel. */
        void drop() {
            handler.removeCallbacks(timeout);
            sessions.remove(device.getBleAddress());
            boolean wasConnected = device.isConnected();
            gatt.disconnect();
            gatt.close();
            device.setConnectionState(BleDevice.DISCONNECTED);
            connectedDevices.remove(device);
            if (wasConnected) {
                callback.onConnectionChanged(device);
                if (wrapper() != null) wrapper().onConnectionChanged(device);
            } else {
                callback.onConnectCancel(device);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (!current(g)) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) g.close();
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    handler.removeCallbacks(timeout);
                    device.setConnectionState(BleDevice.CONNECTED);
                    connectedDevices.add(device);
                    callback.onConnectionChanged(device);
                    if (wrapper() != null) wrapper().onConnectionChanged(device);
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (device.isConnecting()) {
                        retryOrFail(status);
                        return;
                    }
                    // link lost
                    sessions.remove(device.getBleAddress());
                    g.close();
                    device.setConnectionState(BleDevice.DISCONNECTED);
                    connectedDevices.remove(device);
                    callback.onConnectionChanged(device);
                    if (wrapper() != null) wrapper().onConnectionChanged(device);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (!current(g)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    g.disconnect();
                    return;
                }
                callback.onServicesDiscovered(device, g);
                if (OPTIONS.uuidService != null && OPTIONS.uuidNotifyCha != null) {
                    enqueue(() -> setNotify(OPTIONS.uuidService, OPTIONS.uuidNotifyCha, true, null));
                }
                enqueue(() -> {
                    callback.onReady(device);
                    if (wrapper() != null) wrapper().onReady(device);
                    return false;
                });
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> {
                if (!current(g)) return;
                characteristic.setValue(value);
                for (BleNotifyCallback<? super T> cb : new ArrayList<>(notifyCallbacks)) {
                    cb.onChanged(device, characteristic);
                }
                if (wrapper() != null) wrapper().onChanged(device, characteristic);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (!current(g)) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    pendingWrite.onWriteSuccess(device, characteristic);
                    if (wrapper() != null) wrapper().onWriteSuccess(device, characteristic);
                } else {
                    pendingWrite.onWriteFailed(device, status);
                }
                next();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (!current(g)) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (pendingEnable) notifying.add(descriptor.getCharacteristic().getUuid());
                    else notifying.remove(descriptor.getCharacteristic().getUuid());
                    notifyResult(pendingNotify, pendingEnable);
                } else {
                    BleLog.e(TAG, device.getBleAddress() + " notify descriptor write failed: " + status);
                }
                next();
            });
        }

        void enqueue(Op op) {
            ops.add(op);
            if (!busy) next();
        }

        void next() {
            busy = false;
            while (!ops.isEmpty() && current(gatt)) {
                if (ops.poll().start()) {
                    busy = true;
                    return;
                }
            }
        }

        BluetoothGattCharacteristic find(UUID serviceUuid, UUID characteristicUuid) {
            BluetoothGattService service = gatt.getService(serviceUuid);
            return service == null ? null : service.getCharacteristic(characteristicUuid);
        }

        boolean write(UUID serviceUuid, UUID characteristicUuid, byte[] data, BleWriteCallback<T> cb) {
            BluetoothGattCharacteristic ch = find(serviceUuid, characteristicUuid);
            if (ch == null || !ch.setValue(data) || !gatt.writeCharacteristic(ch)) {
                BleLog.e(TAG, device.getBleAddress() + " write failed: " + characteristicUuid);
                cb.onWriteFailed(device, BluetoothGatt.GATT_FAILURE);
                return false;
            }
            pendingWrite = cb;
            return true;
        }

        boolean setNotify(UUID serviceUuid, UUID characteristicUuid, boolean enable, BleNotifyCallback<? super T> cb) {
            if (cb != null) {
                notifyCallbacks.remove(cb);
                if (enable) notifyCallbacks.add(cb);
            }
            if (enable == notifying.contains(characteristicUuid)) { // nothing to change
                notifyResult(cb, enable);
                return false;
            }
            BluetoothGattCharacteristic ch = find(serviceUuid, characteristicUuid);
            if (ch == null || !gatt.setCharacteristicNotification(ch, enable)) {
                BleLog.e(TAG, device.getBleAddress() + " notify failed: " + characteristicUuid);
                return false;
            }
            BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
            if (cccd == null) { // the peripheral notifies without a CCCD
                if (enable) notifying.add(characteristicUuid);
                else notifying.remove(characteristicUuid);
                notifyResult(cb, enable);
                return false;
            }
            boolean indicate = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            cccd.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            pendingNotify = cb;
            pendingEnable = enable;
            if (gatt.writeDescriptor(cccd)) return true;
            BleLog.e(TAG, device.getBleAddress() + " notify descriptor write failed: " + characteristicUuid);
            return false;
        }

        void notifyResult(BleNotifyCallback<? super T> cb, boolean enable) {
            if (cb == null) return;
            if (enable) cb.onNotifySuccess(device);
            else cb.onNotifyCanceled(device);
        }
    }
}
