/*
 * afterTextChanged does both jobs in one pass. It looks for the first UTF-16 surrogate, which is
 * how characters outside the Basic Multilingual Plane are stored, and deletes it. Only a pass that
 * finds no surrogate updates the send button. The two-argument constructor leaves imageLayout and
 * sendButton null, so that watcher only filters.
 */
package com.syvovio.activity.widget;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvovio.mhome.R;

/**
 * 输入框的文字监听：删去输入法给的表情符（应用的表情写作 [ee_N]）并提示；给了发送键时，
 * 有文字或已选图片（imageLayout 里有图）才可发送。
 */
public class InputTextWatcher implements TextWatcher {
	private final EditText editText;
	private final Activity activity;
	private final LinearLayout imageLayout;
	private final View sendButton;

	public InputTextWatcher(EditText editText, Activity activity) {
		this(editText, activity, null, null);
	}

	public InputTextWatcher(EditText editText, Activity activity, LinearLayout imageLayout, View sendButton) {
		this.editText = editText;
		this.activity = activity;
		this.imageLayout = imageLayout;
		this.sendButton = sendButton;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isSurrogate(s.charAt(i))) {
				Toast.makeText(activity, R.string.emoji_not_supported, Toast.LENGTH_SHORT).show();
				// 删除时本方法会再被调用，余下的在那次里查
				s.delete(i, Math.min(i + 2, s.length()));
				return;
			}
		}
		if (sendButton != null) {
			// trim makes whitespace-only text count as empty, so such text alone never enables
			// sending.
			sendButton.setEnabled(editText.getText().toString().trim().length() > 0
					|| (imageLayout != null && imageLayout.getChildCount() > 0));
		}
	}
}
