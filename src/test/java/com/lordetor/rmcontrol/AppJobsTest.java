/*
 * Robolectric tests that drive the app end to end against a simulated box. Each test grants the
 * Bluetooth and location permissions, advertises a BedBox and starts MainActivity so its scan
 * lists the box, then taps through the remote, aroma, LED, video, menu, phone and permission
 * screens. Assertions compare the hex frames the box has recorded (checksum byte included),
 * toasts, dialogs and session flags. Time is moved by idling the main looper's fake clock, and
 * frames written from background threads are awaited by polling in real time.
 */
package com.lordetor.rmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.myapplication.PlayerStatus;
import com.lordetor.myapplication.VideoViewModel;
import com.lordetor.rmcontrol.activity.AromaActivity;
import com.lordetor.rmcontrol.activity.LedLampActivity;
import com.lordetor.rmcontrol.activity.VideoActivity;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lx.permission.PermissionActivity;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.box.BedBox;
import com.lordetor.rmcontrol.tools.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private BedBox box;
    private MainActivity main;

    @Before
    public void startWithBox() {
        // Granting these before MainActivity starts lets it scan at once; with location denied it
        // shows an empty list and starts PermissionActivity instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The name's first four characters choose the box type in VideoActivity.
        box = new BedBox("QRRM-BED", "00:11:22:33:44:55");
        box.advertise();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the scan result reach the list before any test reads it.
        idle();
    }

    // the BLE session is one instance for the whole process
    @After
    public void leaveTheBox() {
        // Removes the pending 10 s scan timeout and closes GATT, so the next test starts with a
        // disconnected session.
        Utils.getInstance().stopScan();
        Utils.getInstance().disconnectDevice();
    }

    private static void idle() {
        // Runs every main-looper task due within 100 ms of fake time, advancing the clock by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // frames written from the app's background threads
    private void awaitFrames(int count) throws InterruptedException {
        // Polls for up to 300 × 10 ms = 3 s of real time, idling the main looper each round; the
        // final equality check also fails when extra frames arrive.
        for (int i = 0; i < 300 && box.frames.size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(count, box.frames.size());
    }

    private static CharSequence dialogMessage() {
        // android.R.id.message is the platform AlertDialog's message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    /**
     * Depth-first search that returns the first view whose text equals label exactly.
     */
    private static View byText(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the list row showing the box's name; if no row matches, no activity is started and the
     * assertion below fails.
     */
    private RemoteActivity connect() {
        RecyclerView list = main.findViewById(R.id.rv_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (byText(list.getChildAt(i), box.name) != null) {
                list.getChildAt(i).performClick();
            }
        }
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), next.getComponent().getClassName());
        // RemoteActivity is built from the intent MainActivity started, so its extras come from
        // the app itself.
        return Robolectric.buildActivity(RemoteActivity.class, next).setup().get();
    }

    @Test
    public void scanListsTheBoxAndHidesProgressWhenScanEnds() {
        RecyclerView list = main.findViewById(R.id.rv_list);
        // One row although the box advertises repeatedly, since the scan de-duplicates by address.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_loading).getVisibility());
        // 11 s passes the 10 s scan period, so the timeout stops the scan and the end-of-scan
        // listener hides the progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertEquals(View.GONE, main.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void tapConnectsEnablesNotificationsAndOpensRemote() {
        RemoteActivity remote = connect();
        assertTrue(Utils.getInstance().isConnected);
        // notifying shows the box saw the notification descriptor write made during service
        // discovery.
        assertTrue(box.notifying);
        remote.findViewById(R.id.btn_back).performClick();
        idle();
        // The back button on RemoteActivity closes the session as well as the screen.
        assertFalse(Utils.getInstance().isConnected);
        assertTrue(remote.isFinishing());
    }

    @Test
    public void remotePressSendsCommandReleaseSendsEndAndLongPressSendsPressLong() {
        RemoteActivity remote = connect();
        ViewGroup buttons = remote.findViewById(R.id.ll_buttons);
        View flat = buttons.getChildAt(0);
        touch(flat, MotionEvent.ACTION_DOWN);
        touch(flat, MotionEvent.ACTION_UP);
        idle();
        // 6E 01 00 31, sum 0xA0; end 6E 01 00 6E, sum 0xDD
        assertEquals("6E010031A0", box.frames.get(0));
        assertEquals("6E01006EDD", box.frames.get(1));

        View snore = buttons.getChildAt(4);
        touch(snore, MotionEvent.ACTION_DOWN);
        // Holding the button for 3.1 s adds the press frame and one more frame, bringing the count
        // to four; the release then adds the end frame at index 4.
        shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
        assertEquals(4, box.frames.size());
        touch(snore, MotionEvent.ACTION_UP);
        idle();
        assertEquals("6E01006EDD", box.frames.get(4));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (1, 1), inside the view's top-left corner, with downTime equal to
        // eventTime.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void aromaSaveSendsThreeFramesAndSavesOnReply() {
        connect();
        AromaActivity aroma = Robolectric.buildActivity(AromaActivity.class).setup().get();
        aroma.findViewById(R.id.btn_save).performClick();
        idle();
        // Checksums: 6E+1B+00+01 = 0x8A, 6E+1C+00+01 = 0x8B, 6E+1D+00+02 = 0x8D.
        assertEquals("6E1B00018A", box.frames.get(0));
        assertEquals("6E1C00018B", box.frames.get(1));
        assertEquals("6E1D00028D", box.frames.get(2));
        // The second idle lets the box's reply reach AromaActivity; the success toast is checked
        // after it.
        idle();
        assertEquals(text(R.string.m_save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aromaFailureReplyAndReports() {
        connect();
        AromaActivity aroma = Robolectric.buildActivity(AromaActivity.class).setup().get();
        // The box pushes a notification; it reaches AromaActivity through Utils'
        // onCharacteristicChanged and its onUpdate.
        box.notifyApp("6E1A00038B");
        idle();
        assertEquals(text(R.string.m_save_failure), ShadowToast.getTextOfLatestToast());
        box.notifyApp("6E10001E");
        box.notifyApp("6E120005");
        idle();
        // The three bars are read through their private progress field after the two frames above
        // have been processed.
        assertEquals(30f, progressOf(aroma.findViewById(R.id.sb_mode2_startup_time)), 0);
        assertEquals(1f, progressOf(aroma.findViewById(R.id.sb_mode3_startup_time)), 0);
        assertEquals(5f, progressOf(aroma.findViewById(R.id.sb_mode3_pause_time)), 0);
    }

    private static float progressOf(SignSeekBar bar) {
        try {
            // Reads the private float field by reflection; renaming that field in SignSeekBar
            // makes this throw AssertionError.
            java.lang.reflect.Field progress = SignSeekBar.class.getDeclaredField("progress");
            progress.setAccessible(true);
            return progress.getFloat(bar);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ledLampColourButtonSaveAndReopenSendFrames() throws InterruptedException {
        connect();
        org.robolectric.android.controller.ActivityController<LedLampActivity> led =
                Robolectric.buildActivity(LedLampActivity.class).setup();
        // Real-time sleep so frames sent from background threads on opening are counted in before.
        Thread.sleep(200);
        int before = box.frames.size();
        byText(led.get().getWindow().getDecorView(), text(R.string.f_red)).performClick();
        // Expects one new entry although two frames follow, because both go out in a single write.
        awaitFrames(before + 1);
        // FF4444: 6E 0C FF FF sum 78, 6E 0D 44 44 sum 03
        assertEquals("6E0CFFFF786E0D444403", box.frames.get(before));
        led.get().findViewById(R.id.btn_save).performClick();
        idle();
        // default 300 s: 6E 0B 01 2C, sum 0xA6
        assertEquals("6E0B012CA6", box.frames.get(before + 1));
        // Destroying this screen is followed by a fresh screen that is only created and destroyed,
        // and the log must still end with the FF4444 frames.
        led.destroy();

        Robolectric.buildActivity(LedLampActivity.class).setup().destroy();
        assertEquals("6E0CFFFF786E0D444403", box.frames.get(box.frames.size() - 1));
    }

    // connects to the box, opens the video from its remote, plays the given seconds, then closes it;
    // the main thread stalls twice for 0.6 s before 32 s, so the polls run late
    private void playVideo(int seconds) {
        RemoteActivity remote = connect();
        remote.findViewById(R.id.btn_video).performClick();
        // The video button starts VideoActivity; its intent is built into a controller so the loop
        // can drive its timers.
        Intent next = shadowOf(remote).getNextStartedActivity();
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, next).setup();
        for (int second = 0; second < seconds; second++) {
            if (second == 31 || second == 32) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(600));
            }
            // Each step runs one second of fake main-looper time; the 600 ms clock jumps just
            // before make the timed polls run late.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        video.destroy();
    }

    @Test
    public void videoPlaysAndSendsTimedCommands() throws InterruptedException {
        // A 240000 ms clip with no preparation delay, long enough to pass every timed command.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240_000, 0));
        // 191 seconds passes the last command at 190 s.
        playVideo(191);
        awaitFrames(9);
        // 0 s: end 6E; 1 s: flat 31; 32 s: 2E; 65 s: 59; 104 and 105 s: 30; 116 s: 45; 155 s: 31; 190 s: 48
        assertEquals(Arrays.asList("6E01006EDD", "6E010031A0", "6E01002E9D", "6E010059C8", "6E0100309F",
                "6E0100309F", "6E010045B4", "6E010031A0", "6E010048B7"), box.frames);

        // a Z2RM box: nothing at 105 s, the two intensity frames 4A and 4B at 190 s
        box = new BedBox("Z2RM-QUEEN", "00:11:22:33:44:66");
        box.advertise();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        playVideo(191);
        awaitFrames(9);
        assertEquals(Arrays.asList("6E01006EDD", "6E010031A0", "6E01002E9D", "6E010059C8", "6E0100309F",
                "6E010045B4", "6E010031A0", "6E01004AB9", "6E01004BBA"), box.frames);
    }

    @Test
    public void videoOpenedWithoutTheBoxTypeTakesItFromTheConnectedBox() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240_000, 0));
        connect();
        // Built without an intent, so no box type is passed; the frames prove VideoActivity took
        // it from the connected box's name.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        video.destroy();
        awaitFrames(2);
        assertEquals(Arrays.asList("6E01006EDD", "6E010031A0"), box.frames);
    }

    @Test
    public void videoSeekKeepsPlayingAndRotationKeepsThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240_000, 0));
        // The box type comes only from the SURFACE_NO extra; nothing is connected, so no frames
        // are checked.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("SURFACE_NO", "QRRM")).setup();
        idle();
        VideoViewModel model = new ViewModelProvider(video.get()).get(VideoViewModel.class);
        // a released player throws on start, as on a device
        shadowOf(model.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        SeekBar bar = video.get().findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // fromUser true simulates a drag to 30000 ms.
        drag.onProgressChanged(bar, 30_000, true);
        assertEquals(PlayerStatus.Playing, model.getPlayerStatus().getValue());
        idle();

        // recreate destroys and rebuilds the activity; the ViewModel survives, so the same player
        // must still be playing.
        video.recreate();
        idle();
        assertTrue(model.getMediaPlayer().isPlaying());
        video.destroy();
    }

    @Test
    public void moreMenuShowsVersionAndMeshBoxesAndATapConnects() {
        main.findViewById(R.id.iv_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.tvVersion).performClick();
        // The toast carries the build's version name, 1.0.17 here.
        assertEquals(text(R.string.f_version) + ": 1.0.17", ShadowToast.getTextOfLatestToast());
        assertFalse(more.isShowing());

        main.findViewById(R.id.iv_more).performClick();
        more.getContentView().findViewById(R.id.tv_mesh).performClick();
        // With no device in a group, the mesh entry only shows a toast.
        assertEquals(text(R.string.m_can_not_group), ShadowToast.getTextOfLatestToast());

        ListViewAdapter adapter = (ListViewAdapter) ((RecyclerView) main.findViewById(R.id.rv_list)).getAdapter();
        ((ListViewAdapter.BleDevice) adapter.getList().get(0)).device_group = "G1";
        main.findViewById(R.id.iv_more).performClick();
        more.getContentView().findViewById(R.id.tv_mesh).performClick();
        idle();
        AlertDialog mesh = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("QRRM-BED (G1)", mesh.getListView().getAdapter().getItem(0));
        // Tapping the first entry connects to the box and opens RemoteActivity.
        mesh.getListView().performItemClick(null, 0, 0);
        idle();
        assertTrue(Utils.getInstance().isConnected);
        assertEquals(RemoteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneButtonWithoutSimWithoutNumberAndWithNumber() {
        TelephonyManager telephony = main.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        main.findViewById(R.id.fabPhone).performClick();
        assertEquals(text(R.string.m_no_phone_card), dialogMessage());

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        main.findViewById(R.id.fabPhone).performClick();
        AlertDialog phone = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) phone.findViewById(R.id.et_phone)).setText("5550100");
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        main.findViewById(R.id.fabPhone).performClick();
        // A number is stored but CALL_PHONE is not granted, so the tap asks for it.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // the grant places the call without a second tap
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }

    @Test
    public void locationPermissionGrantedScansRejectedLeadsToSettings() {
        // Lets the setup's scan time out before a second MainActivity starts.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = again.findViewById(R.id.rv_list);
        // With location denied, no scan runs and the list stays empty.
        assertEquals(0, list.getAdapter().getItemCount());
        PermissionActivity ask = askedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // 100 matches PermissionActivity's request code; the activity rechecks real grants, which
        // is why they are granted before this call.
        ask.onRequestPermissionsResult(100, location, new int[]{0, 0});
        idle();
        assertEquals(1, list.getAdapter().getItemCount());

        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        Robolectric.buildActivity(MainActivity.class).setup();
        // -1 is PERMISSION_DENIED; with no rationale state set, finishWith takes the reject
        // branch, and MainActivity answers with a dialog that leads to settings.
        askedPermission().onRequestPermissionsResult(100, location, new int[]{-1, -1});
        idle();
        assertEquals(text(R.string.dialog_go_setting),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    private static PermissionActivity askedPermission() {
        // PermissionActivity is started with FLAG_ACTIVITY_NEW_TASK, so its intent is read from
        // the application's shadow.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
    }

    @Test
    public void firstBackPressAsksForASecond() {
        // Calls onKeyUp directly; the first back press only shows the toast and leaves the
        // activity running.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(text(R.string.m_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
