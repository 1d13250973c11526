/*
 * Remote-control screen that turns touches on the buttons inside ll_buttons into commands sent
 * through the shared Utils session. A press sends the button's short command at once and, if the
 * button has a long command, schedules it after the button's delay. A release cancels that pending
 * command and sends the end command. Header buttons open the LED, aroma and video screens, and
 * leaving by back disconnects the control box first.
 */
package com.lordetor.rmcontrol.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RichButton;

/**
 * 遥控界面: 按下发送按钮的指令, 松开发送结束指令, 长按 pressLongTime 毫秒后发送 pressLong.
 */
public class RemoteActivity extends BaseActivity implements View.OnTouchListener {
    private Runnable mLongPress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_led_lamp).setOnClickListener(this);
        findViewById(R.id.btn_aroma).setOnClickListener(this);
        findViewById(R.id.btn_video).setOnClickListener(this);
        ViewGroup buttons = findViewById(R.id.ll_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Every child must be a RichButton, because onTouch casts the touched view to one.
            buttons.getChildAt(i).setOnTouchListener(this);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        RichButton button = (RichButton) v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                utils.sendData(button.getPressStatus(), Utils.hexStringToBytes(button.getPressShort()));
                if (button.getPressLong() != null) {
                    mLongPress = () -> utils.sendData(button.getPressStatus(),
                            Utils.hexStringToBytes(button.getPressLong()));
                    // The delay is parsed as decimal milliseconds: "800" fires the long command
                    // 800 ms after the press unless the button is released first.
                    v.postDelayed(mLongPress, Long.parseLong(button.getPressLongTime()));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Removing the pending runnable means a release before the delay sends no long
                // command, only the end frame.
                v.removeCallbacks(mLongPress);
                utils.sendData(0, Utils.hexStringToBytes(getString(R.string.com_end)));
                break;
            }
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_led_lamp:
                startActivity(new Intent(this, LedLampActivity.class));
                break;
            case R.id.btn_aroma:
                startActivity(new Intent(this, AromaActivity.class));
                break;
            case R.id.btn_video:
                // Passes at most the first four characters: "AB12CD" gives "AB12", and Math.min
                // keeps a shorter value such as "AB" from throwing.
                startActivity(new Intent(this, VideoActivity.class).putExtra("SURFACE_NO",
                        utils.mOriginalInterfaceNo.substring(0, Math.min(4, utils.mOriginalInterfaceNo.length()))));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 离开遥控界面时断开控制盒
        utils.disconnectDevice();
        super.onBackPressed();
    }
}
