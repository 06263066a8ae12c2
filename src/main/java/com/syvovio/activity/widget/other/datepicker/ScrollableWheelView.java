package com.syvovio.activity.widget.other.datepicker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.syvovio.common.EmptyUtils;

import java.util.LinkedList;

/**
 * 支持平滑滚动和按步骤自动滚动的视图
 */
public class ScrollableWheelView extends BaseWheelView {

    public interface OnScrollEndListener {
        void onScrollEnd(View view);
    }

    /**
     * Set on ACTION_DOWN and cleared after the end listener fires.
     */
    private boolean hasTouched;

    private boolean isTouching;

    private OnScrollEndListener scrollListener;

    private LinkedList<ScrollStep> scrollQueue;

    /**
     * Message 1 runs the next queued step, and message 2 checks for the end of scrolling. The
     * handler is created on the thread that builds the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {
                scheduleNextStep();
                break;
            }
            case 2: {
                checkScrollEnd();
                break;
            }
            }
        }
    };

    public ScrollableWheelView(Context context) {
        super(context);
        // The scroller is assigned only after super returns, so it is still null while applySize
        // and init run.
        scroller = new WheelScroller(context);
    }

    public ScrollableWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new WheelScroller(context);
    }

    public ScrollableWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new WheelScroller(context);
    }

    /**
     * The queue is created here because init runs from the base constructor. A field initializer
     * would run later and replace it.
     */
    @Override
    protected void init() {
        super.init();
        scrollQueue = new LinkedList<ScrollStep>();
    }

    /**
     * Scrolling object
     */
    protected WheelScroller scroller;

    /**
     * This method only records touch state. Returning false leaves the event unconsumed, so the
     * rest of the gesture usually is not delivered to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            hasTouched = true;
            isTouching = true;
            break;
        }
        case MotionEvent.ACTION_UP: {
            isTouching = false;
            break;
        }
        case MotionEvent.ACTION_CANCEL: {
            isTouching = false;
            break;
        }
        case MotionEvent.ACTION_OUTSIDE: {
            isTouching = false;
            break;
        }
        }
        return false;
    }


    /**
     * Set the the specified scrolling interpolator
     * 
     * @param interpolator
     *            the interpolator
     */
    protected void setInterpolator(Context context, Interpolator interpolator) {
    	// Replaces the scroller, and any scroll running on the old one is dropped.
    	scroller = new WheelScroller(context, interpolator);
    }

    /**
     * Smooth scrolling to specified (final) position
     * 
     * @param x
     *            final x
     * @param y
     *            final y
     * @param time
     *            scrolling duration
     */
    public void smoothScrollTo(int x, int y, int time) {
        // Turns an absolute target into a distance from the current position.
        smoothScrollBy(x - scroller.getCurrentX(), y - scroller.getCurrentY(),
                time);
    }

    /**
     * Smooth scrolling from the given start position to the given end position
     * 
     * @param fromX
     *            start x
     * @param fromY
     *            start y
     * @param toX
     *            end x
     * @param toY
     *            end y
     * @param time
     *            scrolling duration
     */
    public void smoothScrollFromTo(int fromX, int fromY, int toX, int toY, int time) {
        smoothScrollFrom(fromX, fromY, toX - fromX, toY - fromY, time);
    }

    /**
     * Smooth scrolling from the given start position by specified amounts
     * 
     * @param fromX
     *            start x
     * @param fromY
     *            start y
     * @param distX
     *            the X relative amount
     * @param distY
     *            the Y relative amount
     * @param time
     *            scrolling duration
     */
    public void smoothScrollFrom(int fromX, int fromY, int distX, int distY, int time) {
        setup();
        scroller.startScrollFrom(fromX, fromY, -distX, -distY, time);
        invalidateView();
    }

    /**
     * Smooth scrolling by specified amounts
     * 
     * @param distX
     *            the relative X amount
     * @param distY
     *            the relative Y amount
     * @param time
     *            scrolling duration
     */
    public void smoothScrollBy(int distX, int distY, int time) {
        // Any running scroll is stopped first, so the new one starts from wherever the old one
        // stopped.
        setup();
        scroller.startScroll(distX, distY, time);
        invalidateView();
    }

