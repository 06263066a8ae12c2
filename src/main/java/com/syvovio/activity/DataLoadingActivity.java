/*
 * Manages a loading dialog that is created on first use and reused afterwards, and switches its
 * state while an operation runs. It also sets the content layout by resource name and handles a
 * failed load by dismissing the dialog and showing a toast.
 */
package com.syvovio.activity;

import android.app.Dialog;
import android.content.Intent;

import com.syvovio.BaseActivity;
import com.syvovio.activity.util.DialogHelper;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mhome.R;

public class DataLoadingActivity extends BaseActivity {
	
	public static int counter = 0;
	
	private Dialog loadingDialog;

	/**
	 * 显示加载对话框
	 */
	public void showLoadingDialog(){
		// The dialog is built only once and cached, so later calls just prepare and show the same
		// instance again.
		if(loadingDialog == null){
			Intent params = new Intent();
			params.putExtra("msg", getText(R.string.data_loading));
			loadingDialog = DialogHelper.create(this, 259, R.string.data_loading, null, params);
		}
		// Passing true here gives a freshly shown dialog the same state that setInProgress(false)
		// gives.
		prepareDialog(loadingDialog, true);
		loadingDialog.show();
	}

	/**
	 * 操作进行中：加载框不能被取消
	 */
	public void setInProgress(boolean inProgress) {
		// Before the first showLoadingDialog call there is no dialog, so the call does nothing.
		if (loadingDialog != null) {
			prepareDialog(loadingDialog, !inProgress);
		}
	}

	/**
	 * 按名称设置布局，如 "mall_pay_cart_activity"
	 */
	public void setContentLayout(String layoutName) {
		// getIdentifier returns 0 when no layout has that name, so the name must match a layout
		// resource in this package.
		setContentView(getResources().getIdentifier(layoutName, "layout", getPackageName()));
	}

	/**
	 * 加载数据失败：关闭加载框并提示
	 */
	public void handleLoadError() {
		dismissLoadingDialog();
		ToastUtil.show(R.string.unable_get_data);
	}
}
