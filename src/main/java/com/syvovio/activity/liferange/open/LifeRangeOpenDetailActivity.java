/*
 * Shows the post described by the BBSView intent extra in a WebView, loaded either from the app's
 * assets or from a remote URL. Native controls around the page handle back, favoriting, replying
 * and sharing. The page reaches the activity through the BBSInterface JavaScript bridge, which
 * also gets the handler that shows or hides the loading dialog. The activity calls back into the
 * page through javascript: URLs on app.eventHandler. The post's ID and CID feed the favor, reply
 * and share requests. A reply with pictures first uploads each image and is posted only when every
 * upload has returned. The collected flag picks both the favor request sent and the result
 * returned on finish.
 */
package com.syvovio.activity.liferange.open;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.LifeRangeApiClient;
import cn.syvovio.chcare.core.webapi.bean.BBSReplyView;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.web.WebViewUrlActivity;
import com.syvovio.activity.widget.ExpressionInputPopup;
import com.syvovio.activity.widget.ShareHelper;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LifeRangeOpenDetailActivity extends DataLoadingActivity implements View.OnClickListener {
    @ViewInject(value = R.id.wb)
    private WebView webView;
    @ViewInject(value = R.id.type_title)
    private TextView mTitle;
    @ViewInject(value = R.id.collect_txt)
    private TextView mCollectTxt;
    @ViewInject(value = R.id.collect_img)
    private ImageView mCollectImg;
    @ViewInject(value = R.id.layout)
    private LinearLayout mBottomLay;
    @ViewInject(value = R.id.share_layout)
    private LinearLayout mShareLay;
    @ViewInject(value = R.id.liferange_layout)
    private RelativeLayout mLayout;
    @ViewInject(value = R.id.addreply)
    private TextView mAddReply;
    @ViewInject(value = R.id.btn_back)
    private ImageButton mBackBtn;
    @ViewInject(value = R.id.collect_layout)
    private LinearLayout mCollectLay;

    /**
     * Client for the favor and reply requests; picUploader below uploads reply images.
     */
    protected LifeRangeApiClient serverApi = (LifeRangeApiClient) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_LIFERANGE_SERVER);
    /**
     * Passed to the JavaScript bridge and matched again in onActivityResult to refresh a reply
     * floor.
     */
    private final int replyRequestCode = 11103;
    private String shareUrl;
    private String url;
    /**
     * 0 selects the Recommend endpoints and share page; every other value, including the default
     * -1, selects the Thread ones.
     */
    private int type = -1;
    private BBSView bbsView = new BBSView();
    private Handler uiHandler = new Handler();
    private ShareHelper shareHelper;
    /**
     * Starts true. While it is true, the favor button sends addFavor, and a success sets it false.
     */
    private boolean collected = true;
    private ExpressionInputPopup picPicker;
    private AppManagerApi picUploader = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);

    /**
     * Collects the server paths of one reply's uploaded images. It is cleared at the start of each
     * picture submit and filled in the order the responses arrive.
     */
    private List<String> uploadedPics = new ArrayList<>();

    /**
     * Given to the JavaScript bridge: arg1 0 hides the loading dialog, 1 shows it, and any other
     * value is ignored. Exceptions, such as the window already being gone, are swallowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.arg1) {
                    case 0:
                        dismissLoadingDialog();
                        break;
                    case 1:
                        showLoadingDialog();
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        setContentView(R.layout.lf_detail);
        // initData must run first, because initWebView reads url, type and bbsView from it.
        initData();
        initWebView();
    }

    private void initData() {
        try {
            Intent intent = getIntent();
            url = intent.getStringExtra("url");
            type = intent.getIntExtra("LTYPE", -1);
            Serializable data = intent.getSerializableExtra("BBSView");
            if (data != null) {
                bbsView = (BBSView) data;
                String content = bbsView.getContent();
                String pics = bbsView.getPics();
                // Sharing is enabled if the post has either text or pictures. Without a BBSView
                // extra the share layout keeps its layout defaults and gets no listener.
                if (content != null || pics != null) {
                    mShareLay.setOnClickListener(this);
                } else {
                    mShareLay.setVisibility(View.INVISIBLE);
                }
            }
            mBackBtn.setOnClickListener(this);
            mAddReply.setOnClickListener(this);
            mCollectLay.setOnClickListener(this);
            mTitle.setOnClickListener(this);
            shareHelper = new ShareHelper(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initWebView() {
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            BbsWebInterface bbsWebInterface = new BbsWebInterface(this, webView, handler);
            bbsWebInterface.setContentType(type);
            bbsWebInterface.setRequestCode(replyRequestCode);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //设置点击网页中的超链接仍打开该应用内置浏览器
                    Intent intent = new Intent(LifeRangeOpenDetailActivity.this, WebViewUrlActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    ToastUtil.show(R.string.err_net_connected);
                    dismissLoadingDialog();
                    try {
                        webView.stopLoading();
                        webView.clearView();
                    } catch (Exception ex) {

                    }
                    if (webView.canGoBack())
                        webView.goBack();
                }
            });
            webView.addJavascriptInterface(bbsWebInterface, "BBSInterface");
            // Any URL not starting with "http" is taken as a path inside the app's assets. The
            // share link then points to a fixed public page built from the post ids: for ID 5 and
            // CID 2 the fragment is TID=5&CID=2&mhomechannel=0. A null url extra throws here, and
            // the catch skips the rest of the setup.
            if (url.indexOf("http") != 0) {
                url = "file:///android_asset" + url;
                if (type != 0) {
                    shareUrl = "http://life.example/share/Circle/" +
                            "html/threadDetail.html#" +
                            "TID=" + bbsView.getID() + "&CID=" + bbsView.getCID() +
                            "&mhomechannel=0";
                } else {
                    shareUrl = "http://life.example/share/Recommend/" +
                            "html/detail.html#" +
                            "TID=" + bbsView.getID() + "&CID=" + bbsView.getCID() +
                            "&mhomechannel=0";
                }

            } else {
                shareUrl = url;
            }
            webView.loadUrl(url);
            // Returns true for every key event, so the WebView consumes all keys. Back goes
            // through page history first and finishes the activity only when there is none.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            // isBack is false, so with collected true no result is set.
                            finishWithResult(collected, false);
                        }
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both callbacks hand the Weibo share flow's state to the share helper across the activity
        // being recreated or re-delivered.
        if (shareHelper != null)
            shareHelper.handleWeiboIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (shareHelper != null)
            shareHelper.handleWeiboResponse(intent);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_back:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finishWithResult(collected, false);
                    }
                    break;
                case R.id.type_title:
                    if (webView != null)
                        webView.loadUrl("javascript:app.eventHandler('scrollTop')");
                    break;
                case R.id.collect_layout:
                    toggleFavor(collected);
                    break;
                case R.id.addreply:
                    // A reply needs both ids positive. Without a BBSView extra the default object
                    // is used, and whether it passes depends on its default ids.
                    if (bbsView.getID() > 0 && bbsView.getCID() > 0) {
                        showReplyInput(bbsView.getID(), bbsView.getCID());
                    }
                    break;
                case R.id.share_layout:
                    share();
                    break;
            }
        } catch (Exception ex) {
            Logger.logError(this, ex.getMessage());
        }
    }

    /**
     * Does nothing until initWebView has set shareUrl. A post without a title uses the first 20
     * characters of its content: 35 characters give 20, and 12 characters are used whole.
     */
    private void share() {
        if (shareUrl != null) {
            String title = bbsView.getTitle();
            if ((title == null || title.length() < 1) && bbsView.getContent() != null) {
                int i = bbsView.getContent().length();
                title = bbsView.getContent().substring(0, i > 20 ? 20 : i);
            }
            shareHelper.setTitle(title);
            shareHelper.setShareText(bbsView.getContent());
            String pics = bbsView.getPics();
            ArrayList<String> imgUrls = null;
            if (pics != null && pics.trim().length() > 0) {
                // Pictures are stored as one '|'-separated string; "a.jpg||b.jpg" yields two URLs,
                // because buildPicUrl drops the blank middle entry. setImagePaths is called only
                // when the post has pictures.
                String[] pics2 = pics.split("\\|");
                if (pics2 != null && pics2.length != 0) {
                    imgUrls = new ArrayList<>(pics2.length);
                    for (String s : pics2) {
                        s = buildPicUrl(s);
                        if (s != null)
                            imgUrls.add(s);
                    }
                    shareHelper.setImagePaths(imgUrls);
                }
            }
            shareHelper.setAppUrl(shareUrl);
            shareHelper.setUseWebpage(true);
            shareHelper.showPopup();
        }
    }

    /**
     * Returns null for a blank entry. If building fails, it returns whatever url held at that
     * point, so the raw path is returned when the build itself throws.
     */
    private String buildPicUrl(String url) {
        try {
            if (url == null || url.trim().length() < 1)
                return null;
            url = BitmapUtils.buildFileUrl(url, false);
            url += "&quality=1";
            Logger.logError(this, "    " + url);
            return url;
        } catch (Exception ex) {
            Logger.logError(this, ex.getMessage());
        }
        return url;
    }

    /**
     * A false isRecommon returns RESULT_OK with the Tid extra. A true isRecommon with isBack
     * returns RESULT_CANCELED with the extra. With isRecommon true and isBack false, no result is
     * set, so the caller gets Android's default canceled result without data.
     */
    public void finishWithResult(boolean isRecommon, boolean isBack) {
        Intent intent = new Intent();
        intent.putExtra("Tid", bbsView.getID());
        if (!isRecommon) {//未收藏
            setResult(RESULT_OK, intent);
        } else if (isBack) {//已收藏
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    /**
     * Receives the current collected flag, so true adds a favor and false removes one. The flag
     * and the view change only after the server reports success.
     */
    private void toggleFavor(boolean added) {
        if (added) {
            addFavor();
        } else {
            removeFavor();
        }
    }

    /**
     * Builds an endpoint under Recommend/ for type 0 and under Thread/ otherwise, for example
     * Thread/Reply.
     */
    private String buildApiUrl(String command) {
        if (type != 0)
            return ApiConfig.getBaseUrl() + "Thread/" + command;
        else
            return ApiConfig.getBaseUrl() + "Recommend/" + command;
    }

    private void addFavor() {
        String url = "";
        // Builds the same Favor endpoint as buildApiUrl, plus id and cid query parameters.
        if (type != 0)
            url = ApiConfig.getBaseUrl() + "Thread/Favor?id=" +
                    bbsView.getID() + "&cid=" + bbsView.getCID();
        else
            url = ApiConfig.getBaseUrl() + "Recommend/Favor?id=" +
                    bbsView.getID() + "&cid=" + bbsView.getCID();
        serverApi.addFavor(bbsView.getID(), bbsView.getCID(), url, new ResponseHandler<String>() {
            @Override
            public String parseResponse(ResponseBean<?> response, ApiRequest request) {
                // A state of zero or more counts as success. On failure, neither the flag nor the
                // label changes.
                if (response.getState() >= 0) {
                    // Shows the "收藏" label and drawable level 0, then clears the flag, so the next
                    // tap calls removeFavor.
                    updateCollectView(false);
                    collected = false;
                }
                return null;
            }
        });
    }

    private void removeFavor() {
        serverApi.removeFavor(bbsView.getID(), bbsView.getCID(), buildApiUrl("Favor"), new ResponseHandler<String>() {
            @Override
            public String parseResponse(ResponseBean<?> response, ApiRequest request) {
                if (response.getState() >= 0) {
                    updateCollectView(true);
                    collected = true;
                }
                return null;
            }
        });
    }

    private void showReplyInput(int Tid, int Cid) {
        final BBSReplyView reply = new BBSReplyView();
        reply.setTID(Tid);
        reply.setCID(Cid);
        try {
            // The popup and its send listener are created once, on the first call. The listener
            // keeps the reply object from that call, and later calls only reset the hint.
            if (picPicker == null) {
                picPicker = new ExpressionInputPopup(this, uiHandler, true, new ExpressionInputPopup.SendListener() {
                    @Override
                    public void onSend(Editable content) {
                        // A reply is sent if there is text or at least one selected image. Pics
                        // set to null means no images, and "" marks that uploads are still needed.
                        boolean post = false;
                        if (content != null) {
                            post = true;
                            reply.setContent(content.toString().trim());
                        }
                        if (EmptyUtils.isEmptyCollection(picPicker.getSelectedImages())) {
                            reply.setPics(null);
                        } else {
                            reply.setPics("");
                            post = true;
                        }
                        if (post) {
                            submitReply(reply);
                        }
                    }
                });
            }
            picPicker.resetHint();
        } catch (Exception ex) {
            Logger.logError(this, ex.getMessage());
        }
    }

    private void submitReply(final BBSReplyView reply) {
        try {
            showLoadingDialog();
            // A text-only reply is posted at once with an empty pics string.
            if (reply.getPics() == null) {
                reply.setPics("");
                postReply(reply);
            } else {
                uploadedPics.clear();
                // Each selected image is uploaded in parallel. The reply is posted only after
                // exactly picCount successful responses.
                final int picCount = picPicker.getSelectedImages().size();
                for (String p : picPicker.getSelectedImages()) {
                    picUploader.uploadFileAsync(p, "", true, new ResponseHandler<String>() {
                        @Override
                        public String parseResponse(ResponseBean<?> response, ApiRequest request) {
                            boolean success = false;
                            try {
                                if (response.getData() != null && response.getState() >= 0) {
                                    uploadedPics.add(response.getData().toString());
                                    // The paths are joined with a leading separator that is then
                                    // cut off: paths a and b give "|a|b", which becomes "a|b".
                                    if (uploadedPics.size() == picCount) {
                                        String uploaded = new String();
                                        for (String u : uploadedPics) {
                                            uploaded += "|" + u;
                                        }
                                        reply.setPics(uploaded.substring(1));
                                        picPicker.clearSelectedImages();
                                        postReply(reply);
                                    }
                                    success = true;
                                }
                            } catch (Exception e) {
                                Logger.logException(this, e);
                            }
                            // A failed upload hides the loading dialog and shows a toast, while
                            // the other uploads carry on. With one upload failed, the count never
                            // reaches picCount, so the reply is not posted.
                            if (!success) {
                                dismissLoadingDialog();
                                ToastUtil.show("回复失败");
                            }
                            return null;
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postReply(BBSReplyView report) {
        serverApi.postReply(report, buildApiUrl("Reply"), new ResponseHandler<String>() {
            @Override
            public String parseResponse(ResponseBean<?> response, ApiRequest request) {
                // The loading dialog is closed before the result is checked, so it closes on both
                // success and failure.
                dismissLoadingDialog();
                if (response.getData() != null && response.getState() >= 0) {
                    BBSReplyView bbsReplyView = (BBSReplyView) response.getData();
                    // Tells the page script a reply was added. The toast adds the coin message
                    // only when the reply earned non-zero exp.
                    webView.loadUrl("javascript:app.eventHandler('addreply')");
                    ToastUtil.show(bbsReplyView.getExp() != 0 ? "回复成功!" + getString(R.string.coin_num_add, bbsReplyView.getExp()) : "回复成功!");
                } else {
                    ToastUtil.show("回复失败!");
                }
                return null;
            }
        });
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        switch (i) {
            case replyRequestCode:
                if (i2 == RESULT_OK && intent != null) {
                    String ID = intent.getStringExtra("ID");
                    Logger.logError(this, "" + ID);
                    // Asks the page to refresh the reply floor with the returned ID, which is
                    // passed with a space on each side.
                    webView.loadUrl("javascript:app.eventHandler('refreshfloor', ' " + ID + " ' )");
                }
                break;
            // Both codes return images for the reply popup. An intent carries the picked list. A
            // null intent is treated as a camera shot, appended to the current selection only if
            // at most 3 are already chosen, so at most 4 images result.
            case 19001:
            case 19002:
                if (picPicker != null) {
                    List<String> mSelectPath = new ArrayList<>();
                    if (i2 == RESULT_OK) {
                        if (intent != null) {
                            mSelectPath = intent.getStringArrayListExtra("select_pic_list");
                        } else if (picPicker.getSelectedImages().size() <= 3) {
                            mSelectPath = picPicker.getSelectedImages();
                            mSelectPath.add(picPicker.getImagePicker().getCameraUri().getPath());
                        } else {
                            ToastUtil.show(getString(R.string.add_photo_over_msg, 4));
                        }
                    }
                    // An empty or null result leaves the popup's selection as it was.
                    if (!EmptyUtils.isEmptyCollection(mSelectPath)) {
                        picPicker.setSelectedImages(mSelectPath);
                    }
                }
                break;
            default:
                // Any other request code also tells the page a reply was added, then forwards the
                // result to the share helper's Tencent handling.
                webView.loadUrl("javascript:app.eventHandler('addreply')");
                //分享
                this.shareHelper.onTencentResult(i, i2, intent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is removed from its parent and its children before destroy() is called.
        mLayout.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        if (shareHelper != null)
            shareHelper.releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            // pauseTimers and resumeTimers act on every WebView in the process, not just this one.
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

    /**
     * Public entry point that shows the bottom bar and sets both the flag and the label from the
     * given state.
     */
    public void showCollectState(boolean collected) {
        mBottomLay.setVisibility(View.VISIBLE);
        this.collected = collected;
        updateCollectView(collected);
    }

    private void updateCollectView(boolean collected) {
        if (collected) {
            // The collect image's drawable is switched by level: 1 goes with "已收藏" and 0 goes with
            // "收藏".
            mCollectImg.getDrawable().setLevel(1);
            mCollectTxt.setText("已收藏");
        } else {
            mCollectImg.getDrawable().setLevel(0);
            mCollectTxt.setText("收藏");
        }
    }
}
