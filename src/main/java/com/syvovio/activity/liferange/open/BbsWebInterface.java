/*
 * Bridges a forum-style web page shown in a WebView to native Android screens and to the
 * life-range API client. Methods marked @JavascriptInterface are called by page script; they pack
 * their arguments into Message objects and pass them to BbsMessageHandler, which switches on the
 * what code to open activities, show dialogs or push script back into the page. Deletes and
 * sub-replies go through LifeRangeApiClient with ResponseHandler callbacks that toast the outcome
 * and call app.eventHandler in the page through runJavascript. Shared state is replyDraft (filled
 * by the page, sent by the reply popup), selectedReply (target of the delete dialog and the
 * copy/delete menu), and contentType and requestCode, which the setters should fill before the
 * page calls in.
 */
package com.syvovio.activity.liferange.open;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.LifeRangeApiClient;
import cn.syvovio.chcare.core.webapi.bean.BBSSubReplyView;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.familydiary.DiaryPhotoDetail;
import com.syvovio.activity.util.DialogHelper;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.ExpressionInputPopup;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BbsWebInterface {

    /**
     * Runs on the looper of the thread that created the enclosing instance, because uiHandler is
     * built with the no-argument Handler constructor. The instance therefore has to be created on
     * a thread with a looper, normally the main thread, so that activity, dialog and WebView work
     * happens there rather than on the thread WebView uses for bridge calls.
     */
    private class BbsMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                // The window is measured from the last handled message of any type, and only a
                // repeat of the same what is dropped. With 107 at t=0, another 107 at 800 ms is
                // dropped, 108 at 900 ms is handled, and 107 at 1000 ms is handled because the
                // last what is now 108. This applies to every case below, including 102, which
                // injects a new sub-reply into the page.
                long now = System.currentTimeMillis();
                // Messages of the same type arriving within one second of the last handled one are ignored.
                if (msg.what == lastMessageWhat && (now - lastMessageTime) <= 1000)
                    return;
                lastMessageTime = now;
                lastMessageWhat = msg.what;
                switch (msg.what) {
                    // Raised by CheckState for state -15. The dialog is only built while the
                    // activity is still alive, and any failure is logged rather than thrown.
                    case R.string.login_other_alertinfo: {
                        try {
                            if (activity != null && !activity.isFinishing()) {
                                Dialog dialog = DialogHelper.createOtherLoginDialog(activity,
                                        R.string.login_other_alertinfo);
                                activity.prepareDialog(dialog, false);
                                dialog.show();
                            }
                        } catch (Exception e) {
                            Logger.logDebug(this, e.getMessage());
                        }
                        break;
                    }
                    // Delete requests from the page carry the id and CID in arg1 and arg2. 109
                    // opens the dialog in favor-removal mode and 108 in content-deletion mode.
                    case 109: {
                        showDeleteDialog(msg.arg1, msg.arg2, false);
                    }
                    break;
                    case 108: {
                        showDeleteDialog(msg.arg1, msg.arg2, true);
                    }
                    break;
                    // Queued by AddSubReplyViewToReply after replyDraft is filled, so the popup
                    // shows the name just set.
                    case 107: {
                        showReplyDialog();
                    }
                    break;
                    // obj is the Boolean boxed by SetIsFavor; on any other activity type the
                    // message has no effect.
                    case 106: {
                        if (LifeRangeOpenDetailActivity.class.isInstance(activity)) {
                            ((LifeRangeOpenDetailActivity) activity)
                                    .showCollectState((Boolean) msg.obj);
                        }
                    }
                    break;
                    // Opens the detail screen for a BBSView built by GetSkipDetailByUrlMore. It
                    // passes the address both as url and inside the object, plus the current
                    // contentType, and results come back to the activity under requestCode.
                    case 105: {
                        if (msg.obj != null) {
                            Intent intent = new Intent(activity,
                                    LifeRangeOpenDetailActivity.class);
                            BBSView bbsView = (BBSView) msg.obj;
                            intent.putExtra("url", bbsView.getAddress());
                            intent.putExtra("BBSView", bbsView);
                            intent.putExtra("LTYPE", contentType);
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                    break;
                    // Opens the list screen from GetSkipView's bundle. arg1 equal to 1 sets
                    // addNote true; any other flag sets it false.
                    case 104: {
                        Bundle data = msg.getData();
                        Intent it = new Intent(activity, LifeRangeOpenListActivity.class);
                        it.putExtra("url", data.getString("url"));
                        it.putExtra("title", data.getString("title"));
                        it.putExtra("LTYPE", contentType);
                        if (msg.arg1 == 1) {
                            it.putExtra("addNote", true);
                        } else {
                            it.putExtra("addNote", false);
                        }
                        activity.startActivityForResult(it, requestCode);
                    }
                    break;
                    // obj is the ArrayList built by ShowImage, and arg1 goes through unchanged as
                    // the viewer's starting position.
                    case 103: {
                        if (msg.obj != null) {
                            Intent it = new Intent(activity, DiaryPhotoDetail.class);
                            it.putExtra("CurrentPos", msg.arg1);
                            it.putStringArrayListExtra("PicList", (ArrayList<String>) msg.obj);
                            activity.startActivity(it);
                        }
                    }
                    break;
                    // Long-press on a reply opens or closes the copy/delete menu for the
                    // BBSSubReplyView built by OnLongClickCopyAndDel.
                    case 111: {
                        if (msg.obj != null) {
                            showCopyDeleteMenu((BBSSubReplyView) msg.obj);
                        }
                    }
                    break;
                    // obj is the Gson JSON of a reply just posted. It is escaped before going
                    // between single quotes so that quotes or line breaks in user text cannot end
                    // the string literal. The literal carries one space on each side of the JSON.
                    case 102: {
                        if (msg.obj != null) {
                            String strReply = "javascript:app.eventHandler('addsubreply' , ' "
                                    + escapeJsString(String.valueOf(msg.obj))
                                    + " ' )";
                            runJavascript(strReply);
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                Logger.logError(this, e);

            }

        }
    }

    /**
     * Dates in reply objects are written in this pattern when a posted reply is serialized for the
     * page.
     */
    protected final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Shared client for the favor, delete and reply calls; its base URL is also what GetHost
     * reports.
     */
    protected LifeRangeApiClient apiClient = (LifeRangeApiClient) ApiServerProvider.ApiClientFactory
            .getInstance().getServer(ApiServerProvider.ServerType.CHCARE_LIFERANGE_SERVER);
    private Handler uiHandler = new BbsMessageHandler();
    /**
     * Request code passed to startActivityForResult for both the detail screen and the list
     * screen; setRequestCode replaces it.
     */
    private int requestCode = 11102;
    private DataLoadingActivity activity;
    /**
     * Supplied by the host. DoShowDialog and RefreshState forward to it with what 0 and 1, and
     * both do nothing when it is null.
     */
    private Handler callbackHandler;
    private WebView webView;
    private ExpressionInputPopup replyDialog;
    private PopupWindow popupMenu;
    private ConfirmDialog deleteDialog;
    /**
     * Set by showDeleteDialog and by showCopyDeleteMenu, read by the delete dialog button and the
     * menu buttons, and cleared when the menu is dismissed.
     */
    private BBSSubReplyView selectedReply;
    /**
     * One object is reused for every reply. AddSubReplyViewToReply overwrites its ids and name,
     * the send action adds the content, and a successful send adds the id and user name; fields
     * not overwritten keep their values from the earlier reply.
     */
    private BBSSubReplyView replyDraft = new BBSSubReplyView();
    private long lastMessageTime = 0;
    private int lastMessageWhat = 0;
    /**
     * Stays -1 until setContentType is called. It is forwarded as LTYPE to the screens this class
     * opens and used to pick the API paths.
     */
    private int contentType = -1;

    /**
     * The Handler parameter is the host's handler and is stored as callbackHandler, separate from
     * the internal uiHandler field that drives BbsMessageHandler.
     */
    public BbsWebInterface(DataLoadingActivity activity, WebView webView, Handler uiHandler) {
        this.activity = activity;
        this.webView = webView;
        this.callbackHandler = uiHandler;
    }

    /**
     * Called by page script on a WebView thread, so it only records the reply target in replyDraft
     * and posts 107; the popup itself is built on the handler's thread.
     */
    @JavascriptInterface
    public void AddSubReplyViewToReply(int TID, int RID, int ReplyUID, int ReplySRID,
                                       String Name, int CID, int Exp) {
        replyDraft.setTID(TID);
        replyDraft.setRID(RID);
        // 当 前回复的楼层 为一级楼层时 没有存在回复的楼层。
        replyDraft.setReplyUID(ReplyUID < 0 ? null : ReplyUID);
        replyDraft.setRName(Name);
        // 当 前回复的楼层 为一级楼层时 没有存在回复的楼层。
        replyDraft.setReplySRID(ReplySRID < 0 ? null : ReplySRID);
        replyDraft.setCID(CID);
        Message msg = new Message();
        msg.what = 107;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void CheckState(int SResult) {
        Logger.logDebug(this, "state= " + SResult);
        if (SResult >= 0) {
            return;
        }
        switch (SResult) {
            case -3: {
                showToastById(R.string.err_login);
            }
            break;
            case -15: {
                Message msg = new Message();
                msg.what = R.string.login_other_alertinfo;
                uiHandler.sendMessage(msg);
            }
            break;
            // On a detail screen the activity is closed before the no-permission toast; elsewhere
            // only the toast is shown.
            case -12:
            case -7: {
                //无权操作!
                if (LifeRangeOpenDetailActivity.class.isInstance(activity)) {
                    activity.finish();
                }
                showToastById(R.string.err_opt_noright);
            }
            break;
            case -1: {
                showToastById(R.string.err_server_param);
            }
            break;
            // -2 is handled silently, while any unlisted negative code gets the same network-error
            // toast as -200 and -300.
            case -2:
                break;
            case -500:
            case -100: {
                showToastById(R.string.unable_get_data);
            }
            break;
            case -200:
            case -300: {
                showToastById(R.string.err_net_connected);
            }
            break;
            default: {
                showToastById(R.string.err_net_connected);
            }
            break;
        }
    }

    @JavascriptInterface
    public void DeleteFavor(int ID, int CID) {
        Message msg = new Message();
        msg.what = 109;
        msg.arg1 = ID;
        msg.arg2 = CID;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void DeleteNote(int ID, int CID) {
        Message msg = new Message();
        msg.what = 108;
        msg.arg1 = ID;
        msg.arg2 = CID;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void DoShowDialog(int state) {
        try {
            if (callbackHandler != null) {
                Message message = new Message();
                message.what = 0;
                message.arg1 = state;
                callbackHandler.sendMessage(message);
            }
        } catch (Exception e) {

        }
    }

    @JavascriptInterface
    public String GetHost() {
        URL host = null;
        try {
            host = new URL(apiClient.getBaseUrl(), "/api");
        } catch (Exception e) {
            Logger.logError(this, e);
        }
        return host.toString();
    }

    @JavascriptInterface
    public int GetMyUid() {
        return UserSession.CurrentFamilyCache.getCurrentUser() == null ? -1 : UserSession.CurrentFamilyCache.getCurrentUser().getID();
    }

    @JavascriptInterface
    public void GetSkipDetailByUrlMore(String thisUrl, int ID, int CID, String Title,
                                       String Pics, String Content) {
        Message msg = new Message();
        msg.what = 105;
        BBSView bbsView = new BBSView();
        bbsView.setCID(CID);
        bbsView.setID(ID);
        bbsView.setPics(Pics);
        bbsView.setContent(Content);
        bbsView.setTitle(Title);
        bbsView.setAddress(thisUrl);
        msg.obj = bbsView;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void GetSkipView(int NoteFlag, String SkipAddress, String SkipName) {
        Bundle mBundle = new Bundle();
        mBundle.putString("url", SkipAddress);
        mBundle.putString("title", SkipName);
        Message msg = new Message();
        msg.what = 104;
        msg.arg1 = NoteFlag;
        msg.setData(mBundle);
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public String GetToken() {
        return ApiConfig.getAccessToken();
    }

    @JavascriptInterface
    public void OnLongClickCopyAndDel(String contents, int CID, int TID, int RID, int SRID) {
        Message msg = new Message();
        msg.what = 111;
        BBSSubReplyView reply = new BBSSubReplyView();
        reply.setCID(CID);
        reply.setRID(RID);
        reply.setID(SRID);
        reply.setTID(TID);
        reply.setContent(contents);
        msg.obj = reply;
        uiHandler.sendMessage(msg);
    }


    @JavascriptInterface
    public void RefreshState(int state) {
        try {
            if (callbackHandler != null) {
                Logger.logDebug(this, "  " + state);
                Message message = new Message();
                message.what = 1;
                message.arg1 = state;
                callbackHandler.sendMessage(message);
            }
        } catch (Exception e) {
            Logger.logError(this, e);
        }
    }

    private static String escapeJsString(String value) {
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '\'' || c == '"' || c == '%' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                // Integer.toHexString gives no leading zeros, so the loop below pads the result to
                // four digits.
                String hex = Integer.toHexString(c);
                out.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    out.append('0');
                }
                out.append(hex);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Posts to uiHandler so that calls coming from bridge or API-callback code reach the WebView
     * on the handler's thread; a null script is ignored.
     */
    private void runJavascript(final String JSonStr) {
        Logger.logInfo(this, "callbackSuccess");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (JSonStr != null) {
                    webView.loadUrl(JSonStr);
                }
            }
        });
    }

    @JavascriptInterface
    public void SetIsFavor(boolean isFavor) {
        Logger.logDebug(this, "isfavor= " + isFavor);
        Message msg = new Message();
        msg.what = 106;
        msg.obj = isFavor;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void ShowImage(int CurrentId, String PicList) {
        String[] picUrls = PicList.split("\\|");
        if (picUrls == null || picUrls.length == 0)
            return;
        List<String> pics = new ArrayList<String>(picUrls.length);
        for (String pic : picUrls) {
            pics.add(pic);
        }
        Message msg = new Message();
        msg.what = 103;
        msg.obj = pics;
        msg.arg1 = CurrentId;
        uiHandler.sendMessage(msg);
    }

    /**
     * Also exposed to script, returning a fixed name for the bridge object.
     */
    @Override
    @JavascriptInterface
    public String toString() {
        return "BBSInterface";
    }

    /**
     * Resolves the string through the activity's resources, so the activity must be set.
     */
    private void showToastById(int strId) {
        ToastUtil.show(activity.getResources().getString(strId));
    }

    private void showToast(String message) {
        ToastUtil.show(message);
    }


    /**
     * The dialog is built once and then reused. Its button reads selectedReply when pressed, so
     * each call only replaces that object for the button to act on the newest target. A call while
     * the dialog is already showing still replaces the target, without reopening the dialog.
     */
    private void showDeleteDialog(int TID, int CID, boolean isContent) {
        try {
            selectedReply = new BBSSubReplyView();
            selectedReply.setTID(TID);
            selectedReply.setCID(CID);
            //1: 删除动态, 0: 删除收藏
            selectedReply.setTimestamp(isContent ? 1l : 0l);
            if (deleteDialog == null) {
                deleteDialog = new ConfirmDialog(activity, R.style.appdialog);
                deleteDialog
                        .setTitleRes(R.string.delete_anni_title)
                        .setMessage(R.string.delete_msg)
                        .setPositiveButton(R.string.delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Timestamp 1 sends a content delete through requestDeleteReply
                                // with isContent true; any other value removes the favor by TID
                                // and CID.
                                if (selectedReply.getTimestamp() == 1) {
                                    selectedReply.setTID(selectedReply.getTID());
                                    selectedReply.setCID(selectedReply.getCID());
                                    requestDeleteReply(selectedReply, true);
                                } else {
                                    requestDeleteFavor(selectedReply.getTID(), selectedReply.getCID());
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel_quxiao)
                        .show();
            } else if (!deleteDialog.isShowing()) {
                deleteDialog.show();
            }
        } catch (Exception e) {
            Logger.logDebug(this, e.getMessage());
        }

    }

    private void requestDeleteFavor(final int TID, final int CID) {

        // contentType 1 selects the Thread favor path; any other value, including the default -1,
        // selects Recommend. Both the client method and the url receive TID and CID.
        final String service = contentType == 1 ? ApiConfig.getBaseUrl() + "Thread/Favor" : ApiConfig.getBaseUrl() + "Recommend/Favor";
        final String url = service + "?id=" + TID + "&cid=" + CID;
        apiClient.favor(TID, CID, url, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                return saveResult(responseBean, request);
            }

            // A non-negative state means success. The page is told to refresh only when the
            // handler carries params, using the first one. The dialog is dismissed in either
            // outcome.
            public String saveResult(ResponseBean<?> responseBean, ApiRequest request) {
                if (responseBean.getState() >= 0) {
                    showToastById(R.string.delete_success);
                    if (this.params != null) {
                        runJavascript("javascript:app.eventHandler('refreshAfterDelete', '" + this.params[0] + "')");
                    }
                } else {
                    showToastById(R.string.delete_failed);
                }
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                return null;
            }
        });
    }

    /**
     * isContent is true when the call comes from the delete dialog and false when it comes from
     * the long-press menu.
     */
    private void requestDeleteReply(final BBSSubReplyView subReply, final boolean isContent) {
        apiClient.deleteSubReply(subReply, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                return saveResult(responseBean, request);
            }

            public String saveResult(ResponseBean<?> responseBean, ApiRequest request) {
                if (responseBean.getState() >= 0) {
                    showToastById(R.string.delete_success);
                    // Deleting content on a detail screen closes that screen with a result instead
                    // of patching the page.
                    if (isContent && LifeRangeOpenDetailActivity.class.isInstance(activity)) {
                        //当前删除的内容，并且为一级楼。
                        ((LifeRangeOpenDetailActivity) activity).finishWithResult(true, true);
                    } else {
                        //is sub_floor
                        int ID = subReply.getID();
                        // Flag 2 goes with the sub-reply id, or Flag 1 with RID when the id is
                        // below 1. For example, ID 0 and RID 37 produce
                        // eventHandler('afterDeleteContent',1 ,37).
                        int Flag = 2;
                        if (ID < 1) {
                            //is floor
                            Flag = 1;
                            ID = subReply.getRID();
                        }
                        runJavascript("javascript:app.eventHandler('afterDeleteContent'," + Flag + " ," + ID + ")");
                    }
                } else {
                    showToastById(R.string.delete_failed);
                }
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                return null;
            }
        });
    }

    /**
     * Opens the popup 100 ms later on uiHandler, and nothing opens once the activity is finishing.
     * The popup is created once and afterwards only re-shown with a hint naming the reply target.
     */
    private void showReplyDialog() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!activity.isFinishing()) {
                        if (replyDialog == null) {
                            replyDialog = new ExpressionInputPopup(activity, uiHandler, new ExpressionInputPopup.SendListener() {
                                @Override
                                public void onSend(Editable message) {
                                    if (message != null) {
                                        replyDraft.setContent(message.toString().trim());
                                        // contentType 0 posts to the Recommend sub-reply path;
                                        // every other value, including -1, uses Thread.
                                        final String service = contentType != 0 ? ApiConfig.getBaseUrl() + "Thread/Reply/Sub" : ApiConfig.getBaseUrl() + "Recommend/Reply/Sub";
                                        apiClient.replySub(replyDraft, service, new ResponseHandler() {
                                            @Override
                                            public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                                                return saveResult(responseBean, request);
                                            }

                                            public String saveResult(ResponseBean<?> responseBean, ApiRequest request) {
                                                // On success, the server's new reply id and the
                                                // user's nickname are copied into replyDraft,
                                                // falling back to the user's name when the nickname
                                                // is null. replyDraft is then serialized and sent as
                                                // 102 for the page to append.
                                                if (responseBean.getData() != null && responseBean.getState() >= 0) {
                                                    BBSSubReplyView reply = (BBSSubReplyView) responseBean.getData();
                                                    BBSSubReplyView sendReply = replyDraft;
                                                    sendReply.setID(reply.getID());
                                                    String nickName = UserSession.CurrentFamilyCache.getCurrentUser().getNickName();
                                                    nickName = nickName != null ? nickName : UserSession.CurrentFamilyCache.getCurrentUser().getName();
                                                    sendReply.setUName(nickName);
                                                    String strReply = gson.toJson(sendReply);
                                                    Message msg = new Message();
                                                    msg.what = 102;
                                                    msg.obj = strReply;
                                                    uiHandler.sendMessage(msg);
                                                    String toUid = "";
                                                    toUid += "回复成功!";
                                                    // The success toast gains a coin-count line only
                                                    // when the server reports a non-zero Exp.
                                                    if (reply.getExp() != 0) {
                                                        String str = CHApplication.getInstance().getString(R.string.coin_num_add, reply.getExp());
                                                        toUid += str;
                                                    }
                                                    showToast(toUid);
                                                } else {
                                                    showToast("回复失败!");
                                                }
                                                return null;
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        replyDialog.showHint("回复" + replyDraft.getRName());
                    }
                } catch (Exception e) {
                    Logger.logError(this, e);
                }
            }
        }, 100);
    }

    /**
     * Acts as a toggle: a long press while the menu is showing just closes it. Otherwise the
     * target is stored first, because createPopupMenu reads selectedReply to decide whether to
     * offer delete.
     */
    private void showCopyDeleteMenu(BBSSubReplyView reply) {
        try {
            if (popupMenu == null || !popupMenu.isShowing()) {
                selectedReply = reply;
                createPopupMenu().showAtLocation(webView, Gravity.CENTER,
                        0, 0);
                dimWindow();
            } else {
                dismissPopupMenu();
            }
        } catch (Exception e) {
            Logger.logError(this, e);
        }

    }

    @SuppressLint("InflateParams")
    private PopupWindow createPopupMenu() {
        int LayHeight = 0;
        // Has an effect only if a menu is still showing; dismissing runs the listener that clears
        // selectedReply.
        dismissPopupMenu();
        View layout = LayoutInflater.from(activity).inflate(R.layout.web_copy_delete, null);
        layout.findViewById(R.id.copy_btn).setOnClickListener(createMenuClickListener());
        if (selectedReply.getCID() > 0) {
            layout.findViewById(R.id.del_btn).setOnClickListener(createMenuClickListener());
            LayHeight = 80;
        } else {
            layout.findViewById(R.id.del_btn).setVisibility(View.GONE);
            LayHeight = 40;
        }
        int height = DisplayUtil.dpToPx(activity, LayHeight);
        if (popupMenu == null) {
            int width = DisplayUtil.dpToPx(activity, 120.0F);
            popupMenu = new PopupWindow(layout, width, height);
            // A background drawable is set so that outside touches can dismiss the popup.
            popupMenu.setBackgroundDrawable(new ColorDrawable());
            popupMenu.setOutsideTouchable(true);
            // Every dismissal, by button or by outside touch, clears the target and undoes
            // dimWindow.
            popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    selectedReply = null;
                    restoreWindow();
                }
            });
        } else {
            popupMenu.setContentView(layout);
            popupMenu.setHeight(height);
        }
        return popupMenu;
    }

    /**
     * Clicks are ignored when no target is selected. Otherwise copy or delete runs and the menu
     * closes, which clears the target through the dismiss listener. requestDeleteReply has already
     * received the object itself, so clearing the field does not affect the pending request.
     */
    private View.OnClickListener createMenuClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedReply != null) {
                    switch (v.getId()) {
                        case R.id.copy_btn:
                            ToastUtil.copy(selectedReply.getContent());
                            break;
                        case R.id.del_btn:
                            if (selectedReply.getCID() > 0) {
                                requestDeleteReply(selectedReply, false);
                            }
                            break;
                    }
                    dismissPopupMenu();
                }
            }
        };
    }

    /**
     * Lowers the activity window's opacity to 0.9 while the menu is open; restoreWindow sets it
     * back to 1.
     */
    private void dimWindow() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.9f;
        activity.getWindow().setAttributes(params);
    }

    private void restoreWindow() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1f;
        activity.getWindow().setAttributes(params);
    }

    private void dismissPopupMenu() {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
    }

    public void setRequestCode(int code) {
        this.requestCode = code;
    }

    /**
     * Should be called before the page can trigger navigation or requests, because the value feeds
     * the LTYPE extras and the favor and reply path choices.
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
}
