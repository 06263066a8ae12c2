/*
 * A single wheel over a list of strings. Set the list and the starting string, then call init to
 * fill the wheel; after that, each scroll end passes the shown string to the listener.
 */
package com.syvovio.activity.widget.other.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.syvovio.mhome.R;

import java.util.List;

/**
 * 单列滚轮, 滚动结束时把当前项的文字交给 GenderPickerListener
 */
public class WheelOnRollPicker extends PickerLayout implements
		ScrollableWheelView.OnScrollEndListener {

	/**
	 * No initializer: onInit sets it during the base constructor.
	 */
	private WheelView wheel;
	private List<String> contentData;
	private String currentStr;
	private GenderPickerListener listener;

	public WheelOnRollPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ot_oneroll_layout;
	}

	@Override
	protected void onInit(View view) {
		wheel = (WheelView) view.findViewById(R.id.wheel_roll);
	}

	public void setContentData(List<String> contentData) {
		this.contentData = contentData;
	}

	public void setCurrentStr(String currentStr) {
		this.currentStr = currentStr;
	}

	/**
	 * Call setContentData and setCurrentStr first.
	 */
	public void init() {
		// Calling init again rebuilds the wheel from the current list and string.
		wheel.setAdapter(new ListWheelAdapter(contentData));
		wheel.setCurrentStringValue(currentStr);
		wheel.setScrollListener(this);
	}

	public void setGenderPickerListener(GenderPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollEnd(View view) {
		if (listener != null) {
			// The listener gets the text, not the index, so equal strings in the list cannot be
			// told apart.
			listener.onValueChanged(wheel.getCurrentItemString());
		}
	}

	public interface GenderPickerListener {
		void onValueChanged(String value);
	}
}
