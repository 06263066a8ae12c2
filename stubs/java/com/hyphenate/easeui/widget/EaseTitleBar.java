// Stand-in for the EaseUI kit (com.hyphenate.easeui.widget.EaseTitleBar): a back button and a title.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Has only the back button and the title; EaseUI's bar also has a right button.
 */
public class EaseTitleBar extends LinearLayout {
	private final TextView backView;
	private final TextView titleView;

	public EaseTitleBar(Context context) {
		super(context);
		backView = new TextView(context);
		backView.setText("<");
		backView.setPadding(24, 16, 24, 16);
		titleView = new TextView(context);
		titleView.setPadding(0, 16, 0, 16);
		addView(backView);
		addView(titleView);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setLeftButtonClicklistener(View.OnClickListener listener) {
		backView.setOnClickListener(listener);
	}
}
