/*
 * Asks the user to open Wi-Fi settings: confirming starts the system Wi-Fi settings screen from
 * the given activity, and cancelling just closes the dialog.
 */
package com.lordetor.rmcontrol.dialog;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.lordetor.rmcontrol.R;

/**
 * 提示打开 Wi-Fi 设置
 */
public class WifiDialog {

    public static void show(Activity activity) {
        // Nothing is returned, so the caller cannot dismiss the dialog; it closes on either
        // button.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.f_prompt))
                .setMessage(activity.getString(R.string.wifi_setting_message))
                .setPositiveButton(activity.getString(R.string.f_confirm),
                        (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                .setNegativeButton(activity.getString(R.string.f_cancel), null)
                .show();
    }
}
