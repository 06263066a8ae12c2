/*
 * Registers each page with the application's navigator as the page is created, and calls app.back
 * when it finishes, so application-wide code sees each page's lifecycle. Each page also owns at
 * most one tracked dialog and opens the current user's database manager on first use; both are
 * released in onDestroy. Subclasses customize behaviour through the protected hooks and flags
 * rather than through onCreate.
 */
package com.syvovio;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.database.DbManager;
import com.syvovio.exception.CHException;
import com.syvovio.inject.Page;
import com.syvovio.mhome.R;
import com.syvovio.mvc.event.CommandRequest;
import com.syvovio.mvc.event.EventArgs;
import com.syvovio.network.NetworkUtil.RequestCallback;

/**
 * 所有页面的基类。创建时：initWindow → 设置布局（@Page 的 pageId，否则是按类名命名的布局，
 * 如 LoginActivity 用 login_activity，没有就不设）→ onInit。每次 setContentView 之后注入 @ViewInject 字段。
 * 页面跳转经 CHApplication.go()/back()，跳转带来的数据先后交给 onDataChanged（onInit 之前）和 onDataUpdate（之后）。
 */
public class BaseActivity extends FragmentActivity {
	private CHApplication app;
	private Dialog dialog;
	private DbManager dbManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = CHApplication.getInstance();
		// Pushed before the window and the layout are set up, so the page is already on the
		// navigator's list while onInit runs.
		app.getNavigator().pushActivity(this);
		app.onActivityCreating(this);
		// Applied before initWindow and the layout. A subclass that returns false from
		// isFullScreen keeps the status bar.
		if (isFullScreen()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		initWindow(savedInstanceState);
		Page page = getClass().getAnnotation(Page.class);
		// Puts an underscore wherever a lowercase letter or digit is followed by an uppercase
		// letter, then lowercases: LoginActivity becomes Login_Activity, then login_activity. A
		// run of capitals such as URLActivity gives urlactivity.
		String name = getClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
		// @Page takes priority even when its pageId is 0. getIdentifier returns 0 when no layout
		// has that name. Either way, a 0 id skips setContentView, so the subclass can set its own
		// view in onInit.
		int layoutId = page != null ? page.pageId() : getResources().getIdentifier(name, "layout", getPackageName());
		if (layoutId != 0) {
			setContentView(layoutId);
		}
		onInit(savedInstanceState);
		app.onActivityCreated(this);
	}

	/**
	 * 设置布局之前调用，用于窗口特性。
	 */
	protected void initWindow(Bundle savedInstanceState) {
	}

	/**
	 * 布局设置好、控件注入之后调用。
	 */
	protected void onInit(Bundle savedInstanceState) {
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection runs after every setContentView, so the injected fields are refreshed whenever
		// a subclass swaps its layout.
		ViewInjector.getInstance().injectViewFields(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		ViewInjector.getInstance().injectViewFields(this);
	}

	protected boolean isFullScreen() {
		return true;
	}

	protected boolean showsHeader() {
		return true;
	}

	protected boolean isRequireLogin() {
		return true;
	}

	public CHApplication getApp() {
		return app;
	}

	/**
	 * 打开以字符串资源（值为页面类名）为键登记的页面，并把数据交给它。
	 */
	public void openActivity(int activityKeyResId, Object data) {
		// Wraps the key and the data in a CommandRequest for app.go; the remaining arguments are
		// interpreted there.
		app.go("chidentitycommand", new CommandRequest(activityKeyResId, null, data), null, true, false);
	}

	public void openActivity(int activityKeyResId) {
		openActivity(activityKeyResId, null);
	}

	public void launchForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	public void exitApp(boolean keepServices) {
		app.exit(keepServices);
	}

	public void prepareState(Object state) {
		// Casts to EventArgs, so any other type throws ClassCastException, while null passes
		// through to the hook.
		onDataChanged((EventArgs) state);
	}

	public void applyState(Object state) {
		onDataUpdate((EventArgs) state);
	}

	/**
	 * 跳转带来的数据，在 onInit 之前。
	 */
	public void onDataChanged(EventArgs e) {
	}

	/**
	 * 跳转带来的数据，在 onInit 之后。
	 */
	public void onDataUpdate(EventArgs e) {
	}

	/**
	 * 另一个页面成为当前页面时调用。
	 */
	public void onDeactivate() {
	}

	/**
	 * 另一个页面成为当前页面后，本页面是否关闭。
	 */
	public boolean shouldFinish() {
		return false;
	}

	public void onNoNetwork() {
		// Default reaction to a missing network: shows a toast with a string resource; pages
		// override this to react differently.
		ToastUtil.show(R.string.err_net_connected);
	}

	public void onNetworkChanged(RequestCallback state) {
	}

	/**
	 * 由本页面负责关闭的对话框（如加载对话框）。
	 */
	public void prepareDialog(Dialog dialog, boolean cancelable) {
		// Only one dialog is tracked. A second call replaces the reference, so the earlier dialog
		// is no longer dismissed by dismissLoadingDialog or onDestroy.
		this.dialog = dialog;
		dialog.setCancelable(cancelable);
	}

	public void dismissLoadingDialog() {
		// The isShowing check skips a dialog that is already closed; nothing is cleared, so the
		// same dialog can be shown and dismissed again.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 当前用户的数据库；没有当前用户时为 null。
	 */
	public DbManager getDbManager() {
		// Opens the manager on first use and caches it. On CHException the error is logged and the
		// field stays null, so the next call tries again and callers must handle null.
		if (dbManager == null) {
			try {
				dbManager = app.getDatabase().openDbManager();
			} catch (CHException e) {
				Logger.logError(this, e);
			}
		}
		return dbManager;
	}

	public void releaseDbManager() {
		// Only drops the cached reference; the next getDbManager call opens a fresh manager.
		dbManager = null;
	}

	@Override
	public void finish() {
		// The application is told before the framework finishes the page, so its navigation state
		// is updated first.
		app.back(this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the tracked dialog from outliving the page's window.
		dismissLoadingDialog();
		releaseDbManager();
		app.onActivityDestroyed(this);
		super.onDestroy();
	}
}
