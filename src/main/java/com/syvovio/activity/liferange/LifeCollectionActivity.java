/*
 * Shows a tabbed screen of saved items, one tab per title in tabTitle, in a ViewPager with a tab
 * strip. Each page is a bundled HTML file shown in a WebView inside a pull-to-refresh layout.
 * WebPagerAdapter builds every page once in its constructor, and bindWebViews then wires the
 * JavaScript bridge and refresh listener; only the tab that is showing at that point loads its
 * URL, and the others load the first time they are selected. Pulling to refresh fires a JavaScript
 * event, and the page's bridge later posts to handler, whose arg1 picks what reloadTab passes to
 * refreshFinished. Pause, resume and destroy are forwarded to every WebView.
 */
package com.syvovio.activity.liferange;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.liferange.open.BbsWebInterface;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.PagerSlidingTabStrip;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.mall.view.PullToRefreshLayout.OnRefreshListener;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.List;

public class LifeCollectionActivity extends DataLoadingActivity implements OnClickListener {
	
	
    @ViewInject(R.id.title_layt)
    private ActivityHeaderLayout titleLayout;
    @ViewInject(value = R.id.tab_title)
    private PagerSlidingTabStrip mTabTitle;
    @ViewInject(value = R.id.tab_pager)
    private ViewPager mTabPager;
    private WebPagerAdapter pagerAdapter;
    /**
     * Given to each page's bridge. onActivityResult matches the same value, 11102, to refresh the
     * current page.
     */
    private final int requestCode = 11102;
    private final String tabTitle[] = {"文章","帖子"};
    /**
     * Indexes match tabTitle. bindWebViews loops over tabTitle and the lifecycle methods loop over
     * tabUrl, so both arrays must keep the same length.
     */
    private String tabUrl[] = {"file:///android_asset/Circle/html/recommendCollection.html","file:///android_asset/Circle/html/collection.html"};
	@Override
	protected void onInit(Bundle savedInstanceState)
	{
		super.onInit(savedInstanceState);
		setContentView(R.layout.coin_activity);
        
        initTitle();
        pagerAdapter = new WebPagerAdapter();
    	mTabPager.setAdapter(pagerAdapter);
    	mTabTitle.setViewPager(mTabPager);
    	// With two pages, a limit of 2 keeps both attached, so neither WebView is detached while
    	// the other tab shows.
    	mTabPager.setOffscreenPageLimit(2);
    	// The adapter must already be set on the pager here, because bindWebViews reads the
    	// current item to choose the first page to load.
    	initPageListener();
	}
	
