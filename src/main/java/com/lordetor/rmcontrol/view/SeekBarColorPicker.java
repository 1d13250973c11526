/*
 * Draws a colour swatch circle, a horizontal hue gradient and a thumb, and turns touches into a
 * hue. progress (0..359) and color are the shared state: touches and setColorByhtmlRGB write them,
 * onDraw reads them, and every change is reported to the listener as an "RRGGBB" string. A press
 * that starts on the swatch becomes a click report instead and leaves the hue unchanged.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色相滑杆: a small circle showing the current colour on the left, then a hue bar (0..359).
 * Touching the bar picks the hue at that position; tapping the small circle reports the current colour.
 * Colours are given as "RRGGBB".
 */
public class SeekBarColorPicker extends View {
    /**
     * Red appears at both ends so the gradient runs the full hue circle; with null positions the
     * seven stops are spaced evenly, 60° apart.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converted once from dp to pixels in the constructor.
     */
    private final float circleRadius, thumbRadius, barHeight, gap;
    /**
     * Hue 120 is green, matching the default colour.
     */
    private int progress = 120;
    private int color = Color.GREEN;
    private boolean downOnCircle;
    private SeekBarColorPickerChangeListener mListener;

    public SeekBarColorPicker(Context context) {
        this(context, null);
    }

    public SeekBarColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleRadius = dp(14);
        thumbRadius = dp(12);
        barHeight = dp(8);
        gap = dp(16);
    }

    public interface SeekBarColorPickerChangeListener {
        void onProgressChange(SeekBarColorPicker seekBarColorPicker, int progress, String color);

        void onSmallCircleClick(String color);
    }

    public void setSeekBarColorPickerChangeListener(SeekBarColorPickerChangeListener listener) {
        mListener = listener;
    }

    /** 设置颜色 "#RRGGBB": moves the thumb to its hue and reports the colour as a change */
    public void setColorByhtmlRGB(String htmlRGB) {
        // Color.parseColor throws IllegalArgumentException on a malformed string.
        color = Color.parseColor(htmlRGB);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Rounding can give 360 for a hue near 359.6, so % 360 wraps it to 0.
        progress = Math.round(hsv[0]) % 360;
        // color keeps the given value and is not reset to full saturation, so "#804040" puts the
        // thumb at hue 0 but keeps swatch 804040.
        invalidate();
        if (mListener != null) {
            mListener.onProgressChange(this, progress, toRGB(color));
        }
    }

    private static String toRGB(int color) {
        // The mask drops alpha, e.g. 0xFF00FF00 gives "00FF00".
        return String.format("%06X", color & 0xFFFFFF);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float circleX() {
        return getPaddingLeft() + circleRadius;
    }

    private float barLeft() {
        // The bar starts one thumb radius after the gap so the thumb at hue 0 does not cover the
        // swatch.
        return circleX() + circleRadius + gap + thumbRadius;
    }

    private float barRight() {
        // Inset by the thumb radius so the thumb at hue 359 stays inside the view.
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the larger of the two diameters plus vertical padding; the width follows
        // the parent's spec.
        int height = (int) (getPaddingTop() + 2 * Math.max(circleRadius, thumbRadius) + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + Math.max(circleRadius, thumbRadius);
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawCircle(circleX(), y, circleRadius, paint);

        paint.setShader(new LinearGradient(barLeft(), 0, barRight(), 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(barLeft(), y - barHeight / 2, barRight(), y + barHeight / 2, paint);

        paint.setShader(null);
        // progress 0 maps to barLeft and 359 to barRight.
        float x = barLeft() + (barRight() - barLeft()) * progress / 359f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, thumbRadius, paint);
        paint.setColor(color);
        // The inner circle is 3 dp smaller, leaving a white ring around the thumb's colour.
        canvas.drawCircle(x, y, thumbRadius - dp(3), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Everything left of the swatch's right edge, padding included, counts as the
                // swatch.
                downOnCircle = x < circleX() + circleRadius;
                if (downOnCircle) {
                    return true;
                }
                // Keeps a scrolling parent from taking over the drag along the bar.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                if (downOnCircle) {
                    // A click is reported only if the finger is released still over the swatch.
                    if (x < circleX() + circleRadius && mListener != null) {
                        mListener.onSmallCircleClick(toRGB(color));
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture leaves the hue unchanged.
                return true;
            default:
                // Moves that belong to a press started on the swatch do not change the hue.
                if (downOnCircle) {
                    return true;
                }
                break;
        }
        // 按位置取色相
        float ratio = (x - barLeft()) / (barRight() - barLeft());
        // Touches past either end clamp to 0 or 359; e.g. ratio 0.5 gives round(179.5) = 180, pure
        // cyan 00FFFF.
        progress = Math.round(Math.max(0f, Math.min(1f, ratio)) * 359);
        color = Color.HSVToColor(new float[]{progress, 1f, 1f});
        invalidate();
        if (mListener != null) {
            mListener.onProgressChange(this, progress, toRGB(color));
        }
        return true;
    }
}
