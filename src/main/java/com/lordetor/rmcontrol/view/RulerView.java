/*
 * Draws a vertical ruler on a SurfaceView, with values growing upward from the bottom padding and
 * a horizontal cursor line the user can drag. draw() paints the ticks, rebuilds mScaleMap with the
 * y of every tenth of a value, and records the topmost drawn tick in mLastY. getScreenPos snaps
 * any y to a map entry, and both the touch handlers and the public getters go through it. Dragging
 * keeps the cursor between mLastY and the baseline, reports to the listener on each move, and
 * snaps and reports a final value on release. Until the first draw the map is empty, so lookups
 * return -1.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.tools.NumUtils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 刻度尺类
 * 
 */
public class RulerView extends SurfaceView implements SurfaceHolder.Callback {
	// layout宽高
	private int mWidth;
	private int mHeight;
	// 屏幕宽高
	private int SCREEN_W;
	private int SCREEN_H;
	// 刻度尺背景
	private int mBackgroundColor;
	private Paint mBackgroundPaint;
	private Bitmap bitmap;

	// 底部和顶部边界留白
	private float mBottomPadding;
	private float mTopPadding;

	/**
	 * mEndNum is the requested last value; mLastNum is the last value actually drawn, which is
	 * smaller when the top padding is reached first.
	 */
	private int mEndNum = -1;// 刻度尺结束num
	private int mStartNum = -1;// 刻度尺开始num
	private int mLastNum = -1;// 刻度尺最后一间距num

	private float mStartY;// 上一次触摸点的y
	/**
	 * y of the topmost drawn tick (value mLastNum); draw() gets it by adding one step back to the
	 * position computed for the next, undrawn tick.
	 */
	private float mLastY;// 刻度尺最后一间距px
	private float mLineY = 0f; // 游标所处的px

	private float mDip1;// 1dp转换成px

	/**
	 * 刻度尺
	 */
	private float mUnitMM; // 刻度尺每一格的px
	private float mRulerWidth; // 刻度尺大间距的宽度
	private float mRulerScale; // 刻度尺上刻度宽度的比例
	// 刻度尺
	private Paint mScalePaint;
	// 刻度值
	private Paint mNumPaint;
	// 刻度值字号
	private float mFontSize;

	/**
	 * 游标运动轨迹
	 */
	private static final String TAG = "colin";
	private Paint mLinePaint; // 游标线paint
	private float mLineOffset; // 游标与按下点的距离
	private float mTouchOffset; // 触点与游标之间的偏移空间
	/**
	 * Until a touch or setLinePosition sets this, each draw() puts the cursor back on the bottom
	 * baseline.
	 */
	private boolean misDraw = false; // 是否绘制
	/**
	 * Insertion-ordered map from ruler value to y px, filled bottom-up in steps of 0.1;
	 * getScreenPos depends on this ascending order.
	 */
	private Map<Float, Float> mScaleMap; // 刻度尺刻度
	private boolean mIsScrollable = true; // 是否可滑动
	private boolean mLineScrollable; // 游标是否可滑动

	private ScreenPos mScreenPos; // 游标当前位置

	private OnScaleValueChangeListener mOnScaleValueChangeListener; // 监听器

	public RulerView(Context context) {
		this(context, null);
	}

	public RulerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RulerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mScreenPos = new ScreenPos();
		mScaleMap = new LinkedHashMap<>();

		mBackgroundColor = getResources().getColor(R.color.colorBackgroundDefault);
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(mBackgroundColor);

