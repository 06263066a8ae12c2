/*
 * Offers the edit and delete rows of its injected layout as two actions in a dialog that also
 * closes on an outside touch. ViewInjector inflates the layout at construction and onCreate sets
 * it. A click reports 0 for the edit row and 1 for the other row, then dismisses.
 */
package com.syvovio.mall.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.syvovio.common.ViewInjector;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_dialog_ticket_owner_manage_layout)
public class OwnerManageDialog extends Dialog {

	@ViewInject(id = R.id.layout)
	private LinearLayout mLayout;

	@ViewInject(id = R.id.edit)
	private LinearLayout mLeft;

	@ViewInject(id = R.id.delete)
	private LinearLayout mRight;

	private OwnerManageListener listener;

	private Context context;
	private View contentView;

	public interface OwnerManageListener {
		void onActionSelected(int result);
	}

	@SuppressLint("NewApi")
	public OwnerManageDialog(Context context, OwnerManageListener l) {
		super(context, R.style.Dialog);
		listener = l;
		this.context = context;
		contentView = ViewInjector.getInstance().inflateView(this, this.context, true);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentView);
		setCanceledOnTouchOutside(true);
		mLeft.setOnClickListener(clickListener);
		mRight.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the edit id is matched; every other clicked view yields 1, and onCreate wires
			// only the two rows to this private listener.
			switch (v.getId()) {
			case R.id.edit:
				listener.onActionSelected(0);
				break;
			default:
				listener.onActionSelected(1);
				break;
			}
			// Dismissal follows the callback, so the listener runs while the dialog is still
			// showing.
			dismiss();
		}
	};
}
