package com.syvovio.activity.widget.other.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Constructors call applySize and then init. Subclasses have to create state in init rather than
 * in field initializers, which run later and would overwrite it.
 */
public abstract class BaseWheelView extends View {

    public BaseWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public BaseWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BaseWheelView(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        applySize();
        init();
    }

    /**
     * A hook for subclasses. It runs from the base constructor, before subclass fields are
     * initialized.
     */
    protected void init() {
    }

    /**
     * Applies specified size to the view
     */
    public void applySize() {
        ViewResizer.resize(this);
    }

    /**
     * Retrieves log tag. Default is the current class name.
     * 
     * @return log tag
     */
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}
