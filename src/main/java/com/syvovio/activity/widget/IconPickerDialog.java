/*
 * setData must run before the dialog is shown, because the grid has no adapter until then. Each
 * call replaces the grid's contents and the request code, so one dialog can serve several pickers,
 * and one Handler can tell them apart by the message's what field.
 */
package com.syvovio.activity.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.syvovio.mhome.R;

/**
 * 图标选择对话框: 标题下是图标和名字的网格. 点一项即关闭, 并以 msg.what=请求码, arg1=索引 通知 handler.
 */
public class IconPickerDialog extends Dialog implements AdapterView.OnItemClickListener {

	private Handler handler;
	private int requestCode;
	private TextView titleView;
	private GridView iconGrid;

	public IconPickerDialog(Activity activity, Handler handler) {
		super(activity, R.style.appdialog);
		this.handler = handler;
		setContentView(R.layout.dialog_icon_picker);
		titleView = (TextView) findViewById(R.id.txt_icon_title);
		iconGrid = (GridView) findViewById(R.id.grid_icons);
		iconGrid.setOnItemClickListener(this);
	}

	/**
	 * names[i] is shown under icons[i], so icons must be at least as long as names.
	 */
	public void setData(String title, int requestCode, String[] names, final Integer[] icons) {
		// Kept so that a later tap is reported under the request that filled this grid.
		this.requestCode = requestCode;
		titleView.setText(title);
		iconGrid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter supplies the text view with the name; only the centring and the
				// icon are added here.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setGravity(Gravity.CENTER);
				// The icon goes in the top slot, above the name.
				view.setCompoundDrawablesWithIntrinsicBounds(0, icons[position], 0, 0);
				return view;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (handler != null) {
			// arg2 is unused and is set to 0.
			handler.sendMessage(Message.obtain(handler, requestCode, position, 0));
		}
		// The dialog closes even when no handler was given.
		dismiss();
	}
}