    /**
     * Invalidates view
     */
    private void invalidateView() {
    	invalidate();
    }

    /**
     * Stops current scrolling
     */
    public void setup() {
        scroller.stopScroll();
    }

    @Override
    public void computeScroll() {
        // Removing message 2 first means that at most one end check is queued, however often
        // computeScroll runs.
        handler.removeMessages(2);
        // While scrolling continues, the view moves to the current offset and asks for another
        // frame. Once scrolling finishes, only the end check is queued.
        if (!scroller.continueScroll()) {
            handler.sendEmptyMessage(2);
        } else {
            syncScroll();
            invalidateAsync();
        }
    }

    /**
     * checking scroll end and call the listener if end scrolling
     * 检查结束滚动,并调用侦听器结束滚动
     */
    private void checkScrollEnd() {
        // hasTouched cancels out here, so the listener fires whenever it is set and no finger is
        // down.
        if ((scrollListener != null && !isTouching && hasTouched)
                || (scrollListener != null && !isTouching && !hasTouched)) {
            scrollListener.onScrollEnd(this);
            hasTouched = false;
        }
    }

    /**
     * Syncing scroll
     */
    private void syncScroll() {
        scrollToOffset(scroller.getCurrentX(), scroller.getCurrentY());
    }

    protected void invalidateAsync() {
        postInvalidate();
    }

    public void refresh() {
        invalidateAsync();
    }

    /**
     * Gets current scrolling X value
     * 
     * @return the current scroller X value
     */
    protected int getCurrX() {
        return scroller.getCurrentX();
    }

    /**
     * Gets current scrolling Y value
     * 
     * @return the current scroller Y value
     */
    protected int getCurrY() {
        return scroller.getCurrentY();
    }

    /**
     * Scrolling to specified position
     * 
     * @param x
     *            the x position to scroll to
     * @param y
     *            the y position to scroll to
     */
    public void scrollToOffset(int x, int y) {
        // The sign is negated to match the coordinates from WheelScroller.
        super.scrollTo(-x, -y);
    }

    /**
     * 取消未完成的步骤，并按顺序执行新的滚动步骤
     * @param steps the steps to set
     */
    public void setSteps(LinkedList<ScrollStep> steps) {
        // Pending message 1 is removed before the queue is refilled, so an old timer cannot start
        // a new step early.
        cancelPendingSteps();
        scrollQueue.clear();
        scrollQueue.addAll(steps);
        scheduleNextStep();
    }

    /**
     * scheduling next step
     */
    private void scheduleNextStep() {
        // Each step is applied, and the next one is scheduled after that step's duration. A final
        // step scrolls to an absolute position; any other step scrolls by a distance.
        if (!EmptyUtils.isEmptyCollection(scrollQueue)) {
            ScrollStep step = scrollQueue.removeFirst();
            int duration = step.getDuration();

            if (step.isFinal()) {
                applyFinalStep(step);
            } else {
                applyRelativeStep(step);
            }

            handler.sendEmptyMessageDelayed(1, duration);
        }
    }

  

    /**
     * Performs relative step
     * @param step the step to apply
     */
    private void applyRelativeStep(ScrollStep step) {
        smoothScrollBy(step.getDistanceX(), step.getDistanceY(), step.getDuration());
    }

    /**
     * Performs final step
     * @param step the final step to apply
     */
    private void applyFinalStep(ScrollStep step) {
        smoothScrollTo(step.getFinalX(), step.getFinalY(), step.getDuration());
    }

    /**
     * Cancels pending steps
     */
    private void cancelPendingSteps() {
        // Stops the current scroll and drops the pending next-step message, but leaves the queue
        // itself untouched.
        setup();
        handler.removeMessages(1);
    }

    /**
     * Sets the scroll listener
     * @param listener the scroll listener
     */
    public void setScrollListener(OnScrollEndListener listener) {
        this.scrollListener = listener;
    }

}
