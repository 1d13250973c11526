// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble.model;

import java.nio.charset.StandardCharsets;

/** Advertisement bytes of a scan result, with the local name read from its AD structures. */
public class ScanRecord {
    private final byte[] bytes;
    private final String deviceName;

    private ScanRecord(byte[] bytes, String deviceName) {
        this.bytes = bytes;
        this.deviceName = deviceName;
    }

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        String name = null;
        int i = 0;
        // Each AD structure: length, type, data (length - 1 bytes); a zero length ends the record.
        while (i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + len >= scanRecord.length) break;
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0x08 || type == 0x09) {
                name = new String(scanRecord, i + 2, len - 1, StandardCharsets.UTF_8);
            }
            i += len + 1;
        }
        return new ScanRecord(scanRecord, name);
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return "ScanRecord(deviceName=" + deviceName + ", bytes=" + bytes.length + ")";
    }
}
