package com.lordetor.rmcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lordetor.rmcontrol.activity.AromaActivity;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.box.BedBox;
import com.lordetor.rmcontrol.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private BedBox box;
    private MainActivity main;

    @Before
    public void startWithBox() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        box = new BedBox("QRRM-BED", "00:11:22:33:44:55");
        box.advertise();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    private RemoteActivity connect() {
        RecyclerView list = main.findViewById(R.id.rv_list);
        list.getChildAt(0).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RemoteActivity.class, next).setup().get();
    }

    @Test
    public void scanListsTheBoxAndHidesProgressWhenScanEnds() {
        RecyclerView list = main.findViewById(R.id.rv_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_loading).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertEquals(View.GONE, main.findViewById(R.id.pb_loading).getVisibility());
    }

    @Test
    public void tapConnectsEnablesNotificationsAndOpensRemote() {
        connect();
        assertTrue(Utils.getInstance().isConnected);
        assertTrue(box.notifying);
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
        shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
        assertEquals(4, box.frames.size());
        touch(snore, MotionEvent.ACTION_UP);
        idle();
        assertEquals("6E01006EDD", box.frames.get(4));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void aromaSaveSendsThreeFramesAndSavesOnReply() {
        connect();
        AromaActivity aroma = Robolectric.buildActivity(AromaActivity.class).setup().get();
        aroma.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("6E1B00018A", box.frames.get(0));
        assertEquals("6E1C00018B", box.frames.get(1));
        assertEquals("6E1D00028D", box.frames.get(2));
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.m_save_success),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledLampSaveSendsTimerFrame() {
        connect();
        org.robolectric.android.controller.ActivityController<com.lordetor.rmcontrol.activity.LedLampActivity> led =
                Robolectric.buildActivity(com.lordetor.rmcontrol.activity.LedLampActivity.class).setup();
        led.get().findViewById(R.id.btn_save).performClick();
        idle();
        // default 300 s: 6E 0B 01 2C, sum 0xA6
        assertEquals("6E0B012CA6", box.frames.get(box.frames.size() - 1));
        led.destroy();
    }
}
