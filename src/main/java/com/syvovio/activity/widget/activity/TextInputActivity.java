/*
 * Shows one edit box configured from the TextInputBean extra. On the done button it checks the
 * text and returns it to the caller as the "content" extra with RESULT_OK.
 */
package com.syvovio.activity.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.TextInputBean;
import com.syvovio.mhome.R;

/**
 * 输入一段文字的页面，参数见 TextInputBean。按“完成”时查空和最短字数（最长由输入框限定），
 * 通过则以附加数据 "content" 返回 RESULT_OK；返回键不带结果。
 */
public class TextInputActivity extends DataLoadingActivity {
	private TextInputBean params;
	private EditText inputEdit;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// Every later step reads params, so the caller has to supply this extra.
		params = (TextInputBean) getIntent().getSerializableExtra("TextInputBean");
		inputEdit = (EditText) findViewById(R.id.text_input_edit);
		ActivityHeaderLayout header = (ActivityHeaderLayout) findViewById(R.id.title_layt);
		if (params.getTitleRes() > 0) {
			header.setTitle(params.getTitleRes());
		}
		if (params.getTipRes() > 0) {
			inputEdit.setHint(params.getTipRes());
		}
		if (params.getInputType() != -1) {
			inputEdit.setInputType(params.getInputType());
		}
		// The upper limit is enforced by the box itself: a LengthFilter stops typing past
		// maxLength, and a limit of 20 cuts a paste at 20 characters.
		if (params.getMaxLength() > 0) {
			inputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(params.getMaxLength()) });
		}
		// The starting text is set after the filter, so it is cut to maxLength as well.
		inputEdit.setText(params.getText());
		header.getmBtnBack().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		header.getmBtnRt().setText(R.string.done);
		header.getmBtnRt().setVisibility(View.VISIBLE);
		header.getmBtnRt().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String text = inputEdit.getText().toString();
		// Empty text fails only when empties are disallowed, and non-empty text fails below
		// minLength. With minLength 4, "abc" is rejected, but an allowed empty string passes
		// whatever minLength is.
		if (text.length() == 0 && !params.isAllowEmpty()) {
			ToastUtil.show(R.string.text_input_empty);
		} else if (text.length() > 0 && text.length() < params.getMinLength()) {
			ToastUtil.show(getString(R.string.text_input_too_short, params.getMinLength()));
		} else {
			setResult(RESULT_OK, new Intent().putExtra("content", text));
			finish();
		}
	}
}
