/*
 * Compound input field that inflates an icon, an EditText and a clear button, configured from the
 * IconEditText styleable attributes read by index. Attribute 2 picks the input type, and value 3
 * turns on password mode, which strips disallowed characters as they are typed. The view keeps a
 * running text length through its own TextWatcher callbacks and reports it to an optional count
 * listener. getText applies the configured minimum length.
 */
package com.syvovio.activity.login;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mhome.R;

public class IconEditText extends LinearLayout implements TextWatcher {
	private ImageView clearView;
	private EditText editText;
	private ImageView iconView;

	/**
	 * minLength makes getText return null for shorter text, maxLength installs a length filter,
	 * and currentLength is the running count from beforeTextChanged.
	 */
	private int minLength = 0;
	private int maxLength = 0;

	private int currentLength = 0;

	private boolean passwordMode = false;

	public interface OnTextCountListener {
		void onTextCount(int editTextId, int maxLength, int minLength,
				int currentLength);
	}

	public interface OnTextFocusChangeListener {
		void onTextFocusChange(View view, boolean hasFocus);
	}

	private OnTextCountListener textCountListener;

	private OnTextFocusChangeListener focusChangeListener;

	public IconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	/**
	 * 初始化
	 */
	private void initView(Context context, AttributeSet attrs) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.icon_edittext, this, true);

		iconView = (ImageView) view.findViewById(R.id.icon);
		editText = (EditText) view.findViewById(R.id.et_input);
		clearView = (ImageView) view.findViewById(R.id.clear);

		clearView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		// The clear button shows only while the field has focus; the change is then passed to any
		// focus listener.
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					clearView.setVisibility(VISIBLE);
				} else {
					clearView.setVisibility(GONE);
				}
				if (focusChangeListener != null) {
					focusChangeListener.onTextFocusChange(v, hasFocus);
				}
			}
		});

		// 获取自定义属性设置值
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.IconEditText);
		// 输入类型
		int type = typedArray.getInt(2, 0);
		switch (type) {
		case 0:
			type = InputType.TYPE_CLASS_TEXT;
			break;
		case 1:
			type = InputType.TYPE_CLASS_NUMBER;
			break;
		case 2:
			type = InputType.TYPE_CLASS_PHONE;
			break;
		case 3:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			passwordMode = true;
			break;

		default:
			break;
		}
		editText.setInputType(type);

		// / 获取hint提示问题
		String hint = typedArray.getString(1);
		editText.setHint(hint);
		// 获取EditText的图标
		Drawable drawable = typedArray.getDrawable(0);
		iconView.setImageDrawable(drawable);

		// / 长度限制
		minLength = typedArray.getInt(3, 0);
		maxLength = typedArray.getInt(4, 0);

		// The filter is only added when maxLength is positive and above minLength, e.g. min 6 with
		// max 6 adds none.
		if (maxLength > 0 && maxLength > minLength) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					maxLength) });
		}

		editText.addTextChangedListener(this);

		typedArray.recycle();
	}

	/** 获得输入框的内容 */
	public String getText() {
		// With minLength 6, "12345" returns null and "123456" returns the text.
		String passwd = editText.getText().toString();
		if (minLength > 0 && passwd.length() < minLength) {
			return null;
		}
		return passwd;
	}

	/** 设置提示信息 */
	public void setHint(String hint) {
		editText.setHint(hint);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the inner EditText's state changes, and isEnabled reads it back from there.
		editText.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled() {
		return editText.isEnabled();
	}

	public void setText(String text) {
		editText.setText(text);
	}

	/**
	 * 将文本框中的内容清空
	 */
	public void clearText() {
		editText.getText().clear();
	}

	public void setOnTextCountListener(OnTextCountListener listener) {
		this.textCountListener = listener;
	}

	public void setOnTextFocusChangeListener(OnTextFocusChangeListener listener) {
		this.focusChangeListener = listener;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	public void setTransformationMethod(TransformationMethod tmethod) {
		this.editText.setTransformationMethod(tmethod);
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count,
			int after) {
		// Applies the pending edit's delta, e.g. replacing 2 characters with 3 adds 1.
		this.currentLength -= count;
		this.currentLength += after;
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before,
			int count) {

		// Scans only the newly inserted span. The first char rejected by isPasswordChar drops the
		// whole span, resets the text and puts the caret at the insertion point, e.g. "ab" plus
		// "X" at start 2 becomes "ab". setText re-enters this watcher.
		if (passwordMode) {
			String subSequence = text.toString().substring(start,
					start + count);
			for (int i = 0; i < subSequence.length(); i++) {
				char c = subSequence.charAt(i);
				if (!ToastUtil.isPasswordChar(c)) {
					String passwd = "";
					if (start == 0) {
						passwd = text.toString().substring(count);
					} else {
						passwd = text.toString().substring(0, start);
						if ((start + count) < text.length()) {
							passwd += text.toString().substring(start + count);
						}
					}

					editText.setText(passwd);
					editText.setSelection(start);
					Log.d("IconEditText", "passwd: invalid character removed");
					break;
				}
			}
		}

		// The count is reported only when a positive maxLength was configured.
		if (textCountListener != null && maxLength > 0) {
			textCountListener.onTextCount(this.getId(), maxLength, minLength,
					currentLength);
		}
	}
}
