/*
 * Shows a one-column wheel of strings and, on confirm, posts the chosen string and its position to
 * the caller's Handler as message 109. setData fills the wheel, picks the starting value and
 * registers this popup as listener. onValueChanged keeps the wheel's latest string, which onClick
 * looks up in the same list before dismissing.
 */
package com.syvovio.activity.widget.other.datepicker;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.syvovio.common.EmptyUtils;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单列选择弹窗
 */
public class SinglePickerPopup extends BasePickerPopup implements
		WheelOnRollPicker.GenderPickerListener {

	private WheelOnRollPicker picker3;
	private String currentValue;
	private List<String> items;
	private String selected;
	private Handler handler;
	private Button confirmButton;

	public SinglePickerPopup(Activity activity, Handler handler) {
		super(activity);
		this.handler = handler;
	}

	public void setData(String datas[], String selected) {
		List<String> items = new ArrayList<String>();
		// A null or empty array becomes a one-item list holding the text "null", so the wheel
		// always has an entry.
		if (!EmptyUtils.isEmptyArray(datas)) {
			items = toList(datas);
		} else {
			items.add("null");
		}
		setData(items, selected);
	}

	public void setData(List<String> items, String selected) {
		if (!EmptyUtils.isEmptyCollection(items)) {
			this.items = items;
		} else {
			this.items.add("null");
		}
		// An empty or null selected falls back to the first item of the list.
		resolveSelected(selected, this.items);
		if (!EmptyUtils.isEmptyCollection(this.items)) {
			picker3.setContentData(this.items);
		}
		picker3.setCurrentStr(this.selected);
		picker3.init();
		picker3.setGenderPickerListener(this);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ot_oneroll_popup;
	}

	@Override
	protected int getPickerId() {
		return R.id.popup_gender_picker;
	}

	@Override
	protected void bindPicker(View layout, PickerLayout picker) {
		// This runs from the superclass constructor. picker3 and confirmButton have no
		// initializers, so these assignments survive the subclass's field initialization.
		this.picker3 = (WheelOnRollPicker) picker;
		confirmButton = (Button) layout.findViewById(R.id.btn_gender_comfirm);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_gender_comfirm) {
			// currentValue is set only by onValueChanged, so confirm needs the wheel to have
			// reported a value first. A value not found in the list yields index 0.
			int index = indexOfValue(currentValue);
			sendResult(currentValue, index);
			dismiss();
		}
	}

	private ArrayList<String> toList(String[] datas) {
		int length = datas.length;
		ArrayList<String> item = new ArrayList<String>();
		for (int i = 0; i < length; i++) {
			item.add(datas[i]);
		}
		return item;
	}

	private void resolveSelected(String selected, List<String> items) {
		if (selected != null && selected.length() > 0) {
			this.selected = selected;
		} else {
			this.selected = (String) items.get(0);
		}
	}

	/**
	 * The map keys are string and index. Nothing is sent without a handler.
	 */
	private void sendResult(String str, int index) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("string", str);
		map.put("index", index);
		Message msg = Message.obtain();
		msg.what = 109;
		msg.obj = map;
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	private int indexOfValue(String value) {
		int len = items.size();
		for (int i = 0; i < len; i++) {
			if (value.equals(items.get(i))) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onValueChanged(String value) {
		this.currentValue = value;
	}
}
