/*
 * Shows the smart-home entry panel, whose button opens the barcode capture screen through the
 * attached activity. attach must run before any click so that mActivity is set.
 */
package com.syvovio.activity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvovio.activity.intelligenthome.zxing.activity.CaptureActivity;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

/** 首页智慧家庭模块 */
public class MainIntelligentHomeView extends LinearLayout implements View.OnClickListener {

	@ViewInject(value = R.id.iv_intelligentHome)
	private ImageView mIntelligentHomeImage;

	@ViewInject(value = R.id.btn_intelligentHome)
	private Button mIntelligentHomeBtn;

	private DataLoadingActivity mActivity;
	private Context mContext;

	public MainIntelligentHomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.main_intelligent_home_view, this, true);
		mContext = context;
	}

	/**
	 * 绑定Activity的方法
	 * 
	 * @param activity
	 */
	public void attach(MainActivity activity) {
		mActivity = activity;
		// Only the button gets a listener; the image has no click handling here.
		mIntelligentHomeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_intelligentHome:
			// The intent is built with the view's context but started by the attached activity.
			Intent scan = new Intent(mContext, CaptureActivity.class);
			mActivity.startActivity(scan);
			break;
		}
	}

	public void onActivityResult(int appWidgetId, int resultCode, Intent data) {
		// Ignores all three arguments and shows the same short toast on every call.
		Toast.makeText(mContext, "插座绑定失败", Toast.LENGTH_SHORT).show();
	}
}
