/*
 * Holds a control button's configuration, read once from its layout attributes: short-press and
 * long-press actions, their older variants, a long-press time, a status, an extra value and four
 * icon values. The getters return these as strings, except the status, which is stored as a string
 * but returned as an int. Only the status and the long-press time can be changed after
 * construction.
 */
package com.lordetor.rmcontrol.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.lordetor.rmcontrol.R;

/**
 * 自定义button view,用于设备的控制按钮, 保存按钮长按短按对应的功能
 *
 */
public class RichButton extends AppCompatButton {
	//按钮短按所要执行的功能
	private String pressShort = null;
	// 按钮长按所要执行的功能
	private String pressLong = null;
	/**
	 * Stays "3000" when the layout does not set pressLongTime; every other field stays null when
	 * its attribute is absent.
	 */
	private String pressLongTime = "3000";
	// 按钮的当前设备的状态 ,用于UI控制
	private String pressStatus = null;
	// 老的按钮短按的功能
	private String pressShortOld = null;
	//老的按钮长按的功能
	private String pressLongOld = null;
	// 额外的属性，用于个别功能
	private String extra = null;
	//用于显示闹钟图标
	private String alarmClock = null;
	//用于显示照明图标
	private String ledLamp = null;
	//用于显示语音图标
	private String voice = null;
	//用于显示风扇功能的图标
	private String fan = null;

	public RichButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RichButton);
		// 从TypedArray中取出对应的值来为要设置的变量赋值。
		for (int i = 0; i < a.getIndexCount(); i++) {
			// getIndexCount and getIndex cover only the attributes actually set in the layout, so
			// each unset field keeps its initial value.
			int attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.RichButton_alarmClock:
				alarmClock = a.getString(attr);
				break;
			case R.styleable.RichButton_extra:
				extra = a.getString(attr);
				break;
			case R.styleable.RichButton_fan:
				fan = a.getString(attr);
				break;
			case R.styleable.RichButton_ledLamp:
				ledLamp = a.getString(attr);
				break;
			case R.styleable.RichButton_pressLong:
				pressLong = a.getString(attr);
				break;
			case R.styleable.RichButton_pressLongOld:
				pressLongOld = a.getString(attr);
				break;
			case R.styleable.RichButton_pressLongTime:
				pressLongTime = a.getString(attr);
				break;
			case R.styleable.RichButton_pressShort:
				pressShort = a.getString(attr);
				break;
			case R.styleable.RichButton_pressShortOld:
				pressShortOld = a.getString(attr);
				break;
			case R.styleable.RichButton_pressStatus:
				pressStatus = a.getString(attr);
				break;
			case R.styleable.RichButton_voice:
				voice = a.getString(attr);
				break;
			default:
				break;
			}
		}
		// 注意，TypedArray使用完需要调用recycle方法。
		a.recycle();
	}

	public String getPressShort() {
		return pressShort;
	}

	public String getPressLong() {
		return pressLong;
	}

	/**
	 * Parses the stored string on each call; null gives -1, and a non-numeric string makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int  getPressStatus() {
		if (pressStatus!=null) {
			return Integer.parseInt(pressStatus);
		}else {
			return -1;
		}
	}

	/**
	 * A null argument is ignored, so once a status is set it can be replaced but never cleared
	 * back to null.
	 */
	public void setPressStatus(String  status) {
		if (status!=null) {
			pressStatus = status;		
		}
	}

	public String getPressShortOld() {
		return pressShortOld;
	}

	public String getPressLongOld() {
		return pressLongOld;
	}

	public String getExtra() {
		return extra;
	}

	public String getAlarmClock() {
		return alarmClock;
	}

	public String getLedLamp() {
		return ledLamp;
	}

	public String getVoice() {
		return voice;
	}

	public String getFan() {
		return fan;
	}

	public String getPressLongTime() {
		return pressLongTime;
	}

	public void setPressLongTime(String pressLongTime) {
		this.pressLongTime = pressLongTime;
	}

}
