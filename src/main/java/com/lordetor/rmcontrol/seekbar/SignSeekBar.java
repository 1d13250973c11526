/*
 * Custom slider that draws a track split into sectionCount parts, a dot at each mark with value
 * labels below, a thumb, and a sign above the thumb showing the rounded value and unit.
 * ConfigBuilder writes settings straight into the view's fields, and build() then clamps the
 * progress and redraws. Touches map the x position back to a value, optionally snapped to the
 * nearest mark, and report it to the listener; setProgress does the same for values set in code.
 */
package com.lordetor.rmcontrol.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 带分段刻度的滑杆: a track with section marks and their values below, the thumb, and a sign
 * above the thumb showing the value with its unit.
 */
public class SignSeekBar extends View {
    /**
     * max must differ from min, since xOf and the touch mapping both divide by max - min.
     */
    private float min = 0, max = 100, progress = 0;
    /**
     * Must be at least 1, because onDraw and the section snap divide by it.
     */
    private int sectionCount = 10;
    private int thumbColor = Color.BLUE;
    private int trackColor = Color.LTGRAY;
    private int sectionTextColor = Color.GRAY;
    /**
     * Held in pixels, converted from sp in the constructor and in ConfigBuilder.sectionTextSize.
     */
    private float sectionTextSize;
    // 2: a value below every section mark; otherwise only below both ends
    private int sectionTextPosition = 0;
    private boolean seekBySection = false;
    private String unit = "";
    private final float thumbRadius, trackSize, gap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ConfigBuilder configBuilder = new ConfigBuilder();
    private OnProgressChangedListener mListener;

    public SignSeekBar(Context context) {
        this(context, null);
    }

    public SignSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = dp(9);
        trackSize = dp(3);
        gap = dp(6);
        sectionTextSize = sp(14);
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    /** 配置: build() clamps the progress and redraws */
    public class ConfigBuilder {
        public ConfigBuilder min(float value) { min = value; return this; }
        public ConfigBuilder max(float value) { max = value; return this; }
        public ConfigBuilder progress(float value) { progress = value; return this; }
        public ConfigBuilder sectionCount(int count) { sectionCount = count; return this; }
        public ConfigBuilder thumbColor(int color) { thumbColor = color; return this; }
        public ConfigBuilder sectionTextColor(int color) { sectionTextColor = color; return this; }
        public ConfigBuilder sectionTextSize(int sizeSp) { sectionTextSize = sp(sizeSp); return this; }
        public ConfigBuilder sectionTextPosition(int position) { sectionTextPosition = position; return this; }
        public ConfigBuilder seekBySection() { seekBySection = true; return this; }
        public ConfigBuilder setUnit(String value) { unit = value; return this; }

        /**
         * The setters only store values, so an out-of-range progress stays unclamped and nothing
         * redraws until build() is called.
         */
        public void build() {
            progress = clamp(progress);
            requestLayout();
            invalidate();
        }
    }

    public ConfigBuilder getConfigBuilder() {
        return configBuilder;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    /**
     * Values set in code report with fromUser false and skip getProgressOnActionUp, which only a
     * finished touch sends.
     */
    public void setProgress(float value) {
        progress = clamp(value);
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, getProgress(), progress, false);
            mListener.getProgressOnFinally(this, getProgress(), progress, false);
        }
    }

    private int getProgress() {
        // Math.round rounds halves up, so 37.5 gives 38.
        return Math.round(progress);
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    // 轨道两端和中心线
    private float left() {
        // The insets leave room for the thumb and for the end labels centred on the first and last
        // marks.
        return getPaddingLeft() + thumbRadius + sectionTextSize;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius - sectionTextSize;
    }

    private float trackY() {
        // Top padding plus the sign's text height, the gap and the thumb radius place the track
        // below the sign.
        return getPaddingTop() + sectionTextSize + gap + thumbRadius;
    }

    private float xOf(float value) {
        // Linear map: with min 0, max 100, left 50 and right 450, a value of 25 gives 50 + 400 *
        // 0.25 = 150.
        return left() + (right() - left()) * (value - min) / (max - min);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reserves text, gap and thumb radius above the track for the sign and the same below for
        // the labels. At density 2 with 14sp text that is 2 * (28 + 12 + 18) = 116 px plus
        // padding.
        int height = (int) (getPaddingTop() + 2 * (sectionTextSize + gap + thumbRadius) + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = trackY();
        float x = xOf(progress);
        paint.setStrokeWidth(trackSize);
        paint.setColor(trackColor);
        canvas.drawLine(left(), y, right(), y, paint);
        paint.setColor(thumbColor);
        canvas.drawLine(left(), y, x, y, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sectionTextSize);
        for (int i = 0; i <= sectionCount; i++) {
            // Mark values: min 0, max 100 and 10 sections give 0, 10, ... 100.
            float value = min + (max - min) * i / sectionCount;
            float sx = xOf(value);
            // Marks at or left of the thumb take the thumb colour.
            paint.setColor(sx <= x ? thumbColor : trackColor);
            canvas.drawCircle(sx, y, trackSize * 1.5f, paint);
            if (sectionTextPosition == 2 || i == 0 || i == sectionCount) {
                paint.setColor(sectionTextColor);
                canvas.drawText(String.valueOf(Math.round(value)), sx, y + thumbRadius + gap + sectionTextSize, paint);
            }
        }

        paint.setColor(thumbColor);
        canvas.drawCircle(x, y, thumbRadius, paint);
        // 标签: value and unit above the thumb, kept inside the view
        String sign = getProgress() + " " + unit;
        float half = paint.measureText(sign) / 2;
        // Clamps the sign's centre to the range [half, width - half] so its text stays inside the
        // view.
        float signX = Math.max(half, Math.min(getWidth() - half, x));
        canvas.drawText(sign, signX, y - thumbRadius - gap, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Inverse of xOf; a touch left of the track gives a value below min, which clamp raises
        // back to min.
        float value = min + (max - min) * (event.getX() - left()) / (right() - left());
        if (seekBySection) {
            float section = (max - min) / sectionCount;
            // Snap example: min 0, max 100 and 10 sections give a step of 10, so a touch at 37
            // becomes round(3.7) * 10 = 40.
            value = min + Math.round((value - min) / section) * section;
        }
        progress = clamp(value);
        invalidate();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the drag, then falls through into MOVE so
                // the press itself reports the new progress.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                if (mListener != null) {
                    mListener.onProgressChanged(this, getProgress(), progress, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onProgressChanged(this, getProgress(), progress, true);
                    // Only a finished or cancelled touch sends the action-up and final callbacks.
                    mListener.getProgressOnActionUp(this, getProgress(), progress);
                    mListener.getProgressOnFinally(this, getProgress(), progress, true);
                }
                break;
        }
        // Returning true claims the gesture, so later MOVE and UP events arrive here.
        return true;
    }
}
