/*
 * Builds dialogs by numeric type code through create: 256 input, 257 confirm, 258 date picker and
 * 259 wait, with null for any other code. Results go back through ResultCallback.onResult together
 * with the caller's requestCode. Result code 1 means accepted, with an Intent of year, month and
 * day or the typed text as argument. Result code 0 is the date picker's cancel.
 * createOtherLoginDialog separately builds a ConfirmDialog that shows a toast when its button is
 * pressed.
 */
package com.syvovio.activity.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.BaseActivity;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.mhome.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog帮助类
 */
public class DialogHelper {
	/**
	 * 对话框返回结果
	 */
	public interface ResultCallback{
		/**
		 * 异步返回结果
		 * 
		 * @param resultCode 具体动作码
		 */
		void onResult(int requestCode, int resultCode, Object arg);
	}
	/**
	 * 日期对话框后台等待Listener
	 */
	private static class DatePickerListener implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {
		/**
		 * Written by onClick and read by onDateSet. The date counts as chosen only if the positive
		 * button was recorded before onDateSet runs; otherwise a cancel (result 0, null argument)
		 * is reported.
		 */
		private boolean confirmed = false;
		private int requestCode = 0;
		private ResultCallback callback;
		
		/**
		 * 设置回调函数
		 */
		public void setTarget(int requestCode, ResultCallback callback) {
			this.requestCode = requestCode;
			this.callback = callback;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// monthOfYear is the picker's zero-based month and is passed through unchanged under
			// "month".
			if (confirmed) {
				Intent result = new Intent();
				result.putExtra("year", year);
				result.putExtra("month", monthOfYear);
				result.putExtra("day", dayOfMonth);

				if (null != this.callback) {
					this.callback.onResult(requestCode, 1, result);
				}
			}
			else {
				if (null != this.callback) {
					this.callback.onResult(requestCode, 0, null);
				}
			}
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON1 is the button registered with setButton (OK); any other button clears the
			// flag.
			if(which == DialogInterface.BUTTON1) confirmed = true;
			else confirmed = false;
		}
	}

	/**
	 * 创建对话框
	 *
	 * @param intent
	 *            显示对话框参数
	 * @return null表示没有创建成功
	 */
	public static Dialog create(Context context, int type, int requestCode, ResultCallback callback, Intent intent) {
		Dialog dialog = null;
		// These codes are the only accepted types; the caller must check for a null return.
		switch (type) {
			case 256: // 输入
				dialog = createInputDialog(context, callback, requestCode, intent);
				break;
			case 257: // 确认
				dialog = createConfirmDialog(context, callback, requestCode, intent);
				break;
			case 258: // 日期
				dialog = createDatePickerDialog(context, callback, requestCode, intent);
				break;
			case 259: // 等待
				dialog = createWaitDialog(context, callback, requestCode, intent);
				break;
			default:
				break;
		}
		
		return dialog;
	}

	/**
	 * 创建等待对话框
	 *
	 */
	private static Dialog createWaitDialog(Context context, ResultCallback callback, int requestCode, Intent intent) {
        Dialog waitDialog = null;
        View view = null;
        try{
            // Any failure here, such as inflation or GIF decoding, is caught, and null is returned
            // if it happens before the Dialog is built.
            view = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
			ImageView imageview = (ImageView)view.findViewById(R.id.iv_wait_img);

			// The animated GIF is decoded by the pl.droidsonroids GifDrawable library.
			pl.droidsonroids.gif.GifDrawable gitDrawable1 = new pl.droidsonroids.gif.GifDrawable(context.getResources(),R.drawable.waiting_pic);

			imageview.setImageDrawable(gitDrawable1);
            waitDialog = new Dialog(context, R.style.waitting_dialog);
            waitDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Outside touches do not close the wait dialog; cancelable is left at its default.
            waitDialog.setCanceledOnTouchOutside(false);

        }catch (Exception e){
            e.printStackTrace();
        }
        return waitDialog;
	}

	/**
	 * 创建日期对话框
	 */
	private static Dialog createDatePickerDialog(Context context, ResultCallback callback, int requestCode, Intent intent) {
		DatePickerListener listener = new DatePickerListener();
		listener.setTarget(requestCode, callback);
		
		// The Intent's month is expected zero-based, as DatePickerDialog uses; missing extras
		// default to 0.
		DatePickerDialog dialog = new DatePickerDialog(context, listener, 
				intent.getIntExtra("year", 0),
				intent.getIntExtra("month", 0), 
				intent.getIntExtra("day", 0));
		
		if (null != intent.getStringExtra("title")) {
			dialog.setTitle(intent.getStringExtra("title"));
		}
		
		// Not cancelable, so only the two buttons below close it.
		dialog.setCancelable(false);
		// OK and Cancel share the one listener, which tells them apart by the which argument in
		// onClick.
		dialog.setButton(context.getText(android.R.string.ok),listener);
		dialog.setButton2(context.getText(android.R.string.cancel),listener);
		
		return dialog;
	}

	/**
	 * 创建确认对话框
	 */
	private static Dialog createConfirmDialog(Context context, final ResultCallback callback, final int requestCode, Intent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// Title and message may be null when the extras are absent.
		builder.setTitle(intent.getStringExtra("title"));
		builder.setMessage(intent.getStringExtra("msg"));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (null != callback) {
					callback.onResult(requestCode, 1, null);
				}
			}
		});

		// Cancel just dismisses, so the callback hears only about OK.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

    /**
     * 创建输入对话框
     */
	private static Dialog createInputDialog(Context context, final ResultCallback callback, final int requestCode, Intent intent) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
		final EditText input = (EditText) view.findViewById(R.id.et_input);
		input.setFocusable(true);
		input.setFocusableInTouchMode(true);
		input.requestFocus();
		// With no intent, the field keeps its layout's input type.
		if (null != intent) {
			input.setInputType(intent.getIntExtra("inputType", InputType.TYPE_CLASS_TEXT));
		}

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME "done" action reports, passing the field's live Editable; returning
				// true consumes every editor action. The dialog itself is not dismissed here.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
					}

					if (null != callback) {
						callback.onResult(requestCode, 1, input.getText());
					}
				}
				return true;
			}
		});

		// The keyboard request is delayed by 500 ms, giving the dialog time to show with the field
		// focused; the task runs on the Timer's own thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(input, 0);
			}
		}, 500);
        Dialog dialog = new Dialog(context, R.style.InputDialog);
		// Full screen width and bottom gravity make the input dialog a bottom sheet.
		int width = DisplayUtil.getScreenWidth();
		dialog.setContentView(view, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		return dialog;
	}

	/**
	 * Builds a non-cancellable notice for a session problem. The button dismisses it, then shows
	 * the no-right toast when errorRes is err_opt_noright and the login-again toast for any other
	 * resource.
	 */
	public static Dialog createOtherLoginDialog(final BaseActivity context, final int errorRes){
		final ConfirmDialog dialog = new ConfirmDialog(context, R.style.appdialog);
		dialog.setTitleRes(R.string.login_other_alert)
				.setMessage(R.string.login_other_alertinfo)
				.setPositiveButton(R.string.login_again, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						if(errorRes == R.string.err_opt_noright){
							ToastUtil.showNoRightError();
						}else {
							ToastUtil.showLoginAgain(true);
						}
					}
				});
		dialog.setCancelEnabled(false);
		return dialog;
	}

}