	private void initTitle()
    {
    	titleLayout.getmBtnBack().setOnClickListener(this);
    	titleLayout.getmTitleView().setText(R.string.my_collect);
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.header_btnback:
			finish();
			break;
		default:
			break;
		}
	}
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (pagerAdapter != null)
			{
				// Each page's views are detached before its WebView is destroyed. Any failure is
				// logged so the destroy cannot crash.
				for (int i = 0; i < tabUrl.length; i++)
				{
					pagerAdapter.getRefreshLayout(i).removeAllViews();
					pagerAdapter.getWebView(i).removeAllViews();
					pagerAdapter.getWebView(i).destroy();
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException(this, e);
		}
	}
    
    @Override
	public void onPause()
	{
		super.onPause();
		if (pagerAdapter != null)
		{
			for (int i = 0; i < tabUrl.length; i++)
			{
				WebView webView = pagerAdapter.getWebView(i);
				if (webView != null)
				{
					webView.onPause();
					// pauseTimers pauses the JavaScript timers of all WebViews in the process, and
					// onResume resumes them again.
					webView.pauseTimers();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (pagerAdapter != null)
		{
			for (int i = 0; i < tabUrl.length; i++)
			{
				if (pagerAdapter.getWebView(i) != null)
				{
					pagerAdapter.getWebView(i).onResume();
					pagerAdapter.getWebView(i).resumeTimers();
				}
			}
		}
	}
	
	@Override
	public void finish()
	{
		super.finish();
	}

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupWebView(WebView webView,int index)
    {
    	try
    	{
    		// The bridge receives the handler so the page can report, through a message's arg1,
    		// how a refresh ended.
    		BbsWebInterface appWebInterface = new BbsWebInterface(this, webView,handler);
        	appWebInterface.setRequestCode(requestCode);
        	// The tab index, 0 or 1, is the content type, so each page's bridge knows which list
        	// it serves.
        	appWebInterface.setContentType(index);
        	
    		webView.setWebViewClient(new WebViewClient()
    		{
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl)
				{
					// A load error drops the loading dialog, shows a network-error toast and stops
					// and blanks the page.
					dismissLoadingDialog();
					ToastUtil.show(R.string.err_net_connected);
					try
					{
						view.stopLoading();
						view.clearView();
					}
					catch (Exception e)
					{
						Logger.logError(this, e.getMessage());
					}
				}

    		});	
			webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			webView.getSettings().setJavaScriptEnabled(true);
			// Page scripts reach the bridge under the name BBSInterface.
			webView.addJavascriptInterface(appWebInterface, "BBSInterface");
    		// Only the selected page loads at setup; during onInit that is tab 0, so tab 1 waits
    		// for onPageSelected.
    		if ( mTabPager != null && index ==  mTabPager.getCurrentItem())
    	    {
    	    	webView.loadUrl(tabUrl[index]);
    	    }
    	}
    	catch (Exception e)
    	{
    		Logger.logError(this, e.getMessage());
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode)
		{
		case 11102:
			try {
				// Sends the refresh event to the page that is showing, matching what a
				// pull-to-refresh does.
				pagerAdapter.getWebView(mTabPager.getCurrentItem()).loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
			} catch (Exception e) {
				Logger.logError(this, e.getMessage());
			}
			break;
		}
	}
    
    //处理首次刷新webview
	private void initPageListener()
	{
		pagerAdapter.bindWebViews();
		mTabTitle.setOnPageChangeListener(new OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				if (pagerAdapter != null)
				{
					WebView webView = pagerAdapter.getWebView(position);
					// A page loads only if it has no URL yet. For example, the first switch to tab
					// 1 loads collection.html, and later switches leave it as it is.
					if (webView.getUrl() == null
							|| webView.getUrl().length() == 0)
					{
						webView.loadUrl(tabUrl[position]);
					}
				}
			}
		});
	}
	
	/**
	 * A type of 0 passes 0 to refreshFinished; any other type passes 1.
	 */
	public void reloadTab(int type) throws Exception {
		// Passes the type on to the current page's refresh layout
		if(type == 0){
			pagerAdapter.getRefreshLayout(mTabPager.getCurrentItem()).refreshFinished(0);
		}else{
			pagerAdapter.getRefreshLayout(mTabPager.getCurrentItem()).refreshFinished(1);
		}
	}
		class WebPagerAdapter extends PagerAdapter {
			private List<PullToRefreshLayout> refreshLayouts = new ArrayList<PullToRefreshLayout>();
			private List<WebView> webViews = new ArrayList<WebView>();
			private RefreshListener refreshListener = new RefreshListener();

			public WebPagerAdapter() {
				createPages();
			}

			@Override
			public int getCount() {
				// The page count follows tabTitle and falls to 0 when that array is empty.
				return !EmptyUtils.isEmptyArray(tabTitle) ? tabTitle.length : 0;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// The modulo keeps an out-of-range position inside tabTitle.
				return tabTitle[position % tabTitle.length];
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public void destroyItem(ViewGroup collection, int position,
					Object view) {
				collection.removeView((View) view);
			}

			@Override
			public Object instantiateItem(ViewGroup collection, int position) {
				// Pages are built once in createPages. destroyItem only detaches them, so WebView
				// state survives when a page is re-added. The page is the whole inflated layout
				// (its title bar hidden), the refresh layout's parent.
				View page = (View) refreshLayouts.get(position).getParent();
				collection.addView(page);
				return page;
			}

			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes a data-set change re-instantiate every page; instantiateItem
				// then re-adds the same stored views.
				return POSITION_NONE;
			}

			public WebView getWebView(int index) {
				return webViews.get(index);
			}

			public PullToRefreshLayout getRefreshLayout(int index) {
				return refreshLayouts.get(index);
			}

			public void bindWebViews() {
				int size = tabTitle.length;
				for (int i = 0; i < size; i++) {
					PullToRefreshLayout refreshLayout = refreshLayouts.get(i);
					WebView webView = webViews.get(i);
					refreshLayout.setOnRefreshListener(refreshListener);
					setupWebView(webView, i);
				}
			}

			/**
			 * One layout is inflated per title, with its title bar hidden. refreshLayouts and
			 * webViews are filled in the same order, so index i in each belongs to tab i.
			 */
			private void createPages() {
				for (String page : tabTitle) {
					LinearLayout layt = (LinearLayout) LayoutInflater.from(LifeCollectionActivity.this).inflate(R.layout.webview_title_pull, null);
					layt.findViewById(R.id.title_layt).setVisibility(View.GONE);
					PullToRefreshLayout refreshLayout = (PullToRefreshLayout) layt.findViewById(R.id.refresh_view);

					refreshLayouts.add(refreshLayout);
					WebView webView = (WebView) refreshLayout.findViewById(R.id.wb);
					webViews.add(webView);
				}
			}
		}

		private class RefreshListener implements OnRefreshListener {

			@Override
			public void onRefresh() {
				// A pull only sends the JavaScript event; the refresh is finished later by the
				// handler message.
				pagerAdapter.getWebView(mTabPager.getCurrentItem()).loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
			}

			@Override
			public void onLoadMore() {
			}

		}
		
		private Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// Only arg1 values 0 and 1 are acted on; others are ignored, and exceptions
					// from reloadTab are logged.
					switch (msg.arg1)
					{
					case 0:
						reloadTab(0);
						break;
					case 1:
						reloadTab(1);
						break;
					default:
						break;
					}
				}
				catch (Exception e)
				{
					Logger.logError(this, e.getMessage());
				}
			}
		};
}
