/*
 * Shows a popup at the bottom of the screen with two or three text options and a cancel button,
 * and tells an OnOptionSelectedListener which one was chosen, using one of the PROMPT_OPTION_*
 * codes. Both constructors store the texts and call initView. initView inflates the layout, hides
 * the third row when it is not needed, sizes the window from the screen width, and routes taps and
 * the back key back into this object. show() dims the host activity's window. A dismiss listener
 * on the popup window restores full opacity, so the dimming is undone however the window is
 * dismissed.
 */
package com.syvovio.activity.widget;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvovio.mhome.R;

public class AlternativePopupView implements View.OnClickListener, View.OnKeyListener {
	/**
	 * Codes passed to OnOptionSelectedListener: the rows give 100, 101 and 102 from top to bottom,
	 * and both the cancel button and the back key give 103.
	 */
	public static final int PROMPT_OPTION_LINE1 = 100;
	public static final int PROMPT_OPTION_LINE2 = 101;
	public static final int PROMPT_OPTION_LINE3 = 102;
	public static final int PROMPT_OPTION_CANCEL = 103;
	
	private Activity activity;
	
	private PopupWindow popupWindow;
	private TextView line1View;
	private TextView line2View;
	private TextView line3View;
	private Button cancelButton;
	
	private String line1Text;
	private String line2Text;
	private String line3Text;
	
	/**
	 * Only the first row gets this colour, in initView.
	 */
	private int textColor = Color.BLACK;
	private OnOptionSelectedListener listener;
	
	/**
	 * Two-option form: line3Text stays null and initView hides the third row together with its
	 * divider.
	 */
	public AlternativePopupView(Activity activity, String line1Text, String line2Text, OnOptionSelectedListener listener) {
		this.activity = activity;
		this.line1Text = line1Text;
		this.line2Text = line2Text;
		this.listener = listener;
		
		initView(false, true);
	}
	
	/**
	 * Three-option form, in which every row is shown and wired for taps.
	 */
	public AlternativePopupView(Activity activity, String line1Text, String line2Text, String line3Text, OnOptionSelectedListener listener) {
		this.activity = activity;
		this.line1Text = line1Text;
		this.line2Text = line2Text;
		this.line3Text = line3Text;
		this.listener = listener;
		
		initView(true, true);
	}
	
	/**
	 * Rows that are not needed are hidden with GONE rather than removed, and their TextView fields
	 * stay null. So onClick only ever sees ids of rows that were given this object as their click
	 * listener.
	 */
	private void initView(boolean needLine3, boolean needLine2) {
		View popupView = LayoutInflater.from(activity).inflate(R.layout.popup_alternative, null);
		
		if(needLine3) {
			line3View = (TextView) popupView.findViewById(R.id.txt_popup_alt_line3);
			line3View.setText(line3Text);
			line3View.setOnClickListener(this);
			// divider2 separates the third row, so it is shown or hidden together with that row.
			popupView.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
		} else {
			popupView.findViewById(R.id.rela_popup_alt_line3).setVisibility(View.GONE);
			popupView.findViewById(R.id.divider2).setVisibility(View.GONE);
		}
		
		if(needLine2) {
			line2View = (TextView) popupView.findViewById(R.id.txt_popup_alt_line2);
			line2View.setText(line2Text);
			line2View.setOnClickListener(this);
			popupView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		} else {
			popupView.findViewById(R.id.rela_popup_alt_line2).setVisibility(View.GONE);
			popupView.findViewById(R.id.divider).setVisibility(View.GONE);
		}
		
		line1View = (TextView) popupView.findViewById(R.id.txt_popup_alt_line1);
		line1View.setText(line1Text);
		line1View.setTextColor(textColor);
		line1View.setOnClickListener(this);
		
		cancelButton = (Button) popupView.findViewById(R.id.btn_popup_alt_cancel);
		cancelButton.setOnClickListener(this);
		
		// popup size is scaled from a 720px wide design
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int popupWidth = dm.widthPixels * 680 / 720;
		// Height grows with the number of visible rows. On a 1080px-wide screen the width is
		// 1080*680/720 = 1020px, and the height is 1080*428/720 = 642px with three rows or
		// 1080*332/720 = 498px with two. Multiplying before dividing keeps integer precision.
		int popupHeight = needLine3 ? dm.widthPixels * 428 / 720 : (needLine2 ? dm.widthPixels * 332 / 720 : dm.widthPixels * 264 / 720);
		popupWindow = new PopupWindow(popupView, popupWidth, popupHeight);
		popupWindow.setAnimationStyle(R.style.popup_alt_anim);
		// The window must be focusable for key events to reach the content view. The view's own
		// focus settings and its key listener below then route the back key to onKey.
		popupWindow.setFocusable(true);
		// Restoring opacity here, rather than inside dismiss(), means any dismissal of the window
		// brings the activity back to full opacity.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				restoreBackground();
			}
		});
		
		popupView.setFocusable(true);
		popupView.setFocusableInTouchMode(true);
		popupView.setOnKeyListener(this);
	}
	
	public void show() {
		// Anchored to the decor view, centred at the bottom with no offset. The background is
		// dimmed only after the window is shown.
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		dimBackground();
	}
	
	public void dismiss() {
		popupWindow.dismiss();
	}

	@Override
	public void onClick(View v) {
		// The popup is closed before the listener runs, so the listener can start another screen
		// without this popup still on top.
		dismiss();
		
		switch(v.getId()) {
		case R.id.txt_popup_alt_line1:
			listener.onOptionSelected(PROMPT_OPTION_LINE1);
			break;
			
		case R.id.txt_popup_alt_line2:
			listener.onOptionSelected(PROMPT_OPTION_LINE2);
			break;
			
		case R.id.txt_popup_alt_line3:
			listener.onOptionSelected(PROMPT_OPTION_LINE3);
			break;
			
		case R.id.btn_popup_alt_cancel:
			listener.onOptionSelected(PROMPT_OPTION_CANCEL);
			break;
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the key-down half of a back press is consumed, and only while the popup is showing.
		// Every other key event returns false.
		if (popupWindow.isShowing() && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// With a listener set, the back key reports CANCEL and leaves closing the popup to the
			// listener (PhotoSelectPopupView dismisses it in its handler). Without a listener, the
			// popup closes itself.
			if(listener!=null) {
				listener.onOptionSelected(PROMPT_OPTION_CANCEL);
			} else {
				dismiss();
			}
			flag = true;
		}
		return flag;
	}
	
	private void dimBackground() {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// An alpha of 0.35 on the activity window gives the dimmed backdrop behind the popup.
		params.alpha = 0.35f;
		activity.getWindow().setAttributes(params);
	}

	private void restoreBackground() {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.alpha = 1.0f;
		activity.getWindow().setAttributes(params);
	}

	public static interface OnOptionSelectedListener {
		public void onOptionSelected(int option);
	}
}
