package com.lordetor.rmcontrol.box;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the bed's control box, a BLE device, built on Robolectric's Bluetooth shadows.
 * It advertises its name and service fd00, accepts the GATT connection with the write (fd01) and
 * notify (fd03) characteristics, records every frame written as upper-case hex and answers an aroma
 * save with the "saved" notification. It is no model of the box's motors.
 */
public class BedBox {
    public static final UUID SERVICE = uuid("fd00");
    public static final UUID WRITE = uuid("fd01");
    public static final UUID NOTIFY = uuid("fd03");
    public static final UUID CCCD = uuid("2902");
    /** The box's reply to the last aroma save frame (6E 1D ..). */
    public static final String AROMA_SAVED = "6E1A00028A";

    public final String name;
    public final String address;
    /** Every frame the app wrote, in order, as upper-case hex. */
    public final List<String> frames = new ArrayList<>();
    public boolean notifying;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCha;

    public BedBox(String name, String address) {
        this.name = name;
        this.address = address;
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** Turns Bluetooth on and puts the box's advertisement where the next scan finds it. */
    public BluetoothDevice advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0));
        return device;
    }

    // Flags, complete 16-bit service list (fd00) and complete local name.
    private byte[] advertisement() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(3); out.write(0x03); out.write(0x00); out.write(0xFD);
        out.write(n.length + 1); out.write(0x09); out.write(n, 0, n.length);
        return out.toByteArray();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCha = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCha.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCha);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCha);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        main.post(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /** Sends a notification (upper-case hex) to the app, as the box does with its reports. */
    public void notifyApp(String hex) {
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        main.post(() -> {
            notifyCha.setValue(value);
            app.onCharacteristicChanged(gatt, notifyCha, value);
        });
    }

    /** The box's side of the link: records writes and answers them, then hands each event on. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying |= CCCD.equals(descriptor.getUuid());
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            StringBuilder hex = new StringBuilder();
            for (byte b : c.getValue()) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            frames.add(hex.toString());
            app.onCharacteristicWrite(g, c, status);
            if (notifying && hex.toString().startsWith("6E1D")) {
                notifyApp(AROMA_SAVED);
            }
        }
    }
}