		mStartNum = 0;

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		mUnitMM = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1F, dm) / 2;// 半毫米对应的px
		mUnitMM = NumUtils.getFloatHanfUp(mUnitMM, 2);
		mRulerWidth = NumUtils
				.getFloatHanfUp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm), 2);
		mFontSize = NumUtils.getFloatHanfUp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm), 2);
		mDip1 = NumUtils.getFloatHanfUp(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm), 2);
		// A press counts as grabbing the cursor only if it lands within 50dp of the line; see
		// onActionDown.
		mTouchOffset = 50 * mDip1;

		mTopPadding = 10 * mDip1;
		mBottomPadding = 10 * mDip1;

		SCREEN_W = dm.widthPixels;
		SCREEN_H = dm.heightPixels;

		mScalePaint = new Paint();
		mScalePaint.setColor(Color.WHITE);
		mScalePaint.setStrokeWidth(mDip1);

		mLinePaint = new Paint();
		mLinePaint.setColor(getResources().getColor(R.color.colorBackgroundDefault));
		mLinePaint.setStrokeWidth(mDip1 * 2);

		mNumPaint = new Paint();
		mNumPaint.setTextSize(mFontSize);
		mNumPaint.setColor(Color.WHITE);
		mNumPaint.setAntiAlias(true);

	}

	private SurfaceHolder mSurfaceHolder;

	/**
	 * 绘制刻度和游标
	 */
	private void draw() {
		Canvas canvas = mSurfaceHolder.lockCanvas();
		try {
			// Size is re-read on every draw, so a new layout or surface size takes effect on the
			// next call.
			mWidth = getMeasuredWidth();
			mHeight = getMeasuredHeight();
	
			RectF backRectF = new RectF(0, 0, mWidth, mHeight);
			canvas.drawRect(backRectF, mBackgroundPaint);
			if (mStartNum == -1) { // 刻度尺开始
				mStartNum = 0;
			}

			if (mEndNum == -1) { // 默认刻度尺结束
				// Without setNumRange the range ends after as many steps as fit in the height, but
				// the top-padding check below can stop drawing earlier.
				mEndNum = mStartNum + (int) (mHeight / mUnitMM);
			}

			float a = mHeight - mBottomPadding; // For example: 480 - 10 = 470;

			mScaleMap.clear();
			for (int num = mStartNum; num <= mEndNum; num++) {
				RectF scaleRectF = new RectF();
				// Get Left, Right, Top and Bottom for drawRects method
				mRulerScale = 0.5f;
				// Multiples of 10 get a full-width tick and a label, other multiples of 5 a
				// three-quarter tick with an empty label, and all other values a half tick.
				if (num % 5 == 0) {
					if ((num & 0x01) == 0) {
						// Integer
						mRulerScale = 1f;
						String text = String.valueOf(num);
						Rect bounds = new Rect();
						mNumPaint.getTextBounds(text, 0, text.length(), bounds);
						canvas.drawText(text, mRulerWidth + mFontSize / 2, a + Math.round(bounds.height() / 2), mNumPaint);
					} else {
						// Decimal
						String text = String.valueOf(num);
						Rect bounds = new Rect();
						mNumPaint.getTextBounds(text, 0, text.length(), bounds);
						canvas.drawText("", mRulerWidth + mFontSize / 2,
								a + Math.round(bounds.height() / 2), mNumPaint); // Only Draw Integer;
						mRulerScale = 0.75f;
					}
				} else {
					mRulerScale = 0.5f;
				}
				scaleRectF.left = 0;
				scaleRectF.right = mRulerWidth * mRulerScale;
				scaleRectF.top = a - 1;
				scaleRectF.bottom = a + 1;
				// Draw Line
				canvas.drawRect(scaleRectF, mScalePaint);
				float ori = num / 1f;
				// Put Structer
				mScaleMap.put(ori, BigDecimal.valueOf(a).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue());

				// Adds the nine tenths above num, each a tenth of a step higher; e.g. with mUnitMM
				// 5 and num 0 at y 460, value 0.3 maps to 458.5.
				for (int j = 1; j <= 9; j++) {
					mScaleMap.put(j * 0.1f + ori, a - mUnitMM * j * 0.1f);
				}

				// The next tick's y is computed from the baseline and the step count, not from the
				// previous a; the tenths of the last drawn value lie in this gap above it.
				a = mHeight - mBottomPadding - (num - mStartNum + 1) * mUnitMM;
				mLastNum = num;
				// Test TopPadding
				if (a < mTopPadding) {
					break;
				}
			}
			// 游标可到达的最上方位置
			mLastY = a + mUnitMM;
			if (!misDraw) {
				mLineY = mHeight - mBottomPadding;
			}
			// Draw Cursor
			canvas.drawLine(mRulerWidth + mFontSize * 3, mLineY, mWidth, mLineY, mLinePaint);
		} catch (Exception e) {
		} finally {
			if (canvas != null)
				mSurfaceHolder.unlockCanvasAndPost(canvas);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Any touch marks the cursor as user-positioned, and returning true below consumes every
		// event.
		misDraw = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			onActionMove(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onActionUp(event.getX(), event.getY());
			break;
		default:
			break;
		}
		return true;
	}

	private void onActionDown(float x, float y) {
		mLineOffset = Math.abs(y - mLineY);
		// The cursor is grabbed only when scrolling is enabled and the press is within
		// mTouchOffset of the line but not exactly on it, since an offset of 0 is excluded.
		if (mIsScrollable && (mLineOffset <= mTouchOffset && mLineOffset > 0f)) {
			mStartY = y;
			mLineScrollable = true;
		}

	}

	private void onActionMove(float x, float y) {
		if (mIsScrollable) {
			if (mLineScrollable) {
				// Moves by the delta since the previous event, then clamps between the top tick
				// mLastY and the baseline; a smaller y is higher on screen.
				mLineY += (y - mStartY);
					if(mLineY>mHeight - mBottomPadding) {
						mLineY = mHeight - mBottomPadding;
					}else if(mLineY<mLastY) {
						mLineY = mLastY;
					}
				if (mOnScaleValueChangeListener != null) {
					ScreenPos screenPos = getScreenPos(mLineY);
					// While dragging, the listener gets the raw cursor y but the snapped value.
					mOnScaleValueChangeListener.onScaleValueChangePx(mLineY);
					mOnScaleValueChangeListener.onScaleValueChangeMm(screenPos.num);
				}

				// Resetting the reference point makes the next move add only its own delta.
				mStartY = y;
				draw();
			}
		}

	}

	private void onActionUp(float x, float y) {
		if (mIsScrollable) {
			if (mLineScrollable) {
				mStartY = -1;
				ScreenPos pos = getScreenPos(mLineY);
				if (mOnScaleValueChangeListener != null && mLineScrollable) {
					mOnScaleValueChangeListener.onScaleValueChangePx(pos.coord);
					mOnScaleValueChangeListener.onScaleValueChangeMm(pos.num);
					// The only place onScaleValueLastChange fires, so it marks the end of a drag.
					mOnScaleValueChangeListener.onScaleValueLastChange(pos.num);
				}
				// On release the cursor jumps to the snapped entry's y.
				mLineY = pos.coord;
				mLineScrollable = false;
				draw();
			}
		}

	}

	public int getStartNum() {
		return mStartNum;
	}

	/**
	 * Returns the last value actually drawn, not the end set by setNumRange.
	 */
	public int getEndNum() {
		return mLastNum;
	}

	/**
	 * 设置背景颜色
	 *
	 * @param color
	 */
	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		mBackgroundPaint.setColor(color);
		draw();
	}

	/**
	 * 设置标尺颜色
	 *
	 * @param color
	 */
	public void setRulerColor(int color) {
		// Colors set here and in setLineColor apply on the next draw(); neither method redraws.
		mScalePaint.setColor(color);
		mNumPaint.setColor(color);
	}

	/**
	 * 设置游标颜色
	 *
	 * @param color
	 */
	public void setLineColor(int color) {
		mLinePaint.setColor(color);
	}

	/**
	 * 获取标尺坐标
	 *
	 * @param num 标尺上的某个刻度上的值
	 * @return px, 找不到时返回-1
	 */
	public float getCoordPx(float num) {
		// Values outside the drawn range, or not present as an exact key in mScaleMap, give -1.
		if (num < mStartNum || num > mLastNum) {
			return -1;
		}
		for (Map.Entry<Float, Float> scale : mScaleMap.entrySet()) {
			if(scale.getKey() == num) {
				return scale.getValue();
			}
		}
		return -1;
	}

	/**
	 * 返回标尺所在位置的值
	 *
	 * @param currentY
	 * @return
	 */
	public ScreenPos getScreenPos(float currentY) {
		// Reuses one ScreenPos instance, so a result a caller holds is overwritten by the next
		// call; with an empty map it stays at -1, -1.
		mScreenPos.num = -1;
		mScreenPos.coord = -1;
		for (Map.Entry<Float, Float> scale : mScaleMap.entrySet()) {
			if (mScreenPos.num == -1 && mScreenPos.coord == -1) {
				mScreenPos.num = scale.getKey();
				mScreenPos.coord = scale.getValue();
			}
			// Walks the entries from the bottom up; each one whose y is not above the cursor
			// becomes the current candidate.
			if (!(currentY > scale.getValue())) {
				// 刻度仍在游标下方，继续向上查找
				if (mScreenPos.num == -1) {
					mScreenPos.num = scale.getKey();
					mScreenPos.coord = scale.getValue();
					continue;
				}
				mScreenPos.num = scale.getKey();
				mScreenPos.coord = scale.getValue();
				continue;
			}
			// 游标靠近该刻度时取该刻度，否则保留上一个刻度
			float first = scale.getValue();
			// first + mUnitMM * 0.05 is halfway to the entry 0.1 below; e.g. with mUnitMM 5 and
			// entry 0.3 at 458.5, a cursor at 458.7 is within 458.75 so 0.3 wins, while 458.9
			// keeps 0.2.
			float second = first + first + mUnitMM * 0.1f;
			float cent = second / 2;
			if (!(currentY > cent)) {
				mScreenPos.num = scale.getKey();
				mScreenPos.coord = scale.getValue();
			}
			break;
		}
		return mScreenPos;
	}

	/**
	 * 重新设置刻度尺显示范围
	 * 
	 * @param num1
	 *            小值
	 * @param num2
	 *            大值
	 */
	public void setNumRange(float num1, float num2) {
		float max = num2 - num1;
		// A range whose num2 is not above num1 is ignored; both ends are truncated to int before
		// redrawing.
		if (max <= 0) {
			return;
		}
		mStartNum = (int) num1;
		mEndNum = (int) num2;
		draw();
	}

	/**
	 * 获取当前游标的数值
	 *
	 * @return float
	 */
	public float getPositionMm() {
		ScreenPos screenPos = getScreenPos(mLineY);
		return screenPos.num;
	}

	/**
	 * 获取当前游标的px值
	 *
	 * @return float
	 */
	public float getPositionPx() {
		ScreenPos screenPos = getScreenPos(mLineY);
		return screenPos.coord;
	}

	/**
	 * 设置游标的位置
	 * @param value 要移动的游标值
	 */
	public void setLinePosition(float value) {
		misDraw = true;
		// 保留一位小数
		value = NumUtils.getFloatHanfUp(value, 1);
		// If the rounded value has no exact entry nothing happens; otherwise it redraws and
		// notifies, but without onScaleValueLastChange.
		float position = getCoordPx(value);
		if (position!=-1f) {
			mLineY = position;
			draw();
			ScreenPos screenPos = getScreenPos(mLineY);
			if (mOnScaleValueChangeListener != null) {
				mOnScaleValueChangeListener.onScaleValueChangePx(screenPos.coord);
				mOnScaleValueChangeListener.onScaleValueChangeMm(screenPos.num);
			}
		}
	}

	/**
	 * 设置顶部留白距离
	 */
	public void setTopPadding(int topPadding) {
		mTopPadding = topPadding;
		draw();
	}

	public void setBottomPadding(float bottomPadding) {
		mBottomPadding = bottomPadding;
		draw();
	}

	/**
	 * 设置value变化监听
	 *
	 * @param listener
	 */
	public void setOnScaleValueChangeListener(OnScaleValueChangeListener listener) {
		mOnScaleValueChangeListener = listener;
	}

	/**
	 * 设置游标可滑动
	 *
	 * @param scrollable
	 */
	public void setScrollable(boolean scrollable) {
		mIsScrollable = scrollable;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Creation and size changes both redraw, which rebuilds mScaleMap for the new height.
		draw();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		draw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/** 游标所处的位置 */
	class ScreenPos {
		/**
		 * num is the ruler value, coord its y in px.
		 */
		public float num;
		public float coord;
	}

	/**
	 * 值的变化监听
	 */
	public interface OnScaleValueChangeListener {
		/**
		 * 刻度值变化
		 *
		 * @param entry
		 *            当前的刻度值(mm值)
		 */
		void onScaleValueChangeMm(float entry);

		/**
		 * Receives the raw cursor y while dragging, and the snapped y on release or from
		 * setLinePosition.
		 */
		void onScaleValueChangePx(float px);

		/**
		 * Fires only when a drag ends.
		 */
		void onScaleValueLastChange(float num);
	}

}
