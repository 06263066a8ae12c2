package com.syvovio.activity.widget.other.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * 滚轮: 适配器的各项竖直排列, 第 i 项在 scrollY 为 i * 行高时居中, 居中的一项即当前项. 拖动后对齐到最近的一项,
 * 停下时通知 OnScrollEndListener.
 */
public class WheelView extends ScrollableWheelView {

	/** 可见的行数 */
	private static final int VISIBLE_ITEMS = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private WheelDataAdapter adapter;
	private int itemHeight;
	private float lastY;

	{
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics()));
		itemHeight = (int) (paint.getTextSize() * 2);
	}

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(WheelDataAdapter adapter) {
		this.adapter = adapter;
		adapter.setWheelView(this);
		adapter.refresh();
	}

	private int getItemCount() {
		return adapter == null ? 0 : adapter.getItemCount();
	}

	public int getCurrentIndex() {
		int index = Math.round(getScrollY() / (float) itemHeight);
		return Math.max(0, Math.min(index, getItemCount() - 1));
	}

	/**
	 * Moves to the item at once. computeScroll then finds no scroll running and queues the end
	 * check, as a draw would, so the listener hears of the new item even before the view is drawn.
	 */
	public void setCurrentIndex(int index) {
		setup();
		scrollTo(0, Math.max(0, Math.min(index, getItemCount() - 1)) * itemHeight);
		computeScroll();
	}

	public void setCurrentStringValue(String value) {
		setCurrentIndex(adapter.indexOfItem(value));
	}

	/**
	 * 当前项的文字, 没有项时为 null
	 */
	public String getCurrentItemString() {
		return getItemCount() == 0 ? null : adapter.getItem(getCurrentIndex());
	}

	/**
	 * 项变了以后, 当前位置留在范围内
	 */
	public void reloadItems() {
		setCurrentIndex(getCurrentIndex());
	}

	public void remeasure() {
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getItemCount() == 0 ? 0 : (int) adapter.getMaxTextWidth(paint);
		setMeasuredDimension(resolveSize(width + itemHeight, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is already shifted by scrollY, so the centre line moves with it.
		int top = getScrollY() + (getHeight() - itemHeight) / 2;
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, top, getWidth(), top, paint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, paint);
		int current = getCurrentIndex();
		int first = Math.max(0, current - VISIBLE_ITEMS / 2 - 1);
		int last = Math.min(getItemCount() - 1, current + VISIBLE_ITEMS / 2 + 1);
		float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
		for (int i = first; i <= last; i++) {
			paint.setColor(i == current ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItem(i), getWidth() / 2f, baseline + i * itemHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setup();
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			int max = Math.max(0, getItemCount() - 1) * itemHeight;
			scrollTo(0, Math.max(0, Math.min(max, getScrollY() + (int) (lastY - event.getY()))));
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Snaps to the nearest item.
			setCurrentIndex(getCurrentIndex());
			break;
		}
		return true;
	}
}
