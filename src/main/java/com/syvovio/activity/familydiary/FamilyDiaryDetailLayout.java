/*
 * On each touch-down, hides the function area of the attached emoji keyboard bar if it is showing,
 * passing a fixed hint text, and then dispatches the event as usual.
 */
package com.syvovio.activity.familydiary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.syvovio.activity.widget.input.KeyBoardEmoBar;

/**
 * 按下时若表情键盘的功能区正在显示，则重置回复输入框
 */
public class FamilyDiaryDetailLayout extends LinearLayout {

    /**
     * Set through setKeyboardLayout; while it is null, touches are only dispatched.
     */
    private KeyBoardEmoBar keyBoardBar;

    public FamilyDiaryDetailLayout(Context context) {
        this(context,  null);
    }

    public FamilyDiaryDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchTouchEvent;

        // Both branches dispatch to the children afterwards, so the tap that closes the panel
        // still reaches its target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (keyBoardBar != null && keyBoardBar.getFootFuncLayout() != null
                    && keyBoardBar.getFootFuncLayout().isShown()) {
                keyBoardBar.hideAutoView("回复是一种鼓励");
                dispatchTouchEvent = super.dispatchTouchEvent(ev);
            } else {
                dispatchTouchEvent = super.dispatchTouchEvent(ev);
            }

        } else {
            dispatchTouchEvent = super.dispatchTouchEvent(ev);
        }

        return dispatchTouchEvent;
    }

    public void setKeyboardLayout(KeyBoardEmoBar keyBoardBar) {
        this.keyBoardBar = keyBoardBar;

    }

}
