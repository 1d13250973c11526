package com.lordetor.rmcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lordetor.rmcontrol.bean.BleAddressBean;
import com.lordetor.rmcontrol.bean.CodeBean;
import com.lordetor.rmcontrol.tools.SpDataUtil;
import com.lordetor.rmcontrol.tools.SpDataUtil2;
import com.lordetor.rmcontrol.bean.BleRssiDevice;
import com.lordetor.rmcontrol.box.BedBox;
import com.lordetor.rmcontrol.view.RichButton;
import com.ixmevio.mh.ui.utils.UuidUtil;
import com.teltevan.solar.utils.BleUtil;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application; every SpDataUtil and SpDataUtil2 call in these tests stores its
     * data through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void checksumIsTheLowByteOfTheSum() {
        BleUtil ble = BleUtil.Companion.instance();
        // 6E+1A+00+02 = 0x8A; 6E+01+00+6E = 0xDD (carry dropped)
        assertTrue(ble.chkSum("6E1A00028A"));
        assertTrue(ble.chkSum("6E01006EDD"));
        // Same bytes as the first frame, but the last byte is 8B instead of the 8A sum, so the
        // frame is rejected.
        assertFalse(ble.chkSum("6E1A00028B"));
    }

    @Test
    public void packetsAreSplitIntoTwentyBytes() {
        // 45 bytes with values 0..44, so each packet can be identified by its first byte: 45 = 20
        // + 20 + 5 gives three packets.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Queue<byte[]> packets = BleUtil.Companion.instance().splitPacketFor20Byte(data);
        assertEquals(3, packets.size());
        assertEquals(20, packets.poll().length);
        byte[] second = packets.poll();
        // The second packet starts at index 20, whose value is 20.
        assertEquals(20, second[0]);
        // The last packet holds only the 5 leftover bytes, 40..44, not a zero-padded 20.
        assertArrayEquals(new byte[]{40, 41, 42, 43, 44}, packets.poll());
        // An empty array still gives one packet rather than an empty queue.
        assertEquals(1, BleUtil.Companion.instance().splitPacketFor20Byte(new byte[0]).size());
    }

    @Test
    public void scanFilterKeepsKnownBoxNames() {
        BleUtil ble = BleUtil.Companion.instance();
        assertTrue(ble.isValidBleName("QRRM-BED"));
        assertTrue(ble.isValidBleName("F209A05"));
        // A prefix of an accepted name ("QRR" of "QRRM") is not enough.
        assertFalse(ble.isValidBleName("QRR"));
        // Null gives false instead of throwing.
        assertFalse(ble.isValidBleName(null));
        // The "-BED" suffix alone is not accepted, so the match depends on the leading part of the
        // name.
        assertFalse(ble.isValidBleName("XYZW-BED"));
    }

    @Test
    public void valuesRoundTripByType() {
        // The stored type follows the value: an int, a boolean and a CodeBean object all go under
        // one section.
        SpDataUtil.putData(context, "test", "count", 3);
        SpDataUtil.putData(context, "test", "on", true);
        SpDataUtil.putData(context, "test", "code", new CodeBean("31", "6E"));
        assertEquals(3, SpDataUtil.getData(context, "test", "count", 0));
        assertEquals(true, SpDataUtil.getData(context, "test", "on", false));
        // This passes only if CodeBean equality compares contents, because the expected value is a
        // separate instance.
        assertEquals(new CodeBean("31", "6E"), SpDataUtil.getData(context, "test", "code", new CodeBean("", "")));
        // A key never written gives back the caller's default.
        assertEquals("none", SpDataUtil.getData(context, "test", "missing", "none"));
        // a value read with another type's default gives null
        assertNull(SpDataUtil.getData(context, "test", "count", new CodeBean("", "")));

        // SpDataUtil2 round-trips a String the same way, in its own section.
        SpDataUtil2.putData(context, "test2", "name", "QRRM");
        assertEquals("QRRM", SpDataUtil2.getData(context, "test2", "name", ""));
    }

    @Test
    public void listsAndMapsRoundTrip() {
        Map<String, CodeBean> codes = new HashMap<>();
        codes.put("flat", new CodeBean("31", ""));
        SpDataUtil.putHashMapData(context, "test", "codes", codes);
        assertEquals(codes, SpDataUtil.getHashMapData(context, "test", "codes", CodeBean.class));
        // A map key that was never written gives null, not an empty map.
        assertNull(SpDataUtil.getHashMapData(context, "test", "none", CodeBean.class));
        SpDataUtil2.putHashMapData(context, "test2", "codes", codes);
        assertEquals(codes, SpDataUtil2.getHashMapData(context, "test2", "codes", CodeBean.class));

        SpDataUtil2.putListData(context, "test2", "ids", Arrays.asList(1, 2));
        // The element class lets the list come back as Integers rather than as another number
        // type.
        assertEquals(Arrays.asList(1, 2), SpDataUtil2.getListData(context, "test2", "ids", Integer.class));

        // a delete removes its key alone; an empty list is stored
        SpDataUtil.putData(context, "test", "count", 3);
        assertTrue(SpDataUtil.deleteHashMapData(context, "test", "codes"));
        assertNull(SpDataUtil.getHashMapData(context, "test", "codes", CodeBean.class));
        // The int stored in the same "test" section survives the map delete.
        assertEquals(3, SpDataUtil.getData(context, "test", "count", 0));
        assertTrue(SpDataUtil2.deleteHashMapData(context, "test2", "codes"));
        // In SpDataUtil2 too, deleting "codes" leaves the "ids" list in the same section intact.
        assertEquals(Arrays.asList(1, 2), SpDataUtil2.getListData(context, "test2", "ids", Integer.class));
        assertTrue(SpDataUtil.putListData(context, "test", "ids", Collections.emptyList()));
        // An empty list reads back as an empty list, unlike a missing map key, which gives null.
        assertEquals(Collections.emptyList(), SpDataUtil.getListData(context, "test", "ids", Integer.class));
        assertTrue(SpDataUtil2.putListData(context, "test2", "ids", Collections.emptyList()));
        assertEquals(Collections.emptyList(), SpDataUtil2.getListData(context, "test2", "ids", Integer.class));
    }

    @Test
    public void richButtonReadsEachAttributeIntoItsOwnField() {
        // Each custom attribute gets a distinct value, so the three asserts catch any value read
        // into the wrong getter.
        RichButton button = new RichButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ledLamp, "lamp").addAttribute(R.attr.voice, "voice")
                .addAttribute(R.attr.pressLongOld, "31").build());
        assertEquals("lamp", button.getLedLamp());
        assertEquals("voice", button.getVoice());
        assertEquals("31", button.getPressLongOld());
    }

    // two boxes connected through BleUtil, and a third whose FFE0 service has no write characteristic
    @Test
    public void bleUtilSendsWholePacketsToEachBoxAndSkipsOneItCannotWrite() throws InterruptedException {
        BleUtil ble = BleUtil.Companion.instance();
        // The Ble stub's isSupportBle requires FEATURE_BLUETOOTH_LE as well as an adapter, so the
        // feature is switched on first.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BedBox first = new BedBox("QRRM-A", "00:11:22:33:44:01");
        BedBox second = new BedBox("QRRM-B", "00:11:22:33:44:02");
        // Each advertise adds a scan result and a connection interceptor for that box's address.
        first.advertise();
        second.advertise();
        ble.devConnects(new ArrayList<>(Arrays.asList(new BleRssiDevice(first.address, first.name),
                new BleRssiDevice(second.address, second.name))));
        // Waits for both connections, up to 300 rounds. Each round sleeps 10 ms of real time and
        // then runs main-looper tasks 100 ms ahead, which is where the Ble stub posts its GATT
        // callbacks. The loop ends quietly when the limit is hit, so a missed connection shows up
        // as a failed frame assertion below.
        for (int i = 0; i < 300 && UuidUtil.INSTANCE.getCurUuidMap().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }

        // A third device at ...03, built by hand rather than as a BedBox, so no frame is ever
        // recorded for it.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03"));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // FFE1 carries only PROPERTY_NOTIFY, so FFE0 offers nothing the app can write to.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        BleRssiDevice odd = new BleRssiDevice("00:11:22:33:44:03", "QRRM-C");
        // Marked connected so it passes the same connected checks as the two real boxes.
        odd.setConnectionState(BleDevice.CONNECTED);
        // Hands the device straight to BleUtil's connect callback, as though discovery had
        // finished on a live link.
        ble.getIConnectCallback().onServicesDiscovered(odd, gatt);

        // A 5-byte frame is recorded as 10 hex characters, "6E01006EDD".
        ble.dataSend(new byte[]{0x6E, 0x01, 0x00, 0x6E, (byte) 0xDD});
        byte[] data = new byte[45];
        // 45 zero bytes split as 20 + 20 + 5 give the frames "00"x20, "00"x20 and "0000000000".
        ble.sendSingleData(data);
        // Runs the queued writes and their completion callbacks; each box's writes run one at a
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        String twenty = String.join("", Collections.nCopies(20, "00"));
        for (BedBox box : Arrays.asList(first, second)) {
            // Each box gets exactly four frames in send order, so the unwritable third device
            // neither blocks nor duplicates delivery to the others.
            assertEquals(Arrays.asList("6E01006EDD", twenty, twenty, "0000000000"), box.frames);
        }
        // Drops every session and runs the resulting callbacks before the test ends.
        ble.devDisconnectAll(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boxAliasAndSurfaceNumbersAreKeptPerAddress() {
        BleUtil ble = BleUtil.Companion.instance();
        ble.saveDeviceAlias("00:11:22:33:44:55", "Bedroom");
        assertEquals("Bedroom", ble.readDeviceAlias("00:11:22:33:44:55"));
        ble.saveSingleInterfaceNo("00:11:22:33:44:55", "QRRM01");
        assertEquals("QRRM01", ble.readSingleSurfaceNo("00:11:22:33:44:55"));
        // Group numbers are keyed by a long id (7) rather than by an address.
        ble.saveGroupInterfaceNo(7L, "Z2RM");
        assertEquals("Z2RM", ble.readGroupInterfaceNo(7L));

        // The saved address has upper-case "AA", and the lookup below uses "aa".
        SpDataUtil.putListData(context, SpDataUtil.SECTION_BLE, SpDataUtil.KEY_BLE_ADDRESS,
                Collections.singletonList(new BleAddressBean("00:11:22:33:44:AA", "QRRM02")));
        // The match ignores letter case in the address.
        assertEquals("QRRM02", ble.getBleAddressSurfaceNo("00:11:22:33:44:aa"));
        // An address with no saved entry gives an empty string, not null.
        assertEquals("", ble.getBleAddressSurfaceNo("00:11:22:33:44:66"));
    }
}
