/*
 * Lets the user set three durations for the aroma unit on a connected Bluetooth device, shows them
 * in seek bars, and sends them to the device on save. Stored values are read from per-device
 * SharedPreferences before the seek bars are built. Releasing a seek bar copies its progress into
 * the matching field, and the save button sends three frames built from those fields. Replies
 * arrive through onUpdate: a save-success reply is the only path that writes the fields back to
 * SharedPreferences, while other replies carry a value that moves the matching seek bar.
 */
package com.lordetor.rmcontrol.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;

import java.nio.ByteBuffer;

public class AromaActivity extends BaseActivity implements SignSeekBar.OnProgressChangedListener{
    private static final String TAG = "colin";
    /**
     * Complete reply strings compared against the whole of each incoming dataValue in onUpdate.
     */
    private final String SAVE_SUCCESS ="6E1A00028A" ;
    private final String SAVE_FAILURE ="6E1A00038B" ;
    /**
     * Four-character prefixes matched against the first four characters of a reply to pick which
     * seek bar its value moves.
     */
    private final String MODE2_STARTUP_TIME = "6E10";
    private final String MODE3_STARTUP_TIME = "6E11";
    private final String MODE3_PAUSE_TIME = "6E12";
    private SignSeekBar sb_mode2_startup_time,sb_mode3_startup_time,sb_mode3_pause_time;
    /**
     * Defaults used when no stored value exists; they are what the device is sent if the user
     * saves without touching a seek bar.
     */
    private int mode2_startup_time = 1,mode3_startup_time=1,mode3_pause_time=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aroma);
        initView();
        initData();
    }

    public void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        sb_mode2_startup_time = findViewById(R.id.sb_mode2_startup_time);
        sb_mode3_startup_time = findViewById(R.id.sb_mode3_startup_time);
        sb_mode3_pause_time = findViewById(R.id.sb_mode3_pause_time);
    }

    public void initData() {
        // Must run before the builders below, because each builder reads its starting progress
        // from these fields.
        readAromaFromLoate();
        sb_mode2_startup_time.getConfigBuilder().min(1).max(60).progress(mode2_startup_time).sectionCount(6).
                thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace)).sectionTextColor(ContextCompat.getColor(this,
                R.color.sign_seek_bar_text))
                .sectionTextSize(12).setUnit(getString(R.string.f_unit_mins)).sectionTextPosition(2).build();
        sb_mode2_startup_time.setOnProgressChangedListener(this);

        sb_mode3_startup_time.getConfigBuilder().min(1).max(60).progress(mode3_startup_time).sectionCount(6).
                thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(this, R.color.sign_seek_bar_text))
                .sectionTextSize(12).setUnit(getString(R.string.f_unit_mins)).sectionTextPosition(2).build();
        sb_mode3_startup_time.setOnProgressChangedListener(this);

        // With min 1, max 12 and 11 sections, each section spans (12 - 1) / 11 = 1 hour, so
        // seekBySection snaps the pause to whole hours.
        sb_mode3_pause_time.getConfigBuilder().min(1).max(12).progress(mode3_pause_time)
                .sectionCount(11).thumbColor(ContextCompat.getColor(this, R.color.sign_seek_bar_trace))
                .sectionTextColor(ContextCompat.getColor(this, R.color.sign_seek_bar_text))
                .sectionTextSize(12).seekBySection().setUnit(getString(R.string.f_unit_hour)).sectionTextPosition(2).build();
        sb_mode3_pause_time.setOnProgressChangedListener(this);
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
            {
                // On API levels below 21 the back button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    utils.backWithoutDisconnect(this);
                }
                break;
            }

            case R.id.btn_save:
            {
                // If Bluetooth is reported off on API 21 and above, the user is sent to
                // checkBluetoothStatus instead of writing; below API 21 the frames are sent
                // without that check.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && utils.getBluetoothStatus() == false)
                {
                    checkBluetoothStatus();
                }
                else
                    saveDataToControlBox();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 从Preferences 读取之前设置的值
     */
    private void readAromaFromLoate() {
        // The file name joins the connected device's address with "AROMA", so each device keeps
        // its own values. A missing key leaves the field at its default, and a stored non-numeric
        // string would make parseInt throw NumberFormatException.
        SharedPreferences shaPref = getSharedPreferences(
                utils.bleDevice.device.getAddress()+"AROMA", MODE_PRIVATE);
        String sv = shaPref.getString("MODE2_STARTUP_TIME", null);
        if (sv != null)
            mode2_startup_time = Integer.parseInt(sv) ;
        String mv = shaPref.getString("MODE3_STARTUP_TIME", null);
        if (mv != null)
            mode3_startup_time = Integer.parseInt(mv) ;
        String spv = shaPref.getString("MODE3_PAUSE_TIME", null);
        if (spv != null)
            mode3_pause_time = Integer.parseInt(spv) ;
    }

    /**
     * 保存数据到手机 SharedPreferences
     */
    private boolean saveAromaToLocate() {
        // Uses the same per-device file name as readAromaFromLoate, so the next opening of this
        // screen starts from these values.
        SharedPreferences sp = getSharedPreferences(utils.bleDevice.device.getAddress()+"AROMA", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("MODE2_STARTUP_TIME", String.valueOf(mode2_startup_time));
        editor.putString("MODE3_STARTUP_TIME", String.valueOf(mode3_startup_time));
        editor.putString("MODE3_PAUSE_TIME", String.valueOf(mode3_pause_time));
        editor.commit();
        return true;
    }

    /**
     * 保存数据到控制盒
     */
    private boolean saveDataToControlBox() {
        // Each frame is 0x6E, a command byte (0x1B, 0x1C or 0x1D for the three fields), then two
        // bytes, each formed by adding a pair of the four bytes intToBytes returns. Nothing here
        // waits for a reply; the outcome arrives later in onUpdate.
        byte[] dataArraryTmp= utils.intToBytes(mode2_startup_time);

        utils.sendBytesData(new Byte[]{(byte)0x6E,
                (byte)0x1B,
                (byte) (dataArraryTmp[0]+dataArraryTmp[1]),
                (byte) (dataArraryTmp[2]+dataArraryTmp[3])
        });
        // Spaces consecutive writes 150 ms apart; the pause runs on the thread that handled the
        // click.
        utils.threadSleep(150);
        dataArraryTmp= utils.intToBytes(mode3_startup_time);
        utils.sendBytesData(new Byte[]{(byte)0x6E,
                (byte)0x1C,
                (byte) (dataArraryTmp[0]+dataArraryTmp[1]),
                (byte) (dataArraryTmp[2]+dataArraryTmp[3])
        });
        utils.threadSleep(150);
        dataArraryTmp= utils.intToBytes(mode3_pause_time);
        utils.sendBytesData(new Byte[]{(byte)0x6E,
                (byte)0x1D,
                (byte) (dataArraryTmp[0]+dataArraryTmp[1]),
                (byte) (dataArraryTmp[2]+dataArraryTmp[3])
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {

    }

    @Override
    public void getProgressOnFinally(SignSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {

    }

    /**
     * Fields change only when the thumb is released; the other two callbacks are empty, so
     * dragging alone changes nothing that gets saved.
     */
    @Override
    public void getProgressOnActionUp(SignSeekBar seekBar, int progress, float progressFloat) {
        switch (seekBar.getId()){
            case R.id.sb_mode2_startup_time: mode2_startup_time = progress; break;
            case R.id.sb_mode3_startup_time: mode3_startup_time = progress; break;
            case R.id.sb_mode3_pause_time: mode3_pause_time = progress; break;
        }

    }

    @Override
    public void onUpdate( final String dataValue){
        super.onUpdate(dataValue);
        // Seek bars are touched here, so the work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dataValue.equals(SAVE_SUCCESS)==true) {
                    // Local storage is updated only after the device confirms, so a failed save
                    // leaves the previous stored values.
                    saveAromaToLocate();
                    showMessage(getString(R.string.m_save_success));
                    return;
                }
                else if(dataValue.equals(SAVE_FAILURE)==true) {
                    showMessage(getString(R.string.m_save_failure));
                    return;
                }
                else {
                // Any other reply must be at least eight characters. Characters 4 to 8 are hex
                // turned into bytes and read as a big-endian short, so "003C" becomes 60 if
                // hexStringToBytes yields 0x00 0x3C. A reply whose prefix matches none of the
                // three is ignored.
                int timeValueTmp = ByteBuffer.wrap(utils.hexStringToBytes(dataValue.substring(4, 8))).getShort();
                if (dataValue.substring(0, 4).equals(MODE2_STARTUP_TIME))
                    sb_mode2_startup_time.setProgress(timeValueTmp);
                else if (dataValue.substring(0, 4).equals(MODE3_STARTUP_TIME))
                    sb_mode3_startup_time.setProgress(timeValueTmp);
                else if (dataValue.substring(0, 4).equals(MODE3_PAUSE_TIME))
                    sb_mode3_pause_time.setProgress(timeValueTmp);
                }
            }
        });
    }

}
