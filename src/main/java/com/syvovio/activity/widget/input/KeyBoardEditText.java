/*
 * The edit box for the emoticon bar, with a helper to cap its length.
 */
package com.syvovio.activity.widget.input;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 表情键盘用的输入框。
 */
public class KeyBoardEditText extends EditText {

	public KeyBoardEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxLength(int maxLength) {
		// Replaces any filters already on the box with this one length filter.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}
}
