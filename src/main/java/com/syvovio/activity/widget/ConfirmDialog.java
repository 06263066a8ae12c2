/*
 * Wraps a dialog built from the confirm_dialog layout and gives it chainable setters for the
 * title, the message and the two buttons. setButton makes a button visible, so a button that is
 * never set keeps the visibility the layout gives it. A null listener is replaced by one that only
 * dismisses. The second constructor assembles a delete confirmation from these same setters.
 */
package com.syvovio.activity.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.mhome.R;

/**
 * 标题、内容和确定/取消按钮的对话框。按钮没有监听者时点击即关闭。
 */
public class ConfirmDialog extends Dialog {
	private final TextView titleView;
	private final TextView messageView;

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.confirm_dialog);
		titleView = (TextView) findViewById(R.id.dialog_title);
		messageView = (TextView) findViewById(R.id.dialog_message);
	}

	/**
	 * 删除确认：彩色的提示语，确定后关闭并通知 listener。
	 */
	public ConfirmDialog(Context context, String message, int color, final DeleteListener listener) {
		// Uses the app dialog style; the title is not set here, so it keeps the layout's text.
		this(context, R.style.appdialog);
		messageView.setTextColor(color);
		setMessage(message).setNegativeButton(R.string.cancel_quxiao).setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before onDelete runs; listener must be non-null, as it
				// is called without a check.
				dismiss();
				listener.onDelete();
			}
		});
	}

	public ConfirmDialog setTitleRes(int resId) {
		titleView.setText(resId);
		return this;
	}

	public ConfirmDialog setMessage(int resId) {
		messageView.setText(resId);
		return this;
	}

	public ConfirmDialog setMessage(CharSequence message) {
		messageView.setText(message);
		return this;
	}

	public ConfirmDialog setPositiveButton(int textId, View.OnClickListener listener) {
		return setButton(R.id.dialog_positive, textId, listener);
	}

	public ConfirmDialog setNegativeButton(int textId, View.OnClickListener listener) {
		return setButton(R.id.dialog_negative, textId, listener);
	}

	public ConfirmDialog setNegativeButton(int textId) {
		return setButton(R.id.dialog_negative, textId, null);
	}

	public ConfirmDialog setCancelEnabled(boolean enabled) {
		// Controls whether the back key can close the dialog.
		setCancelable(enabled);
		return this;
	}

	private ConfirmDialog setButton(int id, int textId, final View.OnClickListener listener) {
		// The id must name a Button in confirm_dialog, or the cast fails.
		Button button = (Button) findViewById(id);
		button.setText(textId);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return this;
	}

	public interface DeleteListener {
		void onDelete();
	}
}
