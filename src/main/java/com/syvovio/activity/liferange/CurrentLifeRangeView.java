/*
 * Page view for one circle. loadRange must be called before the view is used, because it sets the
 * activity and rangeId that onClick, the bridge and the page URL depend on. It fills the header,
 * adds a LifeRangeJsBridge (given the handler and DETAIL_REQUEST) to the WebView as BBSInterface,
 * and loads a local HTML page for the circle. Pull-to-refresh, a newly published post and a
 * deleted post are all passed to the page as calls to app.eventHandler. The host forwards
 * lifecycle calls through resume, pause and destroy, and passes activity results to
 * handleActivityResult.
 */
package com.syvovio.activity.liferange;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.bean.Family;

import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.mhome.R;

/**
 * 圈子动态（LifeRangeActivity 的第一页）：标题栏（圈子名称、返回、发帖）和可下拉刷新的帖子列表网页
 * （Community/html/thread.html?FID=圈子ID），网页经 LifeRangeJsBridge 打开帖子；
 * 发帖或从帖子返回后通知网页刷新。
 */
public class CurrentLifeRangeView extends LinearLayout implements View.OnClickListener {
	/**
	 * Request codes for publishing and for the thread detail that the bridge opens;
	 * handleActivityResult uses them to recognise its own results.
	 */
	private static final int PUBLISH_REQUEST = 11101;
	private static final int DETAIL_REQUEST = 11102;

	private LifeRangeActivity activity;
	private ActivityHeaderLayout headerLayout;
	private PullToRefreshLayout refreshLayout;
	private WebView webView;
	private int rangeId;

	public CurrentLifeRangeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.webview_title_pull, this, true);
		headerLayout = (ActivityHeaderLayout) findViewById(R.id.title_layt);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		webView = (WebView) findViewById(R.id.wb);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void loadRange(LifeRangeActivity activity, int rangeId) {
		this.activity = activity;
		this.rangeId = rangeId;
		// If the circle is not in the family cache, the title is left unchanged.
		Family family = UserSession.CurrentFamilyCache.getFamilyById(rangeId);
		if (family != null) {
			headerLayout.setTitle(family.getName());
		}
		headerLayout.getmBtnBack().setOnClickListener(this);
		headerLayout.getmBtnRt().setBackgroundResource(R.drawable.btn_add_selector);
		headerLayout.getmBtnRt().setVisibility(View.VISIBLE);
		headerLayout.getmBtnRt().setOnClickListener(this);

		// The bridge gets the handler, so the page's messages reach handleMessage on the looper of
		// the thread that constructed this view.
		LifeRangeJsBridge bridge = new LifeRangeJsBridge(activity, webView, handler);
		bridge.setRequestCode(DETAIL_REQUEST);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(bridge, "BBSInterface");
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The page does the refreshing. The spinner stops only when refreshFinished runs
				// for a what 1 message on the handler.
				webView.loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
			}

			@Override
			public void onLoadMore() {
			}
		});
		// rangeId is appended as the FID query parameter.
		webView.loadUrl("file:///android_asset/Community/html/thread.html?FID=" + rangeId);
	}

	@Override
	public void onClick(View v) {
		// 与成员页、资料页一样：圈子已不可用时，点哪里都关闭页面
		if (activity.getRangeId() < 1 || v.getId() == R.id.header_btnback) {
			activity.finish();
		} else if (v.getId() == R.id.header_btnrt) {
			Family family = UserSession.CurrentFamilyCache.getFamilyById(rangeId);
			Intent intent = new Intent(activity, PublishNoteActivity.class);
			intent.putExtra("range_id", rangeId);
			// If the circle is not in the cache, an empty name is sent rather than null.
			intent.putExtra("range_name", family == null ? "" : family.getName());
			activity.startActivityForResult(intent, PUBLISH_REQUEST);
		}
	}

	/**
	 * 发帖成功后把新帖交给网页；从帖子返回时帖子已删除（RESULT_CANCELED）则让网页去掉它。
	 * 只处理本页发出的请求。
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PUBLISH_REQUEST) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The bbs extra is passed as a JavaScript string argument with one space on each
				// side. A null extra becomes the text null through string concatenation.
				webView.loadUrl("javascript:app.eventHandler('refreshAfterPut', ' " + data.getStringExtra("bbs") + " ' )");
			}
			// Returning true means the request code belonged to this view, whether or not the page
			// was updated.
			return true;
		} else if (requestCode == DETAIL_REQUEST) {
			if (resultCode == Activity.RESULT_CANCELED && data != null) {
				// Tid defaults to -1 when the extra is absent.
				webView.loadUrl("javascript:app.eventHandler('refreshAfterDelete', '" + data.getIntExtra("Tid", -1) + "')");
			}
			return true;
		}
		return false;
	}

	public void resume() {
		webView.onResume();
	}

	public void pause() {
		webView.onPause();
	}

	public void destroy() {
		// Views are removed before the WebView is destroyed, because a WebView is meant to be
		// detached from the view hierarchy before destroy.
		removeAllViews();
		webView.destroy();
	}

	/** 网页的 RefreshState（what 1）结束下拉刷新；DoShowDialog（what 0）显示或关闭加载框。 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// what 1 carries the refresh result in arg1. Any other what toggles the loading
				// dialog by arg1: 1 shows it, anything else hides it.
				if (msg.what == 1) {
					refreshLayout.refreshFinished(msg.arg1);
				} else if (msg.arg1 == 1) {
					activity.showLoadingDialog();
				} else {
					activity.dismissLoadingDialog();
				}
			} catch (Exception e) {
				// Any exception is logged by its message only, and that message is dropped.
				Logger.logError(this, e.getMessage());
			}
		}
	};
}
