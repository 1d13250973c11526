/*
 * Drives an LED lamp over Bluetooth LE: a color picker sets the light color, and a seek bar sets a
 * time from 0 to 300 seconds. The UI thread packs each color change into a ten-byte buffer, and a
 * background loop writes it to the GATT characteristic, with the volatile sendFlag handing the
 * buffer between the two threads. The time is sent as its own frame when the seek bar is released
 * or save is tapped. Color and time are both kept in per-device SharedPreferences, which are read
 * at start to restore the picker, resend the stored color and set the seek bar.
 */
package com.lordetor.rmcontrol.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.SeekBarColorPicker;

/**
 * LED lamp activity
 */

public class LedLampActivity extends BaseActivity {
    private static final String TAG = "colin";
    private TextView tv_led_setting;
    private TextView tv_time;
    private TextView tv_unit;
    /**
     * Cleared in onDestroy to end the background send loop.
     */
    private volatile boolean threadFlag = true;
    /**
     * Two five-byte frames written as one value; each color change builds a new array rather than
     * editing the queued one.
     */
    private byte[] bytes = new byte[10];
    /**
     * True while a frame in bytes is waiting to be written or during the 150 ms after it; color
     * changes arriving then are dropped.
     */
    private volatile boolean sendFlag = false;
    private SignSeekBar sb_lep_lamp_time;
    /**
     * Defaults to 300 seconds when nothing is stored.
     */
    private int totalSecs = 5 * 60;
    /**
     * Six hex digits without a leading '#', the form kept in SharedPreferences.
     */
    private String rgb = "00FF00";
    private SeekBarColorPicker mSeekBarColorPicker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_lamp);
        initView();
        initData();
    }

    public void initData() {
        sendFlag = false;
        threadFlag = true;
        // The loop polls sendFlag without blocking. When the flag is set, it writes the buffer if
        // the GATT handle and characteristic exist, waits 150 ms and only then clears the flag, so
        // at most one color write goes out per 150 ms.
        new Thread(() -> {
            while (threadFlag) {
                if (sendFlag) {
                    if (Utils.bleGatt != null && utils.bleGattCharacteristicWrite != null) {
                        utils.bleGattCharacteristicWrite.setValue(bytes);
                        Utils.bleGatt.writeCharacteristic(utils.bleGattCharacteristicWrite);
                    }
                    utils.threadSleep(150);
                    sendFlag = false;
                }

            }
        }).start();
        // Runs after the thread starts, but it writes the stored color directly from this thread
        // rather than through sendFlag.
        readDataFromLocate();
    }

    public void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        tv_led_setting = findViewById(R.id.tv_led_setting);
        tv_time = findViewById(R.id.tv_time);
        tv_unit = findViewById(R.id.tv_unit);
        mSeekBarColorPicker = findViewById(R.id.mSeekBarColorPicker);
        mSeekBarColorPicker.setSeekBarColorPickerChangeListener(new SeekBarColorPicker.SeekBarColorPickerChangeListener() {
            @Override
            public void onProgressChange(SeekBarColorPicker seekBarColorPicker, int progress, String color) {
                handleColor(color);
            }

            @Override
            public void onSmallCircleClick(String color) {
                handleColor(color);
            }

            private void handleColor(String color) {
                // Because bytes is assigned before the volatile write of sendFlag, the worker that
                // reads sendFlag as true also sees the new array.
                if (!sendFlag) {
                    // two frames: 6E 0C FF R sum, 6E 0D G B sum
                    byte[] colorBytes = utils.hexStringToBytes(color);
                    bytes = new byte[10];
                    bytes[0] = 0x6e;
                    bytes[1] = 0x0c;
                    bytes[2] = (byte) 0xff;
                    bytes[3] = colorBytes[0];
                    // Each checksum is the byte-truncated sum of the four bytes before it. For
                    // colorBytes 0x12 0x34 0x56: 0x6E + 0x0C + 0xFF (-1) + 0x12 = 139, stored as
                    // 0x8B; 0x6E + 0x0D + 0x34 + 0x56 = 261, stored as 0x05.
                    for (int i = 0; i < 4; i++) {
                        bytes[4] += bytes[i];
                    }
                    bytes[5] = 0x6e;
                    bytes[6] = 0x0d;
                    bytes[7] = colorBytes[1];
                    bytes[8] = colorBytes[2];
                    for (int i = 5; i < bytes.length - 1; i++) {
                        bytes[9] += bytes[i];
                    }
                    rgb = color;
                    sendFlag = true;
                }
            }

        });
        sb_lep_lamp_time = findViewById(R.id.sign_seek_bar);
        // Starts at totalSecs, which is still 300 here; readDataFromLocate moves it to the stored
        // value later.
        sb_lep_lamp_time.getConfigBuilder().min(0).max(300).progress(totalSecs).sectionCount(5).thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(this,
                        R.color.sign_seek_bar_text))
                .sectionTextSize(15).setUnit(getString(R.string.f_unit_sec)).sectionTextPosition(2).build();

        sb_lep_lamp_time.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Every movement updates the readout; the device and storage are updated only on
                // release.
                totalSecs = progress;
                setLedLampUi(totalSecs);
            }

            @Override
            public void getProgressOnFinally(SignSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
            }

            @Override
            public void getProgressOnActionUp(SignSeekBar seekBar, int progress, float progressFloat) {
                saveLedTime();
            }
        });

    }

    private void setLedLampUi(int totalSecs) {
        // Zero means the lamp stays on, so the number and unit are hidden.
        if (totalSecs == 0) {
            tv_led_setting.setText(getString(R.string.f_led_keep_on));
            tv_led_setting.setTextColor(getColor(R.color.scan_dot));
            tv_time.setVisibility(View.GONE);
            tv_unit.setVisibility(View.GONE);
        } else {
            // Picks singular or plural units: 45 shows "45" with f_unit_secs, 90 shows 90 / 60 = 1
            // with f_unit_min, and 150 shows 2 with f_unit_mins. Minutes are truncated, so 119
            // seconds displays as 1.
            if (totalSecs == 1) {
                tv_time.setText(String.valueOf(totalSecs));
                tv_unit.setText(getString(R.string.f_unit_sec));
            } else if (totalSecs < 60) {
                tv_time.setText(String.valueOf(totalSecs));
                tv_unit.setText(getString(R.string.f_unit_secs));
            } else if (totalSecs == 60) {
                int miniutes = totalSecs / 60;
                tv_time.setText(String.valueOf(miniutes));
                tv_unit.setText(getString(R.string.f_unit_min));
            } else if (totalSecs < 120) {
                int miniutes = totalSecs / 60;
                tv_time.setText(String.valueOf(miniutes));
                tv_unit.setText(getString(R.string.f_unit_min));
            } else {
                int miniutes = totalSecs / 60;
                tv_time.setText(String.valueOf(miniutes));
                tv_unit.setText(getString(R.string.f_unit_mins));
            }
            tv_led_setting.setText(getString(R.string.f_led_setting));
            tv_led_setting.setTextColor(getColor(R.color.text_color_normal));
            tv_time.setVisibility(View.VISIBLE);
            tv_unit.setVisibility(View.VISIBLE);
        }

    }

    private void saveLedTime() {
        if (utils.getBluetoothStatus() == false) {
            checkBluetoothStatus();
        } else {
            // Only elements 2 and 3 of the intToBytes result are sent; 300 is the seek bar
            // maximum, so the time needs at most two bytes.
            byte[] btArraryTmp = utils.intToBytes(totalSecs);
            utils.sendBytesData(new Byte[]{(byte) 0x6e,
                    (byte) 0x0b,
                    btArraryTmp[2],
                    btArraryTmp[3]
            });
            // Saves the current color together with the time, so both restore together for this
            // device address.
            SharedPreferences sp = getSharedPreferences(utils.bleDevice.device.getAddress()+"LED_LAMP", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("RGB", rgb);
            editor.putString("STARTUP_TIME", String.valueOf(totalSecs));
            editor.commit();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                utils.backWithoutDisconnect(this);
                break;
            // Same send and store as saveLedTime, followed by a confirmation dialog; nothing waits
            // for a device reply.
            case R.id.btn_save: {
                if (utils.getBluetoothStatus() == false) {
                    checkBluetoothStatus();
                } else {
                    byte[] btArraryTmp = utils.intToBytes(totalSecs);
                    utils.sendBytesData(new Byte[]{(byte) 0x6e,
                            (byte) 0x0b,
                            btArraryTmp[2],
                            btArraryTmp[3]
                    });
                    SharedPreferences sp = getSharedPreferences(utils.bleDevice.device.getAddress()+"LED_LAMP", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("RGB", rgb);
                    editor.putString("STARTUP_TIME", String.valueOf(totalSecs));
                    editor.commit();
                    utils.showDialog(this, getString(R.string.m_save_success));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so the send loop exits on its next check.
        threadFlag = false;
        super.onDestroy();
    }

    /**
     * Fixed color presets; each replaces the picker's color.
     */
    public void btBlue(View view) {
        mSeekBarColorPicker.setColorByhtmlRGB("#01DDFF");
    }

    public void btGreen(View view) {
        mSeekBarColorPicker.setColorByhtmlRGB("#98CB00");
    }

    public void btRed(View view) {
        mSeekBarColorPicker.setColorByhtmlRGB("#ff4444");
    }


    /**
     * 从Preferences 读取之前设置的值
     */
    private void readDataFromLocate() {
        // Same file name pattern as saveLedTime: the device address plus "LED_LAMP".
        SharedPreferences shaPref = getSharedPreferences(
                utils.bleDevice.device.getAddress()+"LED_LAMP", MODE_PRIVATE);
        //Color picker value
        String sv = shaPref.getString("RGB", null);
        if (sv != null) {
            rgb = sv;
            mSeekBarColorPicker.setColorByhtmlRGB("#" + rgb);
            // Rebuilds the same two frames as handleColor from the stored color and writes them at
            // once, so the lamp shows the saved color when the screen opens.
            byte[] colorBytes = utils.hexStringToBytes(rgb);
            bytes = new byte[10];
            bytes[0] = 0x6e;
            bytes[1] = 0x0c;
            bytes[2] = (byte) 0xff;
            bytes[3] = colorBytes[0];
            for (int i = 0; i < 4; i++) {
                bytes[4] += bytes[i];
            }
            bytes[5] = 0x6e;
            bytes[6] = 0x0d;
            bytes[7] = colorBytes[1];
            bytes[8] = colorBytes[2];
            for (int i = 5; i < bytes.length - 1; i++) {
                bytes[9] += bytes[i];
            }
            if (Utils.bleGatt != null && utils.bleGattCharacteristicWrite != null) {
                utils.bleGattCharacteristicWrite.setValue(bytes);
                Utils.bleGatt.writeCharacteristic(utils.bleGattCharacteristicWrite);
            }
        }
        //LED_LAMP setting time value
        sv = shaPref.getString("STARTUP_TIME", null);
        if (sv != null) {
            // A stored non-numeric string would make parseInt throw NumberFormatException.
            totalSecs = Integer.parseInt(sv);
        }
        // Context.getColor(int), used by setLedLampUi, exists only from API 23, so older devices
        // skip the readout update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setLedLampUi(totalSecs);

        }
        sb_lep_lamp_time.setProgress(totalSecs);
    }

}
