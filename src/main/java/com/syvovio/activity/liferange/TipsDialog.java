/*
 * Shows a dialog 86% of the screen wide, whose content is inflated from a layout when it is built.
 * Its close button cancels it, and the caller supplies the confirm action. The window is sized in
 * onCreate by casting the stored context to Activity, so the dialog must be built with an Activity
 * context.
 */
package com.syvovio.activity.liferange;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.syvovio.mhome.R;

/**
 * @Description:  提示弹出框
 */


public class TipsDialog extends Dialog implements DialogInterface {

    private View contentView;
    private Button btnClose;
    private Button btnConfirm;

    private Context context;

    /**
     * initView runs before the context field is assigned, so it works from the parameter. The
     * field is read only later, in onCreate.
     */
    public TipsDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.initView(context);
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(contentView);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams params = getWindow().getAttributes();

        // The width is truncated to an int, so a 1080-pixel-wide display gives 928 pixels.
        params.width = (int) (dm.widthPixels * 0.86);
        getWindow().setAttributes(params);
    }

    private void initView(Context context) {
        contentView = View.inflate(context, R.layout.tips_dialog_layout, null);
        btnClose = (Button) contentView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        btnConfirm = (Button) contentView.findViewById(R.id.btn_confirm);
    }

    /**
     * The confirm button never dismisses the dialog on its own; the listener must do that if
     * needed. Returns this so the call can be chained before show().
     */
    public TipsDialog setConfirmListener(View.OnClickListener onCLickListener) {
        btnConfirm.setOnClickListener(onCLickListener);
        return this;
    }


    @Override
    public void show() {
        super.show();
    }
}
