package com.syvovio.activity.widget.other.datepicker;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 裹着的卷轴,并没有任何其他的附加件
 *
 * 
 */

public class WheelScroller{

    /** Scroller */
    private Scroller scroller;

	/**
	 * Coordinates are reported with the opposite sign from the inner Scroller, and distances are
	 * negated to match.
	 */
	public WheelScroller(Context context) {
		scroller = new Scroller(context);
	}

	public WheelScroller(Context context,Interpolator inter) {
		scroller = new Scroller(context,inter);
	}
	
    /**
     * Gets current scrolling X value
     * @return the current scroller X value
     */
    public int getCurrentX() {
        return -scroller.getCurrX();
    }

    /**
     * Gets current scrolling Y value
     * @return the current scroller Y value
     */
    public int getCurrentY() {
        return -scroller.getCurrY();
    }

    /**
     * 计算滚动偏移
     * @return <code>true</code>如果它继续滚动，如果滚动结束的话，false
     */
    public boolean continueScroll() {
        return scroller.computeScrollOffset();
    }
    
    /**
     * Starts scrolling
     * @param distanceX the x distance to travel
     * @param distanceY the y distance to travel
     * @param time the time to spend
     */
    public void startScroll(int distanceX, int distanceY, int time) {
        // The scroll starts from the current position. For example, if the Scroller is at -100,
        // getCurrentX is 100. After startScroll(50, 0, t) the Scroller ends at -150, and
        // getCurrentX at 150.
        scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), -distanceX,
                -distanceY, time);
    }

    /**
     * Starts scrolling
     * @param startX starting x
     * @param startY starting y
     * @param distanceX the x distance to travel
     * @param distanceY the y distance to travel
     * @param time the time to spend
     */
    public void startScrollFrom(int startX, int startY, int distanceX, int distanceY, int time) {
        // startX and startY are passed to the Scroller unchanged. They are in the Scroller's sign,
        // unlike the values from getCurrentX.
        scroller.startScroll(startX, startY, -distanceX, -distanceY, time);
    }

    /**
     * Stops scrolling
     */
    public void stopScroll() {
        // Scrolling stops at the current position instead of jumping to the end.
        scroller.forceFinished(true);
    }

}
