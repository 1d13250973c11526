/*
 * Shows an edit dialog prefilled with the saved phone number. Confirming stores the trimmed text
 * under "phone_number" through SpUtil; cancelling stores nothing.
 */
package com.lordetor.rmcontrol.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.SpUtil;
import com.lordetor.rmcontrol.tools.Utils;

/**
 * 输入并保存拨打的电话号码 (read back by Utils.readPhoneNumber)
 */
public class PhoneDialog {

    public static void show(Activity activity) {
        // Inflated without a parent because the AlertDialog hosts the view.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_phone, null);
        EditText etPhone = view.findViewById(R.id.et_phone);
        etPhone.setText(Utils.readPhoneNumber());
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.more_phone))
                .setView(view)
                .setPositiveButton(activity.getString(R.string.f_confirm),
                        (dialog, which) -> SpUtil.put("phone_number", etPhone.getText().toString().trim()))
                .setNegativeButton(activity.getString(R.string.f_cancel), null)
                .show();
    }
}
