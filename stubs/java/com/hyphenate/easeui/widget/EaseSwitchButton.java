// Stand-in for the EaseUI kit (com.hyphenate.easeui.widget.EaseSwitchButton): an on/off switch
// that shows its state as text; the caller flips it.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EaseSwitchButton extends TextView {
	private boolean open;

	public EaseSwitchButton(Context context) {
		this(context, null);
	}

	public EaseSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		closeSwitch();
	}

	public void openSwitch() {
		open = true;
		setText("开");
		setActivated(true);
	}

	public void closeSwitch() {
		open = false;
		setText("关");
		setActivated(false);
	}

	public boolean isSwitchOpen() {
		return open;
	}
}
