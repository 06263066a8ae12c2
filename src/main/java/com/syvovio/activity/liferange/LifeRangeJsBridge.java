/*
 * Exposes methods that a page inside a WebView calls from JavaScript. Most of those calls become
 * numbered messages on an internal Handler, so that toasts, dialogs and activity starts run on the
 * thread that built the bridge. That handler drops a message whose code repeats the previous code
 * within one second. Otherwise it opens the photo viewer, list or detail screens, the reply input,
 * a delete confirmation or a copy/delete menu. Results from the life-range API client go back to
 * the page by loading javascript: URLs that call app.eventHandler. A few calls instead go straight
 * to the caller's callbackHandler, or return the API host, the access token or the user ID at
 * once.
 */
package com.syvovio.activity.liferange;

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

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.LifeRangeApiClient;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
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
import com.syvovio.activity.widget.other.pull2webview.PullableWebView;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mall.bean.MallOpContent;
import com.syvovio.mhome.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class LifeRangeJsBridge {

	/**
	 * Supplied by the caller and may be null, in which case RefreshState and DoShowDialog send
	 * nothing. It receives what 1 for a refresh state and what 0 for a dialog status, with the
	 * value in arg1.
	 */
	private Handler callbackHandler;

	protected LifeRangeApiClient liferangeApi;

	private DataLoadingActivity activity;

	private WebView webView;

	/**
	 * Passed to startActivityForResult for the list screen (code 104) and the detail screen (code
	 * 105); setRequestCode can replace it.
	 */
	private int requestCode = 11110;

	/**
	 * Target of code 104; when set to null, GetSkipView calls open nothing.
	 */
	private Class<?> skipViewClass = LifeRangeListActivity.class;

	private Handler handler;

	private PopupWindow copyDeletePopup;

	/**
	 * Shared by the delete confirmation and the copy/delete menu. Dismissing the menu resets it to
	 * null, so both flows read whichever reply was stored last.
	 */
	private BBSSubReplyView selectedReply;

	protected final Gson gson;

	private ExpressionInputPopup commentDialog;
	/**
	 * Filled by AddSubReplyViewToReply and read only when the reply input sends, so the reply
	 * submitted is the one named by the most recent call.
	 */
	private BBSSubReplyView pendingReply = new BBSSubReplyView();

	private ConfirmDialog deleteDialog;
	/**
	 * State for the one-second duplicate filter in JsMessageHandler; starting both at 0 lets the
	 * first message through.
	 */
	private long lastMessageTime = 0;
	private int lastMessageWhat = 0;

	//购买商品参数
	private MallOpContent mallOpContent = new MallOpContent();

	/**
	 * Written as the CID of posts opened through code 105 and of replies that are long-pressed.
	 */
	private final int categoryId = 3;

	public LifeRangeJsBridge(DataLoadingActivity activity, WebView webView,
			Handler callbackHandler) {

		liferangeApi = (LifeRangeApiClient) ApiClientFactory.getInstance().getServer(
				ServerType.CHCARE_LIFERANGE_SERVER);

		// A Handler created without a Looper binds to the constructing thread's Looper, so all
		// queued UI work runs on that thread.
		handler = new JsMessageHandler();

		// Gives dates in serialised replies a fixed format before the JSON goes back to the page.
		gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

		this.activity = activity;
		this.webView = webView;

		this.callbackHandler = callbackHandler;
	}

	@JavascriptInterface
	public void GetSkipView(int tag, String url, String title) {

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("title", title);

		Message msg = new Message();
		msg.what = 104;
		msg.arg1 = tag;
		msg.setData(bundle);
		handler.sendMessage(msg);

	}

	@JavascriptInterface
	public void GetSkipDetailByUrlMore(String url, int id, int userid,
			String title, String des, String imgs) {

		Message msg = new Message();
		msg.what = 105;
		BBSView bbsView = new BBSView();
		bbsView.setCID(categoryId);
		bbsView.setID(id);
		bbsView.setFID(userid);
		bbsView.setPics(imgs);
		bbsView.setContent(des);
		bbsView.setTitle(title);
		bbsView.setAddress(url);
		msg.obj = bbsView;
		handler.sendMessage(msg);

	}

	@JavascriptInterface
	public void ShowImage(int i, String url) {

		// The URL holds several picture addresses separated by "|", so "a.jpg|b.jpg" becomes two
		// entries and i is the one to show first.
		String[] pics = url.split("\\|");

		// A string made only of separators, such as "||", splits into an empty array, and in that
		// case no message is sent.
		if (pics == null || pics.length == 0) {
			return;
		}

		List<String> picList = new ArrayList<String>(pics.length);
		for (String p : pics) {
			picList.add(p);
		}

		Message msg = new Message();
		msg.what = 103;
		msg.obj = picList;
		msg.arg1 = i;

		handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void SetIsFavor(boolean isfavor) {

		Logger.logError(this, "isfavor= " + isfavor);

		Message msg = new Message();
		msg.what = 106;
		// The boolean is boxed into obj; code 106 casts it back to Boolean for the collect bar.
		msg.obj = isfavor;
		handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void DeleteNote(int id, int cid, int tid) {

		// Note the mapping: id is stored as TID and tid as FID. Code 108 treats this as a local
		// delete and DeleteFavor's code 109 as a non-local one.
		BBSSubReplyView r = new BBSSubReplyView();
		r.setCID(cid);
		r.setTID(id);
		r.setFID(tid);

		Message msg = new Message();
		msg.what = 108;
		msg.obj = r;

		handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void DeleteFavor(int id, int cid, int tid) {

		BBSSubReplyView r = new BBSSubReplyView();
		r.setCID(cid);
		r.setTID(id);
		r.setFID(tid);

		Message msg = new Message();
		msg.what = 109;
		msg.obj = r;

		handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void AddSubReplyViewToReply(int tid, int rid, int uid, int sid,
			String name, int cid, int fid) {

		// A new object replaces the previous pending reply. A negative uid or sid is stored as
		// null, and the CID given as cid is later overwritten with 3.
		pendingReply = new BBSSubReplyView();
		pendingReply.setTID(tid);
		pendingReply.setRID(rid);
		pendingReply.setCID(cid);
		pendingReply.setFID(fid);
		pendingReply.setReplyUID(uid < 0 ? null : uid);
		pendingReply.setRName(name);
		pendingReply.setReplySRID(sid < 0 ? null : sid);
		pendingReply.setCID(3);

		Message msg = new Message();
		msg.what = 107;

		handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void CheckState(final int state) {

		Logger.logError(this, "state= " + state);

		// Only negative states are handled: each listed code shows its own toast, -2 is ignored
		// and any other negative code shows the network error.
		if (state < 0) {

			switch (state) {

			// This path goes through the handler, with the string resource ID used as the message
			// code, so the other-login dialog is built on the handler's thread.
			case -15: {

				Message msg = new Message();
				msg.what = R.string.login_other_alertinfo;
				handler.sendMessage(msg);

				break;
			}
			case -1:

				showToastById(R.string.err_server_param);
				break;

			case -3:

				showToastById(R.string.err_login);
				break;

			case -12:
			case -7: {

				// For these codes a detail screen closes before the no-permission toast appears.
				if (LifeRangeDetailActivity.class.isInstance(activity)) {
					((LifeRangeDetailActivity) activity).finish();
				}
				showToastById(R.string.err_opt_noright);
				break;
			}
			case -500:
			case -100:

				showToastById(R.string.unable_get_data);
				break;

			case -300:
			case -200:

				showToastById(R.string.err_net_connected);
				break;

			case -2: {

				break;
			}

			default:
				showToastById(R.string.err_net_connected);
				break;
			}

		}

	}

	@JavascriptInterface
	public void RefreshState(int b) {
		try {
			if (callbackHandler != null) {
				Logger.logError(this, "  " + b);

				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = b;
				callbackHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			Logger.logException(this, e);
		}
	}

	@JavascriptInterface
	public String GetHost() {
		URL url = null;
		try {
			url = new URL(liferangeApi.getServerUrl(), "/api");
		} catch (Exception e) {
			Logger.logException(this, e);
		}

		return url.toString();
	}

	@JavascriptInterface
	public String GetToken() {
		// GetToken and GetFileToken both return the same access token.
		return ApiConfig.getAccessToken();
	}

	@JavascriptInterface
	public String GetFileToken() {
		return ApiConfig.getAccessToken();
	}

	@JavascriptInterface
	public int GetMyUid() {

		// Returns -1 when no user is cached.
		return UserSession.CurrentFamilyCache.getCurrentUser() == null ? -1
				: UserSession.CurrentFamilyCache.getCurrentUser().getID();
	}

	@JavascriptInterface
	public void DoShowDialog(int status) {
		try {
			if (callbackHandler != null) {

				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = status;
				callbackHandler.sendMessage(msg);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * The reply built here always has CID categoryId, which is above 0, so the menu from code 111
	 * includes the delete button.
	 */
	@JavascriptInterface
	public void OnLongClickCopyAndDel(String content, int fid, int tid, int rid, int id) {

		Message msg = new Message();
		msg.what = 111;

		BBSSubReplyView r = new BBSSubReplyView();
		r.setCID(categoryId);
		r.setFID(fid);
		r.setRID(rid);
		r.setID(id);
		r.setTID(tid);
		r.setContent(content);

		msg.obj = r;
		handler.sendMessage(msg);
	}

	private void loadJavascript(final String script) {

		Logger.logInfo(this, "callbackSuccess");

		// Posting to the handler makes loadUrl run on the handler's thread, whatever thread called
		// this method.
		handler.post(new Runnable() {

			@Override
			public void run() {

				if (script != null) {
					webView.loadUrl(script);
				}

			}
		});
	}

	private void showToast(final String msg) {
		ToastUtil.show(msg);
	}

	private void showToastById(int msgId) {

		ToastUtil.show(activity.getResources().getString(msgId));
	}

	private void deleteReply(final BBSSubReplyView r, boolean local) {

		try {

			// Stored in the shared field because the dialog's button listener, created once, reads
			// the reply at click time rather than capturing it.
			selectedReply = r;

			// timestamp 暂存删除方式，供确认按钮读取
			selectedReply.setTimestamp(local ? 1 : 0);

			// Built and shown on first use. Later calls only show it if it is hidden; if it is
			// already showing, the new reply replaces selectedReply without reopening the dialog.
			if (deleteDialog == null) {

				deleteDialog = new ConfirmDialog(activity, R.style.appdialog);
				deleteDialog.setTitleRes(R.string.delete_anni_title)
						.setMessage(R.string.delete_msg)
						.setPositiveButton(R.string.delete, new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// A timestamp of 1 marks a delete that came from DeleteNote; it is
								// sent with remote set to true, so a detail screen closes with a
								// result on success.
								if (selectedReply.getTimestamp() == 1) {
									selectedReply.setTID(selectedReply.getTID());
									deleteReplyRemote(selectedReply, true);
								} else {

									deleteContent(selectedReply.getTID(),
											selectedReply.getCID(),
											selectedReply.getFID());
								}

							}
						}).setNegativeButton(R.string.cancel_quxiao).show();

			} else if (!deleteDialog.isShowing()) {
				deleteDialog.show();
			}

		} catch (Exception e) {
			Logger.logError(this, e.getMessage());

		}
	}

	private void deleteContent(int tid, int cid, int rid) {
	}

	private void deleteReplyRemote(final BBSSubReplyView r, final boolean remote) {

		// The response callback reports success or failure, and updates either the activity or the
		// page.
		liferangeApi.deleteReply(r, new ResponseHandler<String>() {

			@Override
			public String parseResponse(ResponseBean<?> response,
					ApiRequest request) {

				if (response.getState() >= 0) {
					showToastById(R.string.delete_success);

					if (remote
							&& LifeRangeDetailActivity.class
									.isInstance(activity)) {

						((LifeRangeDetailActivity) activity)
								.finishWithResult(true, true);

					} else {

						// When the reply has an ID, the page gets tag 2 and that ID; otherwise it
						// gets tag 1 and the RID. For example, ID 57 gives
						// afterDeleteContent,2,57, while ID 0 with RID 12 gives
						// afterDeleteContent,1,12.
						int tag = 1;
						int id = r.getID();
						if (id < 1) {
							id = r.getRID();
						} else {
							tag = 2;
						}

						loadJavascript("javascript:app.eventHandler('afterDeleteContent'," + tag + " ," + id + ")");
					}

				} else {
					showToastById(R.string.delete_failed);
				}

				// The confirmation closes whatever the result was.
				if (deleteDialog != null && deleteDialog.isShowing()) {
					deleteDialog.dismiss();
				}

				return null;
			}
		});

	}

	@Override
	@JavascriptInterface
	public String toString() {
		return "BBSInterface";
	}

	private void showReplyInput() {

		// The input opens after a 100 ms delay and not at all once the activity is finishing.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				try {

					if (!activity.isFinishing()) {

						// The popup and its send listener are created once. The listener reads the
						// pendingReply field when the user sends, so it always submits the latest
						// target.
						if (commentDialog == null) {

							commentDialog = new ExpressionInputPopup(activity,
									handler, new ExpressionInputPopup.SendListener() {
										
										@Override
										public void onSend(Editable s) {
											
											if (s != null) {
												// The typed text is trimmed before it becomes the
												// reply content.
												pendingReply.setContent(s.toString().trim());

												// 提交评论
												liferangeApi
														.addSubReply(pendingReply,
																new ResponseHandler<String>() {

																	@Override
																	public String parseResponse(
																			ResponseBean<?> response,
																			ApiRequest request) {

																		String msg = null;

																		if (response
																				.getData() != null
																				&& response.getState() >= 0) {
																			BBSSubReplyView r = (BBSSubReplyView) response
																					.getData();
																			// This is the same object as pendingReply, so the
																			// server's ID and the user's name are written onto
																			// the pending reply itself before serialisation.
																			BBSSubReplyView tempR = pendingReply;
																			tempR.setID(r
																					.getID());

																			String name = UserSession.CurrentFamilyCache
																					.getCurrentUser()
																					.getNickName();
																			// The nickname is preferred, and the account name is
																			// used when the nickname is null.
																			name = (name == null ? UserSession.CurrentFamilyCache
																					.getCurrentUser()
																					.getName()
																					: name);
																			tempR.setUName(name);

																			String json = gson
																					.toJson(tempR);

																			Message msg1 = new Message();
																			// Code 102 hands the JSON to the page as an
																			// addsubreply event.
																			msg1.what = 102;
																			msg1.obj = json;
																			handler.sendMessage(msg1);

																			msg = "回复成功!";

																			// 积分不为0时，追加积分提示
																			if (r.getExp() != 0) {
																				msg += CHApplication
																						.getInstance()
																						.getString(
																								R.string.coin_num_add,
																								r.getExp());
																			}

																		} else {
																			msg = "回复失败!";
																		}

																		showToast(msg);

																		return null;
																	}
																});
											}
											
										}
									});
						}

						// The hint names the user being replied to, taken from the pending reply.
						commentDialog.showHint("回复" + pendingReply.getRName());

					}

				} catch (Exception e) {
					Logger.logException(this, e);
				}
			}
		}, 100);
	}

	private void showCopyDeleteMenu(BBSSubReplyView r) {

		try {
			// Set first because buildCopyDeleteMenu reads its CID. Each of the three
			// buildCopyDeleteMenu calls below dismisses any open menu and inflates a new content
			// view.
			selectedReply = r;

			if (!buildCopyDeleteMenu().isShowing()) {
				buildCopyDeleteMenu().showAtLocation(
						buildCopyDeleteMenu().getContentView(), Gravity.CENTER,
						0, 0);

				// Dims the window to 0.90, and the popup's dismiss listener restores it.
				dimBackground();
			} else {

				dismissCopyDeleteMenu();
			}
		} catch (Exception e) {
		}

	}

	@SuppressLint("InflateParams")
	private PopupWindow buildCopyDeleteMenu() {

		dismissCopyDeleteMenu();

		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.web_copy_delete, null);
		// 注册弹出菜单的监听事件
		contentView.findViewById(R.id.copy_btn).setOnClickListener(
				createMenuClickListener());

		// The height is 40 dp with copy only and 80 dp when the delete button is also shown.
		int height = 40;

		if (selectedReply.getCID() <= 0) {

			contentView.findViewById(R.id.del_btn).setVisibility(View.GONE);
		} else {

			contentView.findViewById(R.id.del_btn).setOnClickListener(
					createMenuClickListener());
			height = 80;
		}

		int offsetHeight = DisplayUtil.dpToPx(activity, height);

		// The PopupWindow is created once, 120 dp wide; later builds only swap in the new content
		// and height.
		if (copyDeletePopup == null) {

			int offSetWidth = DisplayUtil.dpToPx(activity, 120.0F);
			copyDeletePopup = new PopupWindow(contentView, offSetWidth,
					offsetHeight);
			// A background drawable together with outside touches lets a tap outside the menu
			// dismiss it.
			copyDeletePopup.setBackgroundDrawable(new ColorDrawable());
			copyDeletePopup.setOutsideTouchable(true);

			copyDeletePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// Any dismissal clears the shared selected reply and undims the window.
					selectedReply = null;
					restoreBackground();
				}
			});

		} else {

			copyDeletePopup.setContentView(contentView);
			copyDeletePopup.setHeight(offsetHeight);
		}

		return copyDeletePopup;
	}

	private View.OnClickListener createMenuClickListener() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (selectedReply != null) {

					switch (v.getId()) {
					case R.id.del_btn:

						// Delete is sent only for a positive CID and with remote false, so on
						// success the page receives an afterDeleteContent event instead of the
						// activity closing.
						if (selectedReply.getCID() > 0) {
							deleteReplyRemote(selectedReply, false);
						}

						break;

					case R.id.copy_btn: {

						ToastUtil.copy(selectedReply.getContent());
						break;
					}
					}
					// Closing the menu after either action also clears selectedReply through the
					// dismiss listener.
					dismissCopyDeleteMenu();
				}
			}
		};
	}

	private void dimBackground() {
		// This is a lighter dim than the category popup's 0.35.
		float alpha = 0.90f;
		WindowManager.LayoutParams params = activity.getWindow()
				.getAttributes();
		params.alpha = alpha;
		activity.getWindow().setAttributes(params);
	}

	private void restoreBackground() {
		float alpha = 1.0f;
		WindowManager.LayoutParams params = activity.getWindow()
				.getAttributes();
		params.alpha = alpha;
		activity.getWindow().setAttributes(params);
	}

	private void dismissCopyDeleteMenu() {
		if (copyDeletePopup != null && copyDeletePopup.isShowing()) {
			copyDeletePopup.dismiss();
		}
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public void setSkipViewClass(Class<?> skipViewClass) {
		this.skipViewClass = skipViewClass;
	}
	/**
	 * 购买商品回调
	 * @param goodsId
	 * @param prizeId
	 * @param num
	 */
	@JavascriptInterface
	public void MselectBuyOption(int goodsId, int prizeId, int num) {
		// Only stores the selection; nothing is sent here, and the caller reads it later through
		// getMallOpContent.
		mallOpContent.setContentId(goodsId);
		mallOpContent.setGoodsNum(1);
		mallOpContent.setShopId(prizeId);
		mallOpContent.setPurchaseID(num);
	}

	public MallOpContent getMallOpContent() {
		return mallOpContent;
	}

	@JavascriptInterface
	public void MShowGoodsDetail(int goodsId) {
		Logger.logError("cxp","MShowGoodsDetail==>"+goodsId);
		// Unlike most entry points, this starts the activity directly on the calling thread, not
		// through the handler.
		Intent intent = new Intent(activity, com.syvovio.mall.activity.MallProductDetailActivity.class);
		intent.putExtra("id", goodsId);
		activity.startActivity(intent);
	}

	@JavascriptInterface
	public void SetInTouch(boolean inTouch){
		Logger.logError("sf", "SetInTouch==>" + inTouch);

		// Only a PullableWebView is told about the touch state; any other WebView ignores this
		// call.
		if(webView instanceof PullableWebView){
			((PullableWebView)webView).setInTouch(inTouch);
		}
	}

	/**
	 * Runs on the thread of the Looper captured at construction and turns message codes into UI
	 * actions.
	 */
	private class JsMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			try {
				Long currentTime = System.currentTimeMillis();

				// 1秒内的重复消息直接忽略
				if (msg.what != lastMessageWhat || currentTime - lastMessageTime > 1000) {

					lastMessageTime = currentTime;
					lastMessageWhat = msg.what;

					switch (msg.what) {

					case 102: {

						if (msg.obj != null) {

							String json = (String) msg.obj;
							// The JSON is inserted inside a single-quoted JavaScript string that
							// is passed to the page's event handler.
							loadJavascript("javascript:app.eventHandler('addsubreply' , ' "

							+ json + " ' )");

						}

						break;
					}
					case 103: {

						if (msg.obj != null) {

							Intent intent = new Intent(activity,
									DiaryPhotoDetail.class);
							// arg1 picks the starting picture within the list that ShowImage
							// split.
							intent.putExtra("CurrentPos", msg.arg1);
							intent.putStringArrayListExtra("PicList",
									(ArrayList<String>) msg.obj);
							activity.startActivity(intent);
						}
						break;
					}
					case 104: {

						if (skipViewClass != null) {

							Bundle bundle = msg.getData();

							Intent intent = new Intent(activity, skipViewClass);
							intent.putExtra("url", bundle.getString("url"));
							intent.putExtra("title", bundle.getString("title"));

							// A GetSkipView tag of 1 opens the screen in add-note mode.
							if (msg.arg1 == 1) {
								intent.putExtra("addNote", true);
							} else {
								intent.putExtra("addNote", false);
							}

							activity.startActivityForResult(intent, requestCode);

						}

						break;
					}
					case 105: {

						if (msg.obj != null) {
							Intent intent = new Intent(activity,
									LifeRangeDetailActivity.class);

							BBSView bbs = (BBSView) msg.obj;

							intent.putExtra("url", bbs.getAddress());
							intent.putExtra("BBSView", bbs);

							activity.startActivityForResult(intent, requestCode);
						}
						break;
					}

					case 106: {

						// Only a detail screen has a collect bar; on any other activity this
						// message does nothing.
						if (LifeRangeDetailActivity.class
								.isInstance(activity)) {
							((LifeRangeDetailActivity) activity)
									.showCollectBar(((Boolean) msg.obj));
						}
						break;
					}
					case 107: {

						showReplyInput();
						break;
					}
					case 108: {

						BBSSubReplyView r = (BBSSubReplyView) msg.obj;
						deleteReply(r, true);

						break;
					}
					case 109: {

						BBSSubReplyView r = (BBSSubReplyView) msg.obj;
						deleteReply(r, false);

						break;
					}
					case 111: {

						if (msg.obj != null) {

							showCopyDeleteMenu((BBSSubReplyView) msg.obj);
						}
						break;
					}
					// This code equals the string resource ID that CheckState sends for state -15.
					case R.string.login_other_alertinfo: {

						try {
							if (activity != null && !activity.isFinishing()) {

								Dialog dialog = DialogHelper
										.createOtherLoginDialog(activity,
												R.string.login_other_alertinfo);
								activity.prepareDialog(dialog, false);

								dialog.show();

							}
						} catch (Exception e) {
							Logger.logError(this, e.getMessage());
						}
					}
					default:
						break;
					}
				}
			} catch (Exception e) {
				Logger.logException(this, e);
			}

		}

	}

}
