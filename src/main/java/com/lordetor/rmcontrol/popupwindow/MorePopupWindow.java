/*
 * Drop-down "more" menu whose three entries, mesh, phone and version, all report to the one click
 * listener the caller passes in, which tells them apart by view id.
 */
package com.lordetor.rmcontrol.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lordetor.rmcontrol.R;

/**
 * 更多菜单: mesh, phone number, version
 */
public class MorePopupWindow extends PopupWindow {

    public MorePopupWindow(Context context, View.OnClickListener onClickListener) {
        // The final true makes the window focusable, so it takes touches and the back key while it
        // is shown.
        super(LayoutInflater.from(context).inflate(R.layout.popup_more, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        view.findViewById(R.id.tv_mesh).setOnClickListener(onClickListener);
        view.findViewById(R.id.tvPhone).setOnClickListener(onClickListener);
        view.findViewById(R.id.tvVersion).setOnClickListener(onClickListener);
        // 点击外部关闭
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }
}
