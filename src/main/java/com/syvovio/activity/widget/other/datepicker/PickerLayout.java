/*
 * Base container for picker wheels: each constructor inflates the subclass's layout into itself
 * and lets the subclass wire its views in onInit, before any subclass constructor code runs.
 * contentView holds the first child, and background resources go to it rather than to the
 * container. The show, hide and invisible helpers only set a view's visibility.
 */
package com.syvovio.activity.widget.other.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 
 * 
 * 滚轮的容器布局
 */
public abstract class PickerLayout extends RelativeLayout {

    protected View contentView;

    public PickerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerLayout(Context context) {
        super(context);
        init();
    }

    /**
     * This is called from the superclass constructor, so getLayoutResId and onInit must not depend
     * on subclass fields, which are not yet initialized.
     */
    private void init() {
        setContentView(getLayoutResId());
    }

    /**
     * 设置这个自定义控件的布局文件
     * @param layoutResId
     */
    private void setContentView(int layoutResId) {
        if (layoutResId != 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Attaching to this makes inflate return this layout, so onInit receives the container
            // itself and the inflated root becomes child 0.
            View view = inflater.inflate(layoutResId, this, true);
            onInit(view);
            contentView = getChildAt(0);
        } else {
            // With id 0, the horizontal LinearLayout is only passed to onInit and is not added
            // here. contentView stays null unless onInit adds a child, and setBackgroundResource
            // would then throw.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LinearLayout view = new LinearLayout(getContext());
            view.setLayoutParams(params);
            view.setOrientation(LinearLayout.HORIZONTAL);
            onInit(view);
            contentView = getChildAt(0);
        }
    }

    protected abstract int getLayoutResId();

    /**
     * 初始化一些东西
     * @param view
     */
    protected abstract void onInit(View view);

    public void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public void invisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setBackgroundResource(int resid) {
        contentView.setBackgroundResource(resid);
    }

    /**
     * Applies specified size to the target view recursively
     */
    public void resizeView(View target) {
        ViewResizer.resizeRecursively(target);
    }
    
    public String getLogTag(){
    	return getClass().getSimpleName();
    }

}
