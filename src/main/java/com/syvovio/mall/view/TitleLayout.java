/*
 * Title bar with a centre title and optional left and right buttons, built in one of two modes
 * chosen by the proxyMode flag it inherits. In normal mode the layout and resources come from R
 * ids. In proxy mode ViewInjector inflates by method, and resourceResolver looks up text,
 * drawables and ids by name. Each setter does nothing when its view is null, and onClick forwards
 * taps on the left and right layouts to the TitleClickListener.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.common.ViewInjector;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.base.DefaultLayout;
import com.syvovio.mall.listener.TitleClickListener;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_title_layout, pageName = "title_layout")
public final class TitleLayout extends DefaultLayout {

	@ViewInject(id = R.id.head_top_bar_title, name = "head_top_bar_title")
	private TextView titleView;

	@ViewInject(id = R.id.head_top_bar_left, name = "head_top_bar_left")
	private TextView leftView;

	@ViewInject(id = R.id.head_top_bar_right, name = "head_top_bar_right")
	private TextView rightView;

	@ViewInject(id = R.id.title_left_layout, click = "this", name = "title_left_layout")
	private LinearLayout leftLayout;

	@ViewInject(id = R.id.right_layout, click = "this", name = "right_layout")
	private LinearLayout rightLayout;

	@ViewInject(id = R.id.head_top_bar_layout, name = "head_top_bar_layout")
	private RelativeLayout layout;
	private TitleClickListener titleClickListener;

	public TitleLayout(Context context) {
		this(context, null);
	}

	public TitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context2 = context;
		try
		{
			View view = null;
			// Any inflation failure is printed and swallowed, so construction still succeeds.
			if (!proxyMode)
				view = ViewInjector.getInstance().inflateView(this, context,
						true);
			else
				view = ViewInjector.getInstance().inflateViewByMethod(
						this, context, true);
			addView(view);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setTitleText(String text) {
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * intId is used in normal mode and strId as a resource name in proxy mode; pass both so either
	 * mode works.
	 */
	public void setTitleResource(int intId, String strId) {
		if (titleView != null) {
			if (proxyMode)
				titleView.setText(resourceResolver.resolveText(strId));
			else
				titleView.setText(getResources().getString(intId));
		}
	}

	public final void setLeftBackground(int intId, String strId) {
		if (leftView != null) {
			// The left button is made visible even when only its background changes.
			leftView.setVisibility(View.VISIBLE);
			if (!proxyMode)
				leftView.setBackgroundResource(intId);
			else
				leftView.setBackgroundDrawable(resourceResolver
						.resolveDrawable(strId));
		}
	}

	public final void setLeftButtonMargin(int leftMargin) {
		if (leftView != null) {
			// Assumes RelativeLayout.LayoutParams; any other parent type makes this cast throw
			// ClassCastException.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftView
					.getLayoutParams();
			layoutParams.leftMargin = leftMargin;
			leftView.setLayoutParams(layoutParams);
		}
	}

	public final void setRightButtonMargin(int rightMargin) {
		if (rightView != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightView
					.getLayoutParams();
			layoutParams.rightMargin = rightMargin;
			rightView.setLayoutParams(layoutParams);
		}
	}

	public final void setRightText(String text) {
		if (rightView != null) {
			rightView.setVisibility(View.VISIBLE);
			// Text and background are kept exclusive: this clears the background, and
			// setRightBackground clears the text.
			rightView.setBackgroundDrawable(null);
			rightView.setText(text);
		}
	}

	public final void setRightBackground(int intId, String strId) {
		if (rightView != null) {
			rightView.setVisibility(View.VISIBLE);
			rightView.setText("");
			if (!proxyMode)
				rightView.setBackgroundResource(intId);
			else
				rightView.setBackgroundDrawable(resourceResolver
						.resolveDrawable(strId));
		}
	}

	/**
	 * Sets rightView's rightMargin exactly as setRightButtonMargin does.
	 */
	public final void setNearRightButtonMargin(int rightMargin) {
		if (rightView != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightView
					.getLayoutParams();
			layoutParams.rightMargin = rightMargin;
			rightView.setLayoutParams(layoutParams);
		}
	}

	private Context context2;

	@Override
	public void onClick(View v) {
		// With no listener set, clicks are ignored. In proxy mode the ids are looked up by the
		// same names the injected fields use, and views other than the two layouts do nothing.
		if (titleClickListener != null) {
			if (v.getId() == (proxyMode ? resourceResolver
					.resolveId("title_left_layout") : R.id.title_left_layout))

				titleClickListener.onLeftClick();

			else
				if (v.getId() == (proxyMode ? resourceResolver
						.resolveId("right_layout") : R.id.right_layout))
					titleClickListener.onRightClick();
		}
	}

	public TitleClickListener getTitleClickListener() {
		return titleClickListener;
	}

	public void setTitleClickListener(TitleClickListener titleClickListener) {
		this.titleClickListener = titleClickListener;
	}

}
