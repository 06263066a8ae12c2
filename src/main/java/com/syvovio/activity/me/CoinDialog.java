/*
 * A dialog with the caller's theme whose content is the coin_dialog layout, set when the dialog is
 * first created.
 */
package com.syvovio.activity.me;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.syvovio.mhome.R;

public class CoinDialog extends Dialog {

	private Context context = null;

	public CoinDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.coin_dialog);
		super.onCreate(savedInstanceState);
	}
}
