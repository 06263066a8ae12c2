/*
 * Shows a two-button hint dialog. ViewInjector inflates its layout in the constructor, and
 * onCreate attaches it. A click on the left view reports 0 to the OnButtonClickListener and a
 * click on any other wired view reports 1; the dialog then dismisses itself.
 */
package com.syvovio.mall.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvovio.common.ViewInjector;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_dialog_common_hint_layout)
public class HintDialog extends Dialog {

	@ViewInject(id = R.id.left_view)
	private TextView mLeft;

	@ViewInject(id = R.id.right_view)
	private TextView mRight;

	@ViewInject(id = R.id.hint_title)
	private TextView mTitle;

	@ViewInject(id = R.id.hint_text)
	private TextView mContent;

	private Context context;

	private OnButtonClickListener listener;

	private View contentView;

	public interface OnButtonClickListener {
		void onButtonClick(int result);
	}

	public HintDialog(Context context, OnButtonClickListener l) {
		super(context, R.style.Dialog);
		listener = l;
		this.context = context;
		// Inflated in the constructor so the view already exists when show() runs onCreate, which
		// only has to attach it.
		contentView = ViewInjector.getInstance().inflateView(
				this,
				context, true);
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
			// The listener is called without a null check, so the constructor must receive a
			// non-null one.
			switch (v.getId()) {
			case R.id.left_view:
				listener.onButtonClick(0);
				break;
			default:
				listener.onButtonClick(1);
				break;
			}
			dismiss();
		}
	};

	public HintDialog setContent(String content) {
		mContent.setText(content);
		return this;
	}
}
