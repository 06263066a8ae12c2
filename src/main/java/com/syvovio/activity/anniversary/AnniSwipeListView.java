/*
 * Limits swiping in a SwipeListView to anniversary rows whose item is marked highlighted, while
 * touches elsewhere get the plain list behavior. onTouchEvent checks which row is under the touch
 * point. For a swipeable row it calls resetSwipeState and then hands the event to
 * handleSwipeTouch.
 */
package com.syvovio.activity.anniversary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.syvovio.activity.widget.SwipeListView;

public class AnniSwipeListView extends SwipeListView {


    public AnniSwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnniSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnniSwipeListView(Context context) {
        super(context);
    }

    @SuppressLint({ "ClickableViewAccessibility", "Recycle" })
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(isOutsideSwipeArea(ev.getX(), ev.getY())) {
            return super.onTouchEvent(ev);
        }

        resetSwipeState();
        return super.handleSwipeTouch(ev);
    }

    // Headers, footers, empty rows and rows not highlighted (those without a date) cannot be swiped.
    private boolean isOutsideSwipeArea(float x, float y) {
        // pointToPosition returns INVALID_POSITION (-1) when no row is under the point, and -1 is
        // below any header count, so such touches fall outside the swipe area.
        int position = pointToPosition((int)x, (int)y);

        return position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()
                || getAdapter().getItem(position) == null
                || !((AnniversaryActivity.AnniversaryItem)getAdapter().getItem(position)).highlighted;
    }
}
