/*
 * Hosts a WebView showing a bundled HTML page inside a pull-to-refresh layout, with a JavaScript
 * bridge that reports refresh results back to native code. init must be called with the activity:
 * it turns on JavaScript, loads the page, and then attaches the WebViewClient and the BBSInterface
 * bridge. A pull fires a JavaScript refresh event once the page has finished loading, or reloads
 * the page otherwise. The bridge posts the outcome to mJsHandler, which finishes the refresh.
 */
package com.syvovio.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syvovio.activity.liferange.open.BbsWebInterface;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.common.Logger;
import com.syvovio.network.NetworkUtil;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

public class MainHotCircleView extends LinearLayout {
	@ViewInject(value = R.id.wv_hotCircle)
	private WebView mHotCircleView;

	@ViewInject(value = R.id.refresh_view_hotCircle)
	private PullToRefreshLayout mHotCircleRefreshLayout;

	private DataLoadingActivity mActivity;
	private Context mContext;
	/**
	 * Set by onPageFinished; it decides whether a pull refresh calls into the page's script or
	 * reloads the page.
	 */
	private boolean mPageLoaded = false;
	private String mHotUrl = "file:///android_asset/Circle/html/hot.html";
	private RefreshListener mRefreshListener = new RefreshListener();

	/**
	 * Receives messages from the JavaScript bridge, with arg1 carrying the refresh state; errors
	 * are only logged.
	 */
	private Handler mJsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				setRefreshState(msg.arg1);
			} catch (Exception e) {
				Logger.logErrorMessage(this, e.getMessage());
			}
		};
	};

	public MainHotCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.main_hot_circle_view,
				this, true);
		mContext = context;
	}

	public void init(MainActivity MainActivity) {
		mActivity = MainActivity;
		mHotCircleRefreshLayout.setOnRefreshListener(mRefreshListener);
		mHotCircleView.getSettings().setJavaScriptEnabled(true);
		mHotCircleView.getSettings().setDefaultTextEncodingName("utf-8");
		mHotCircleView.setWebChromeClient(new WebChromeClient() {
		});
		mHotCircleView.loadUrl(mHotUrl);
		// The client and bridge are attached after loadUrl has been issued. Category 2 is passed
		// to the bridge as its content type.
		setupWebView(mHotCircleView, 2);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupWebView(WebView mWebView, int category) {
		try {
			BbsWebInterface bbsInterface = new BbsWebInterface(mActivity,
					mWebView, mJsHandler);
			// Request code 11102 is handed to the bridge together with the activity, WebView and
			// handler.
			bbsInterface.setRequestCode(11102);
			bbsInterface.setContentType(category);
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// On a load error the user sees the network toast, and the view is stopped and
					// cleared.
					ToastUtil.show(R.string.err_net_connected);
					try {
						view.stopLoading();
						view.clearView();
					} catch (Exception e) {
						Logger.logErrorMessage(this, e.getMessage());
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					mPageLoaded = true;
					super.onPageFinished(view, url);
				}
			});
			mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// Page scripts reach the bridge as the global object BBSInterface.
			mWebView.addJavascriptInterface(bbsInterface, "BBSInterface");
		} catch (Exception e) {
			Logger.logErrorMessage(this, e.getMessage());
		}

	}

	public void setRefreshState(int state) throws Exception {
		// Only states 0 and 1 are forwarded to refreshFinished; any other value is ignored.
		if (state == 0) {
			mHotCircleRefreshLayout.refreshFinished(0);
		} else if (state == 1) {
			mHotCircleRefreshLayout.refreshFinished(1);
		}
	}

	public class RefreshListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			// When offline, the pull ends at once with refreshFinished(1) after a toast.
			if (!NetworkUtil.isAvailable(mContext)) {
				try {
					ToastUtil.show(R.string.err_net_connected);
					mHotCircleRefreshLayout
							.refreshFinished(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (mPageLoaded) {
					mHotCircleView
							.loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
				} else {
					mHotCircleView.reload();
				}
			}
		}

		@Override
		public void onLoadMore() {

		}
	}

}
