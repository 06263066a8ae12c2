/*
 * Shows a web page in a WebView under a header bar, optionally with pull-to-refresh, and links the
 * page to native screens. onInit reads the intent extras and picks a layout from the title.
 * setupHeader then wires the header buttons, turns a relative URL into an asset path and finds the
 * WebView; setupWebView installs the JavaScript bridge, navigation and back handling, and loads
 * the page, so it must run second. The bridge posts messages to the shared handler to drive the
 * loading dialog and the refresh state. Results from native screens are passed back into the page
 * as javascript:app.eventHandler calls.
 */
package com.syvovio.activity.liferange.open;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.syvovio.chcare.core.webapi.bean.BBSView;

import com.syvovio.activity.MainLifeViewOpen;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.liferange.LifeRangeDetailActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.web.WebViewUrlActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.mall.view.PullToRefreshLayout;
import com.syvovio.common.Logger;
import com.syvovio.network.NetworkUtil;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class LifeRangeOpenListActivity extends DataLoadingActivity implements View.OnClickListener {
    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout titleLayout;
    private PullToRefreshLayout pullLayout;

    private String url;
    private String title;
    /**
     * Stays -1 when the extra is missing; a real thread needs both tid and cid, as checked in
     * onInit.
     */
    private int tid;
    private int cid;
    private WebView webView;
    /**
     * Both request codes are constant finals, so they can be used as case labels in
     * onActivityResult. requestCodeDetail is handed to the bridge, so detail screens the page
     * opens report back here.
     */
    private final int requestCodePublish = 11101;
    private final int requestCodeDetail = 11102;

    private boolean hasBbsIds = false;
    /**
     * Set by onPageFinished and never cleared; after the first load, pull-to-refresh asks the page
     * to refresh instead of reloading it.
     */
    private boolean pageLoaded = false;

    // 是否在【笔记收藏】页面
    private boolean isFavorite = false;

    /**
     * Message what 0 shows the loading dialog, or hides it when arg1 is 0; what 1 passes arg1 to
     * setRefreshState. On layouts without a refresh view pullLayout is null, and the exception
     * this throws is swallowed here.
     */
    private Handler handler = new Handler() {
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
                        setRefreshState(msg.arg1);
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        tid = intent.getIntExtra("Tid", -1);
        cid = intent.getIntExtra("Cid", -1);

        // Not used by this screen itself; only forwarded to the bridge.
        int contentType = intent.getIntExtra("LTYPE", -1);

        hasBbsIds = tid != -1 && cid != -1;
        boolean addNote = intent.getBooleanExtra("addNote", false);

        // Choosing the layout: a title containing the favourites string sets isFavorite, and that
        // or the settings string selects the layout without pull-to-refresh. A null title keeps
        // the pull layout.
        int layoutId = R.layout.webview_title_pull;
        if (title != null) {
            if (title.contains(getResources().getText(R.string.life_note_comm))) {
                isFavorite = true;
            }
            if (isFavorite||title.contains(getResources().getText(R.string.setting_app))) {
                // 笔记收藏 和 我的设置 页面均为非下拉刷新页面
                layoutId = R.layout.webview_title;
            }

        }
        // Must come before setupHeader and setupWebView, which look up views in this layout.
        setContentView(layoutId);
        setupHeader(addNote);
        setupWebView(contentType);
    }

    /** 设置头部内容 */
    private void setupHeader(boolean isAddNote) {
        try {
            // In add-note mode the right button shows the add icon; its click listener is attached
            // below for every branch.
            if (isAddNote) {
                titleLayout.getmBtnRt().setBackgroundResource(R.drawable.btn_add_selector);
                titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
            } else {
                if (hasBbsIds) {
                    titleLayout.getmBtnRt().setOnClickListener(this);
                    titleLayout.getmBtnRt().setText(R.string.life_orgnote);
                    titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
                } else {
                    titleLayout.getmBtnRt().setVisibility(View.GONE);
                }
            }
            // Attached even when the button is GONE, so any later visibility change still reaches
            // onClick.
            titleLayout.getmBtnRt().setOnClickListener(this);
            titleLayout.getmBtnBack().setOnClickListener(this);

            if (title != null) {

                titleLayout.getmTitleView().setText(title);
                titleLayout.getmTitleView().setOnClickListener(this);
            }

            // 非网络地址按本地资源加载
            if (url.indexOf("http") != 0) {
                this.url = "file:///android_asset" + url;
            }

            // Only the pull layout has refresh_view; with the plain layout v is null and
            // pullLayout stays null.
            View v = findViewById(R.id.refresh_view);
            if (v != null) {
                pullLayout = (PullToRefreshLayout) v;
                pullLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() { // 刷新
                        if (NetworkUtil.isAvailable(LifeRangeOpenListActivity.this)) {
                            // Once loaded, the page's own JavaScript handles
                            // 'refreshAfterRefresh'; before that, a full reload is the only way to
                            // retry.
                            if (pageLoaded) {
                                webView.loadUrl("javascript:app.eventHandler('refreshAfterRefresh')");
                            } else {
                                webView.reload();
                            }

                        } else {
                            // Offline: close the dialog, show the error toast and end the pull
                            // gesture with state 1.
                            try {
                                dismissLoadingDialog();
                                ToastUtil.show(R.string.err_net_connected);
                                pullLayout.refreshFinished(1);
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onLoadMore() { // 加载更多

                    }
                });
            }

            webView = (WebView) findViewById(R.id.wb);

        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    /** 加载网页 */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupWebView(final int contentType) {
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            BbsWebInterface webI = new BbsWebInterface(this, webView, handler);
            webI.setContentType(contentType);
            webI.setRequestCode(requestCodeDetail);
            // Returning true stops the WebView from following links: every navigation the page
            // starts opens in a new WebViewUrlActivity.
            webView.setWebViewClient(new WebViewClient() { // 设置前端页面跳转事件
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        String url) {
                    Intent intent = new Intent(LifeRangeOpenListActivity.this, WebViewUrlActivity.class);
                    intent.putExtra("url", url);
                   startActivity(intent);

                    return true;
                }

                public void onPageFinished(WebView view, String url) {
                    pageLoaded = true;
                    super.onPageFinished(view, url);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    ToastUtil.show(R.string.err_net_connected);
                    dismissLoadingDialog();
                    try {
                        webView.stopLoading();
                        webView.clearView();
                    } catch (Exception e) {

                    }
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
            // Downloads go to an ACTION_VIEW intent; if nothing can handle it, the exception is
            // ignored.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                }
            });
            // Registered before loadUrl so the first page load can already reach BBSInterface.
            webView.addJavascriptInterface(webI, "BBSInterface");
           Log.e("hyn",url);
            webView.loadUrl(url);
            // Returning true for every back-key event consumes both down and up, but work is only
            // done on down, so one press moves back once or exits.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            exitPage();
                        }
                    }
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    /**
     * 设置刷新状态
     */
    public void setRefreshState(final int state) throws Exception {
        // Only 0 and 1 are passed to refreshFinished; other values are ignored. The offline path
        // uses 1 together with the error toast.
        if (state == 0) {
            pullLayout.refreshFinished(0);
        }
        else if (state == 1) {
            pullLayout.refreshFinished(1);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // Tapping the title asks the page to scroll to the top.
                case R.id.header_titletxt:// 头部title事件
                    if (webView != null) {
                        webView.loadUrl("javascript:app.eventHandler('scrollTop')");
                    }

                    break;
                case R.id.header_btnback:// 头部返回事件
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    exitPage();
                }

                    break;
                case R.id.header_btnrt: // 头部右侧按钮事件
                    // With thread ids, opens the thread detail, e.g. tid 42 and cid 7 give
                    // "/Circle/html/threadDetail.html?ID=42&CID=7". This screen then finishes, so
                    // Back from the detail does not return here.
                    if (hasBbsIds) {
                        StringBuffer detailUrl = new StringBuffer();
                        detailUrl.append("/Circle/html/threadDetail.html?ID=").append(tid).append("&CID=").append(cid);

                        BBSView bbsView = new BBSView();
                        bbsView.setID(tid);
                        bbsView.setCID(cid);


                        Intent intent = new Intent(this, LifeRangeDetailActivity.class);
                        intent.putExtra("url", detailUrl.toString());
                        intent.putExtra("LTYPE", 1);
                        intent.putExtra("BBSView", bbsView);
                        startActivity(intent);
                        finish(); // 取消本页面
                    } else {
                        // 新建帖子
                        Intent intent = new Intent(this, PublishOpenNoteActivity.class);
                        // Otherwise opens the publish screen. A CID in the current URL fixes the
                        // category (class_btn_clickable false), with the title as its name. This
                        // local cid hides the int field.
                        String cid = parseUrlParams(url).get("CID");
                        if (cid != null) {
                            intent.putExtra("class_btn_clickable", false);
                            intent.putExtra("CID", cid);
                            intent.putExtra("CName", title);
                        }
                        startActivityForResult(intent, requestCodePublish);
                    }
                    break;
            }

        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }

    }

    /**
     * 退出
     */
    public void exitPage() {
        // The favourites page hands the ID from its URL query back to the caller with RESULT_OK;
        // other pages return RESULT_CANCELED.
        if (isFavorite) {
            String id = parseUrlParams(url).get("ID");
            Intent intent = new Intent();
            intent.putExtra("ID", id);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();

    }

    /**
     * 解析url中的参数
     **/
    private Map<String, String> parseUrlParams(String url) {
        Map<String, String> param = new HashMap<String, String>();
        try {
            String[] urls = url.split("\\?");
            if (urls.length >= 2) {
                url = urls[1];
            }

            String[] arr = url.split("&");
            for (String s : arr) {
                String[] params = s.split("=");
                int n = params.length;
                if (n >= 2) {
                    param.put(params[0], URLDecoder.decode(params[1], "UTF-8"));
                }
            }

        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
        return param;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
        super.onActivityResult(requestCode, resultCode, arg2);
        switch (requestCode) {
            case requestCodePublish: // 发表成功
                // The published post is escaped and passed to 'refreshAfterPut' with a space on
                // each side inside the quotes. A null extra reaches the page as the text "null"
                // through String.valueOf.
                if (resultCode == RESULT_OK && arg2 != null) {
                    String bbs = arg2.getStringExtra("bbs");
                        webView.loadUrl("javascript:app.eventHandler('refreshAfterPut', ' " + MainLifeViewOpen.escapeJsString(String.valueOf(bbs)) + " ' )");


                }
                break;

            case requestCodeDetail: // 详情页返回

                if (arg2 != null) {
                    try {
                        // The page always gets 'refreshAfterDelete' with the returned Tid (default
                        // -1). A favourites page does this on RESULT_OK, other pages on
                        // RESULT_CANCELED.
                        int delTid = arg2.getIntExtra("Tid", -1);

                        if (resultCode == RESULT_OK && title.contains("收藏")) { // 此页面为收藏页面

                            webView.loadUrl("javascript:app.eventHandler('refreshAfterDelete', '" + delTid + "' )");
                        } else if (resultCode == RESULT_CANCELED && !title.contains("收藏")) {
                            // 此页面不是收藏页面
                            webView.loadUrl("javascript:app.eventHandler('refreshAfterDelete', '" + delTid + "' )");
                        }
                    } catch (Exception e) {
                        Logger.logError(this, e.getMessage());
                    }
                }

                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is detached from its parent before destroy() so no view still holds it
            // once it is destroyed.
            ViewParent parent = webView.getParent();
            if(ViewGroup.class.isInstance(parent)){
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
            // pauseTimers works on every WebView in the process, not just this one; onResume calls
            // resumeTimers to undo it.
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
