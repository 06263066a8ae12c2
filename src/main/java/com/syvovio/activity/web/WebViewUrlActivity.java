/*
 * Shows one web page in a WebView, taking the URL and an optional title and layout from the
 * launching intent. onInit sets the layout and calls initViews, which finds the views and, through
 * setupRefreshAndJs, enables JavaScript and attaches the BBSInterface bridge only when isAppPage
 * accepts the URL. setupWebView then installs the clients and loads the URL. Links that cross
 * between app pages and other pages open in a fresh instance of this activity, so the bridge stays
 * with app pages. Pull-to-refresh and messages from the bridge's Handler drive the loading dialog
 * and refresh state.
 */
package com.syvovio.activity.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.liferange.open.BbsWebInterface;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.common.Logger;
import com.syvovio.common.config.AppConfig;
import com.syvovio.network.NetworkUtil;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

public class WebViewUrlActivity extends DataLoadingActivity implements View.OnClickListener {

    @ViewInject(id = R.id.title_layt)
    protected ActivityHeaderLayout titleLayout;
    protected String url;
    private String title;
    protected WebView webView;
    private PullToRefreshLayout refreshLayout;

    private boolean pageFinished = false;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        final Intent intent = getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        // 匹配以“/”开头的本地路径
        if (url.indexOf("/") == 0) {
            url = "file:///android_asset" + url;
        }
        // 布局文件ID
        int layoutId = intent.getIntExtra("layout", R.layout.webview_title);
        // The layout must be set before initViews, whose lookups rely on it. It supplies the title
        // header and the WebView with id wb, while the refresh view is optional.
        setContentView(layoutId);
        // 初始化页面
        initViews();
        // 加载链接
        setupWebView(url);
    }

    protected void initViews() {
        try {
            // The header may already be filled in through the ViewInject annotation; this lookup
            // covers the case where it was not.
            if (titleLayout == null) titleLayout = (ActivityHeaderLayout) this
                    .findViewById(R.id.title_layt);
            webView = (WebView) findViewById(R.id.wb);
            titleLayout.getmBtnBack().setOnClickListener(this);
            if (title != null) {
                titleLayout.getmTitleView().setText(title);
                titleLayout.getmTitleView().setOnClickListener(this);
            }

            // Runs before setupWebView so that JavaScript and the bridge are in place when the
            // first URL loads.
            setupRefreshAndJs();

        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @TargetApi(16)
    protected void setupWebView(String url) {
        try {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    ToastUtil.show(R.string.err_net_connected);
                    dismissLoadingDialog();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // 从本应用的页面到别处（或反过来）的链接另开一个浏览页，桥只跟着本应用的页面
                    if (isAppPage(url) == isAppPage(WebViewUrlActivity.this.url)) {
                        return false;
                    }
                    // The new activity gets only the url extra, so it uses the default layout,
                    // takes its title from the page and decides on its own bridge from that url.
                    Intent intent = new Intent(WebViewUrlActivity.this, WebViewUrlActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Records that a page has finished at least once. From then on,
                    // pull-to-refresh asks the page to refresh itself instead of reloading.
                    pageFinished = true;
                    super.onPageFinished(view, url);
                }
            });
            webView.setWebChromeClient(new BaseWebChromeClient() {
                // 设置标题
                public void onReceivedTitle(WebView view, String tit) {
                    super.onReceivedTitle(view, tit); // 调用父类
                    // Titles over 10 characters are cut, so a 14-character title becomes its first
                    // 10 characters plus '...'. The page title is shown only when no title came
                    // with the intent.
                    if (tit.length() > 10) {
                        tit = tit.substring(0, 10) + "...";
                    }
                    if (title == null) {
                        titleLayout.getmTitleView().setText(tit);
                    }
                }

                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Called on every progress step, so the dialog stays up until progress reaches
                    // 100.
                    showLoadingDialog();
                    if (newProgress == 100) {
                        dismissLoadingDialog();
                    }
                }
            });
            webView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                        String mimetype, long contentLength) {
                    try {
                        // Downloads are handed to whatever app views the URL. If starting one
                        // fails, for example because no app handles it, the failure is logged and
                        // a toast is shown.
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    } catch (Exception e) {
                        Logger.logError(WebViewUrlActivity.this, e.getMessage());
                        ToastUtil.show(R.string.err_operation);
                    }
                }

            });

            // Loading happens after all clients are set so that the first page's callbacks reach
            // them.
            webView.loadUrl(url);

            webView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Both the down and up events of the back key are consumed, so the activity's
                    // own back handling does not run for them. Only the down event goes back in
                    // history or closes the activity.
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else
                            closeActivity();
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    private void setupRefreshAndJs() {
        final View viewGroup = findViewById(R.id.refresh_view);
        if (viewGroup != null) {
            refreshLayout = (PullToRefreshLayout) viewGroup;
            refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (NetworkUtil.isAvailable(WebViewUrlActivity.this)) {
                        if (pageFinished) {
                            // Once a page has finished, refresh is passed to the page's own
                            // app.eventHandler instead of reloading it.
                            webView.loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
                        } else {
                            webView.reload();
                        }
                    } else {
                        try {
                            dismissLoadingDialog();
                            ToastUtil.show(R.string.err_net_connected);
                            // Without a network the refresh ends at once with state 1.
                            refreshLayout.refreshFinished(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onLoadMore() {
                }
            });
        }
        // JavaScript is on for every page, but the bridge is attached only if the first URL is an
        // app page. That is decided once here, which is why cross-boundary links open a new
        // activity.
        webView.getSettings().setJavaScriptEnabled(true);
        if (isAppPage(url)) {
            webView.addJavascriptInterface(createJsBridge(), "BBSInterface");
        }
    }

    /** 本应用的页面：file:///android_asset 下的页面，或与服务器（网页服务器）地址同源的页面 */
    private static boolean isAppPage(String url) {
        Uri uri = Uri.parse(url);
        // Asset pages count as app pages unless their path contains '..'.
        if (url.startsWith("file:///android_asset/")) {
            return !uri.getPath().contains("..");
        }
        // The origin is scheme, '://', encoded authority and '/'. The trailing slash stops a host
        // from matching a longer host that merely begins with it, and a URL without an authority
        // never counts.
        String origin = uri.getScheme() + "://" + uri.getEncodedAuthority() + "/";
        return uri.getEncodedAuthority() != null && (AppConfig.getInstance().getServerUrl().startsWith(origin)
                || AppConfig.getInstance().getWebServerUrl().startsWith(origin));
    }

    protected BbsWebInterface createJsBridge() {
        return new BbsWebInterface(this, webView, createMessageHandler());
    }

    private Handler createMessageHandler() {
        // For what 0, arg1 of 0 hides the loading dialog and any other value shows it; what 1
        // passes arg1 to updateRefreshState.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 0:
                            if (msg.arg1 == 0) {
                                dismissLoadingDialog();
                            } else {
                                showLoadingDialog();
                            }
                            break;
                        case 1:
                            updateRefreshState(msg.arg1);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }
        };
        return handler;
    }

    private void updateRefreshState(int refreshState) throws Exception {
        // Only states 0 and 1 are passed on to the refresh layout; any other value changes
        // nothing.
        if (refreshState == 0) {
            refreshLayout.refreshFinished(0);
        } else if (refreshState == 1) {
            refreshLayout.refreshFinished(1);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // The header back button follows the same rule as the hardware back key in
                // setupWebView.
                case R.id.header_btnback:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else
                        closeActivity();
                    break;
            }
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    public void closeActivity() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            // The WebView is detached from its parent and emptied before destroy is called.
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            // pauseTimers pauses timers for every WebView in the process, not only this one, and
            // onResume turns them back on.
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }
}
