/*
 * Hosts two local asset HTML pages in a ViewPager, each wrapped in a pull-to-refresh layout, with
 * two image buttons acting as tabs. The inner adapter builds every page when the view is
 * constructed. setActivity must then be called to attach the tab listeners and, on its first call
 * only, give each WebView a JavaScript bridge. A page's URL is loaded only when that page is
 * current at bind time or is later selected. Refresh results come back through webHandler, and the
 * host forwards activity results and pause, resume and destroy calls.
 */
package com.syvovio.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.activity.liferange.TipsDialog;
import com.syvovio.activity.liferange.open.BbsWebInterface;
import com.syvovio.activity.me.UserInfoSettingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.network.NetworkUtil;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.List;

public class MainLifeViewOpen extends LinearLayout implements OnClickListener {

	/**
	 * 上下文
	 */
	private Context context;
	/**
	 * The array index is the pager position, so 0 is the science page paired with scienceButton
	 * and 1 is the page paired with recommendButton; its length drives the page count and every
	 * loop.
	 */
	private String[] pageUrls = new String[] {
			"file:///android_asset/Recommend/html/science.html",
			"file:///android_asset/Recommend/html/index.html"
			};

	private User user;
	private DataLoadingActivity parentActivity;
	private LinearLayout container;
	private ViewPager viewPager;
	private WebPagerAdapter pagerAdapter;
	private ImageButton recommendButton;
    private ImageButton scienceButton;
	/**
	 * Set when any page finishes loading and never reset; RefreshHandler uses it to choose between
	 * a JavaScript refresh and a full reload.
	 */
	private boolean pageLoaded = false;
	/**
	 * Handed to each BbsWebInterface in setupWebView; each message's arg1 is treated as a refresh
	 * state, and exceptions are logged rather than thrown.
	 */
	private Handler webHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				setRefreshState(msg.arg1);
			} catch (Exception e) {
				Logger.logError(this, e.getMessage());
			}
		};
	};

	public MainLifeViewOpen(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		// Attaching to this layout first is what lets the findViewById calls below find the child
		// views.
		LayoutInflater.from(_context).inflate(R.layout.main_life_ciecle_view_old, this, true);
		context = _context;
		viewPager = (ViewPager)findViewById(R.id.tab_pager);
		recommendButton = (ImageButton)findViewById(R.id.btn_recommend);
        scienceButton = (ImageButton)findViewById(R.id.btn_science);
        container = (LinearLayout)findViewById(R.id.mll);
		// The adapter creates the pages now, but the WebViews stay unconfigured and empty until
		// setActivity binds them.
		initPager();
	}
	
	private void initPager(){
		pagerAdapter = new WebPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
		
			@Override
			public void onPageSelected(int position) {
				updateTabButtons(position);
				WebPagerAdapter adapter = (WebPagerAdapter)viewPager.getAdapter();
				
				if (adapter != null) {
					WebView wv = adapter.getWebView(position);
					
					// Loads a page lazily the first time it is selected; a page that already has a
					// URL keeps its state, so swiping back does not reload it.
					if(wv.getUrl() == null || wv.getUrl().length() == 0) {
						wv.loadUrl(pageUrls[position]);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	
	public void setActivity(DataLoadingActivity a) {
		
		// Listeners are attached on every call, but pages are bound only on the first, and later
		// activities are ignored.
		recommendButton.setOnClickListener(this);
        scienceButton.setOnClickListener(this);
		
		if(parentActivity == null) {
			// This must be assigned before bindPages because setupWebView passes parentActivity to
			// each bridge.
			parentActivity = a;
			
			if(viewPager != null) {
				pagerAdapter.bindPages();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Button-to-position mapping follows pageUrls order: science is 0, recommend is 1.
		switch (v.getId()) {
        case R.id.btn_science:
            updateTabButtons(0);
            this.viewPager.setCurrentItem(0,true);
            break;
        case R.id.btn_recommend:
            updateTabButtons(1);
            this.viewPager.setCurrentItem(1,true);
            break;
        case R.id.btn_group:
            updateTabButtons(2);
            this.viewPager.setCurrentItem(2,true);
            break;
        }
	}

	public void showRecommendPage(){
	    updateTabButtons(1);
        this.viewPager.setCurrentItem(1,true);
	}
	
	public void showGroupPage(){
        updateTabButtons(2);
        this.viewPager.setCurrentItem(2,true);
    }
	
	private void updateTabButtons(int idx) {
		// Only indices 0 and 1 change backgrounds; any other index leaves both buttons unchanged.
		switch(idx) {
		case 0:
		    scienceButton.setBackgroundResource(R.drawable.zhiqu_p);
		    recommendButton.setBackgroundResource(R.drawable.lehuo_n);
		    break;
		case 1:
		    scienceButton.setBackgroundResource(R.drawable.zhiqu_n);
		    recommendButton.setBackgroundResource(R.drawable.lehuo_p);
		    break;
		}
	}

	public void loadUser() {
		user = UserSession.CurrentFamilyCache.getCurrentUser();
		// A cached current user without a nickname triggers the login tip dialog.
		if (user.getNickName() == null) {
			// 提示登录
			showLoginTips();
		}
		;
	}

	private TipsDialog tipsDialog;

	private void showLoginTips() {
		tipsDialog = new TipsDialog(context, R.style.tipsdialog);
		tipsDialog.setConfirmListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openUserSettings();
			}
		}).show();
	}

	protected void openUserSettings() {
		Intent intent = new Intent(context, UserInfoSettingActivity.class);
		// Until setActivity runs, parentActivity is null, so no activity starts but the tip dialog
		// is still dismissed.
		if(parentActivity !=null && intent!=null)
			parentActivity.startActivity(intent);
		tipsDialog.dismiss();
		
	}

	/**
	 * 设置webview
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupWebView(WebView wv, int pagerId) {

		try {
			// Each page gets its own bridge, tagged with its index via setContentType and sharing
			// webHandler; request code 11102 is the one handleActivityResult treats as a deletion
			// result.
			BbsWebInterface webinter = new BbsWebInterface(parentActivity,
					wv, webHandler);
			webinter.setRequestCode(11102);
			webinter.setContentType(pagerId);
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					ToastUtil.show(R.string.err_net_connected);
					// Stopping and clearing the view keeps the failed page from being displayed
					// after the network toast.
					try {
						view.stopLoading();
						view.clearView();
					} catch (Exception e) {
						Logger.logError(this, e.getMessage());
					}
				};

				public void onPageFinished(android.webkit.WebView view, String url) {
					pageLoaded = true;
					super.onPageFinished(view, url);
				}
			});
			wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			wv.getSettings().setJavaScriptEnabled(true);
			// The bridge object becomes the JavaScript global BBSInterface, which needs JavaScript
			// enabled on the line above.
			wv.addJavascriptInterface(webinter, "BBSInterface");
			
			// Only the page current at bind time loads here; with current item 0, science.html
			// loads and index 1 waits for onPageSelected.
			if(viewPager != null && pagerId == viewPager.getCurrentItem()){
				updateTabButtons(pagerId);
				wv.loadUrl(pageUrls[pagerId]);
			}

		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
	}

	private void notifyDeleted(int resID) {

		// resID is inserted unquoted into the JavaScript call; a missing Tid extra arrives as -1.
		pagerAdapter.getWebView(viewPager.getCurrentItem()).loadUrl("javascript:app.eventHandler('refreshAfterDelete', '" + resID + "' )");
		
	}

	/**
	 * 释放所有控件
	 */
	public void destroyViews() {
		// Destroys every WebView, so none of them may be used afterwards, including by
		// pauseWebViews or resumeWebViews.
		if(container != null && pagerAdapter != null) {
			 container.removeAllViews();
			 
			 for(int i = 0; i < pageUrls.length; i++) {
				 pagerAdapter.getRefreshLayout(i).removeAllViews();
				 pagerAdapter.getWebView(i).removeAllViews();
				 pagerAdapter.getWebView(i).destroy();
			 }
		 }
	}

	/**
	 * 停止webviews
	 */
	public void pauseWebViews(){
		if(pagerAdapter != null) {
			for(int i = 0; i < pageUrls.length; i++) {
				WebView wv = pagerAdapter.getWebView(i);
				if(wv!=null){
					wv.onPause();
					// WebView.pauseTimers acts on all WebViews in the process, so repeating it per
					// page repeats one global pause.
					wv.pauseTimers();
				}
			}
		}
	}
	
	/**
	 * 启动webviews
	 */
	public void resumeWebViews(){
		if(pagerAdapter != null) {
			for(int i = 0; i < pageUrls.length; i++) {
				if(pagerAdapter.getWebView(i)!=null)
				{
					pagerAdapter.getWebView(i).onResume();
					pagerAdapter.getWebView(i).resumeTimers();
				}
				
			}
		}
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 论坛添加回复返回刷新
		case 11101:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String strBBS = data.getStringExtra("bbs");
				// The page switch is posted, so the JavaScript call below runs first on the page
				// that is current at this moment.
				post(new Runnable() {
					
					@Override
					public void run() {
						viewPager.setCurrentItem(1,false);
					}
				});
				// The reply text is padded with spaces and escaped before being embedded in a
				// single-quoted JavaScript literal.
				pagerAdapter.getWebView(viewPager.getCurrentItem()).loadUrl("javascript:app.eventHandler('refreshAfterPut', '" + escapeJsString(" " + strBBS + " ") + "' )");
			}
			break;
		case 11102:
			if (resultCode == Activity.RESULT_CANCELED && data != null) {
				notifyDeleted(data.getIntExtra("Tid", -1));
			}
			break;
		}
	}

	public static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * 设置webview刷新状态
	 * 
	 * @param state
	 * @throws Exception
	 */
	public void setRefreshState(int state) throws Exception {
		// Only states 0 and 1 reach refreshFinished, and they apply to whichever page is current
		// when the message arrives.
		if(state == 0)
            pagerAdapter.getRefreshLayout(viewPager.getCurrentItem()).refreshFinished(0);
        else if(state == 1)
           pagerAdapter.getRefreshLayout(viewPager.getCurrentItem()).refreshFinished(1);
	}

	/**
	 * WebView适配器
	 *
	 */
	class WebPagerAdapter extends PagerAdapter {
	
		// ====私有字段=======================================================
		/*
		 * 下拉刷新布局
		 */
		private List<PullToRefreshLayout> refreshLayouts;
		private RefreshHandler refreshListener;
		private List<WebView> webViews;
		// ================================================================
		
		public WebPagerAdapter() {
			refreshLayouts = new ArrayList<PullToRefreshLayout>();
			webViews = new ArrayList<WebView>();
			refreshListener = new RefreshHandler();
			createPages();
		}
		
		@Override
		public int getCount() {
			// The count always equals the number of prebuilt pages in pageUrls.
			return !EmptyUtils.isEmptyArray(pageUrls)? pageUrls.length : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// Prebuilt layouts are reused, and a view still attached elsewhere is detached first
			// because addView rejects a child that already has a parent; removeAllViews clears all
			// of that parent's children.
			PullToRefreshLayout v = (PullToRefreshLayout)refreshLayouts.get(position);
			ViewParent p = v.getParent();
			
			if(p != null) {
				ViewGroup vp = (ViewGroup)p;
				vp.removeAllViews();
			}
			
			container.addView(v);
			return v;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every item as changed on notifyDataSetChanged
			// and instantiate it again.
			return POSITION_NONE;
		}
		
		/**
		 * 获取WebView（按位置）
		 * @param position
		 * @return
		 */
		public WebView getWebView(int position) {
			return webViews.get(position);
		}
		
		public PullToRefreshLayout getRefreshLayout(int position) {
			return refreshLayouts.get(position);
		}
		
		/**
		 * 绑定页面
		 */
		public void bindPages() {
			for(int i = 0; i < pageUrls.length; i++) {
				PullToRefreshLayout roview = refreshLayouts.get(i);
				WebView wb = webViews.get(i);
				roview.setOnRefreshListener(refreshListener);
				setupWebView(wb, i);
			}
		}
	
		/**
		 * 创建页面(WebView和下拉控件)
		 */
		private void createPages() {
			
			for(String url : pageUrls) {
				// Inflated without a root; the wrapper stays the refresh layout's parent until
				// instantiateItem detaches it, and its title bar is hidden.
				LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.webview_title_pull, null);
				ll.findViewById(R.id.title_layt).setVisibility(View.GONE);
				PullToRefreshLayout rl = (PullToRefreshLayout) ll.findViewById(R.id.refresh_view);
				refreshLayouts.add(rl);
				WebView wb = (WebView)rl.findViewById(R.id.wb);
				webViews.add(wb);
			}
		}
	}

	public class RefreshHandler implements PullToRefreshLayout.OnRefreshListener
	{
		@Override
		public void onRefresh() {
			// Online, a page that has loaded gets the JavaScript refresh event, otherwise the
			// current WebView reloads; offline, a toast is shown and the pull is finished with
			// state 1.
			if(NetworkUtil.isAvailable(context)){
				if(pageLoaded)
					pagerAdapter.getWebView(viewPager.getCurrentItem()).loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
				else
					pagerAdapter.getWebView(viewPager.getCurrentItem()).reload();
			}else{
				try {
					ToastUtil.show(R.string.err_net_connected);
					pagerAdapter.getRefreshLayout(viewPager.getCurrentItem()).refreshFinished(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onLoadMore() {
			
		}
	}
}
