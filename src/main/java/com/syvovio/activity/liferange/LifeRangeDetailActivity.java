/*
 * Shows one forum thread in a WebView, loaded from either a local asset path or a web address, and
 * hosts the native bar for favoriting, replying to and sharing that thread. The thread's fields
 * arrive as a serialized BBSView in the launch intent, and they drive the share text, the favor
 * calls and the reply target. Page scripts reach native code through the JS bridge and uiHandler.
 * Native code reaches the page by loading javascript: URLs that call app.eventHandler. A reply
 * with images first uploads every file and posts only after all uploads have returned, and the
 * collected flag goes back to the caller through finishWithResult.
 */
package com.syvovio.activity.liferange;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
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

public class LifeRangeDetailActivity extends DataLoadingActivity implements
		View.OnClickListener {
	@ViewInject(value = R.id.type_title)
	private TextView mTitle;
	@ViewInject(value = R.id.btn_back)
	private ImageButton mBackBtn;

	@ViewInject(value = R.id.share_layout)
	private LinearLayout mShareLay;

	@ViewInject(value = R.id.wb)
	private WebView webView;

	@ViewInject(value = R.id.collect_img)
	private ImageView mCollectImg;

	@ViewInject(value = R.id.collect_layout)
	private LinearLayout mCollectLay;

	@ViewInject(value = R.id.collect_txt)
	private TextView mCollectTxt;

	@ViewInject(value = R.id.addreply)
	private TextView mAddReply;

	@ViewInject(value = R.id.layout)
	private LinearLayout mBottomLay;

	@ViewInject(value = R.id.liferange_layout)
	private RelativeLayout mLayout;

	/**
	 * Field initializers run before onInit, so both API clients exist before any click or callback
	 * can use them.
	 */
	protected LifeRangeApiClient liferangeApi = (LifeRangeApiClient) ApiServerProvider.ApiClientFactory
			.getInstance().getServer(
					ApiServerProvider.ServerType.CHCARE_LIFERANGE_SERVER);

	private String url;
	private String shareUrl;
	private ShareHelper shareHelper;

	/**
	 * Starts empty, so getID() and getCID() can still be read when no BBSView extra was passed;
	 * the reply button then stays inert unless those ids are positive.
	 */
	private BBSView bbsView = new BBSView();
	private Handler handler = new Handler();
	private ExpressionInputPopup replyEditor;

	/**
	 * Starts true and changes only through showCollectBar after a successful favor response, so a
	 * click before any response takes the addCollect branch of toggleCollect.
	 */
	private boolean collected = true;
	/**
	 * Given to the JS bridge and matched in onActivityResult, where a RESULT_OK with an "ID" extra
	 * refreshes one floor of the page.
	 */
	private final int replyRequestCode = 11103;
	private AppManagerApi appManagerApi = (AppManagerApi) ApiServerProvider.ApiClientFactory
			.getInstance().getServer(
					ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
	/**
	 * Shared by all upload callbacks of one submit; it is cleared at the start of each submit, and
	 * its size is compared with the number of selected images to detect the last upload.
	 */
	private List<String> uploadedPics = new ArrayList<String>();

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.lf_detail);

		// initViews must run first, because initWebView reads the url and bbsView fields that
		// initViews fills from the intent.
		initViews();
		initWebView();
	}

	private void initViews() {
		// Any exception here is only printed, so a missing injected view leaves the remaining
		// listeners unset without ending the activity.
		try {
			Intent intent = getIntent();
			url = intent.getStringExtra("url");
			Serializable data = intent.getSerializableExtra("BBSView");
			if (data != null) {
				this.bbsView = (BBSView) data;
			}

			mBackBtn.setOnClickListener(this);
			mAddReply.setOnClickListener(this);
			mCollectLay.setOnClickListener(this);
			mTitle.setOnClickListener(this);
			mShareLay.setOnClickListener(this);
			shareHelper = new ShareHelper(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initWebView() {
		// uiHandler is already built because it is a field initializer, so the bridge receives a
		// live handler.
		try {
			LifeRangeJsBridge jsBridge = new LifeRangeJsBridge(this, webView,
					uiHandler);
			jsBridge.setRequestCode(replyRequestCode);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent(LifeRangeDetailActivity.this,
							WebViewUrlActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					ToastUtil.show(R.string.err_net_connected);
					dismissLoadingDialog();
					// Stopping and blanking can throw on some WebView states; such errors are
					// swallowed so the goBack step below still runs.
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

			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(jsBridge, "BBSInterface");

			// Anything that does not begin with "http" is treated as a path under the app's
			// assets. For example, "/Community/html/threadDetail.html?ID=5&CID=2" is loaded from
			// assets, and the share link is built from the thread ID and FID instead.
			if (url.indexOf("http") != 0) {
				url = "file:///android_asset" + url;
				shareUrl = "http://life.chphone.cn/share/Circle/html/threadDetail.html#TID="
						+ bbsView.getID()
						+ "&FID="
						+ bbsView.getFID()
						+ "&mhomechannel=0";
			} else {
				shareUrl = url;
			}
			webView.loadUrl(url);
			webView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (webView.canGoBack()) {
								webView.goBack();
							} else {
								finishWithResult(collected, false);
							}
							break;
						default:
							break;
						}
					}
					// Every key event, not just back, is reported as handled.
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
		// Lets the share helper react to the Weibo flow around state saving; the null check covers
		// the case where initViews failed before creating it.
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
				// 收藏
				toggleCollect(collected);
				break;

			case R.id.addreply:
				// A reply needs a positive thread ID and at least one positive CID or FID. For
				// example, ID=5, CID=0, FID=3 opens the editor, but ID=0 never does.
				if (bbsView.getID() > 0
						&& (bbsView.getCID() > 0 || bbsView.getFID() > 0)) {
					showReplyEditor(bbsView.getID(), bbsView.getCID(),
							bbsView.getFID());
				}
				break;

			case R.id.share_layout:
				share();
				break;
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}

	}

	private void share() {
		if (this.shareUrl != null) {
			String title = bbsView.getTitle();
			// When the title is empty, the first 20 characters of the content are used: 50
			// characters of content give characters 0–19, and 8 characters give all 8.
			if ((title == null || title.length() < 1) && bbsView.getContent() != null) {
				int len = bbsView.getContent().length();
				title = bbsView.getContent().substring(0, len > 20 ? 20 : len);
			}
			shareHelper.setTitle(title);
			shareHelper.setShareText(bbsView.getContent());
			String pics = bbsView.getPics();
			if (pics != null && pics.trim().length() > 0) {
				// Picture paths are stored joined by "|"; each is converted by toShareUrl, and any
				// path that converts to null is dropped.
				String[] paths = pics.split("\\|");
				if (paths != null && paths.length != 0) {
					ArrayList<String> picList = new ArrayList<String>(paths.length);
					for (String path : paths) {
						String url = shareHelper.toShareUrl(path);
						if (url != null) {
							picList.add(url);
						}
					}
					shareHelper.setImagePaths(picList);
				}
			}
			shareHelper.setAppUrl(this.shareUrl);
			shareHelper.setUseWebpage(true);
			shareHelper.showPopup();
		}
	}

	/**
	 * 带上帖子ID结束：flag为false时返回RESULT_OK，flag与reload都为true时返回RESULT_CANCELED
	 * 
	 * @param flag
	 * @param reload
	 */
	public void finishWithResult(boolean flag, boolean reload) {
		Intent data = new Intent();
		data.putExtra("Tid", bbsView.getID());
		// When flag is true and reload is false, setResult is never called, so the caller receives
		// Android's default RESULT_CANCELED with no Tid extra.
		if (!flag) {
			setResult(Activity.RESULT_OK, data);
		} else {
			if (reload) {
				setResult(Activity.RESULT_CANCELED, data);
			}
		}
		finish();
	}

	/**
	 * 加入/取消收藏
	 */
	private void toggleCollect(boolean isAdd) {
		if (isAdd) {
			addCollect();
		} else {
			removeCollect();
		}
	}

	/**
	 * 已收藏时：取消收藏（与收藏页删除收藏同一个调用）
	 */
	private void addCollect() {
		String url = ApiConfig.getBaseUrl() + "Thread/Favor?id=" + bbsView.getID() + "&cid=" + bbsView.getCID();
		// A state of 0 or more from this call marks the bar as not collected.
		liferangeApi.favor(bbsView.getID(), bbsView.getCID(), url, collectHandler(false));
	}

	/**
	 * 未收藏时：收藏
	 */
	private void removeCollect() {
		// A state of 0 or more from this call marks the bar as collected.
		liferangeApi.removeFavor(bbsView.getID(), bbsView.getCID(), ApiConfig.getBaseUrl() + "Thread/Favor", collectHandler(true));
	}

	private ResponseHandler<String> collectHandler(final boolean collected) {
		return new ResponseHandler<String>() {
			@Override
			public String parseResponse(ResponseBean<?> response, ApiRequest request) {
				// Any non-null response with a state of at least 0 counts as success; failures
				// change nothing on screen, and the parsed value is always null.
				if (response != null && response.getState() >= 0) {
					showCollectBar(collected);
				}
				return null;
			}
		};
	}

	/**
	 * 显示回复对话框
	 */
	private void showReplyEditor(int TID, int CID, int FID) {
		final BBSReplyView reply = new BBSReplyView();
		reply.setTID(TID);
		reply.setCID(CID);
		reply.setFID(FID);
		try {
			// The popup is built on the first call and then reused; each later call only resets
			// its hint.
			if (replyEditor == null) {
				replyEditor = new ExpressionInputPopup(this, this.handler,
						true, new ExpressionInputPopup.SendListener() {

							@Override
							public void onSend(Editable text) {
								boolean submit = false;
								// 内容
								if (text != null) {
									// Non-null text marks the reply for sending even when it trims
									// to an empty string.
									reply.setContent(text.toString().trim());
									submit = true;
								}
								// 图片
								if (EmptyUtils.isEmptyCollection(replyEditor
										.getSelectedImages())) {
									reply.setPics(null);
								} else {
									// The empty string is a marker that images are waiting to
									// upload; submitReply tells this apart from null, which means
									// there are no images.
									reply.setPics("");
									submit = true;
								}
								if (submit) {
									submitReply(reply);
								}
							}
						});
			}
			replyEditor.resetHint();
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}

	}

	/**
	 * 提交回复，有图片时先逐个上传
	 */
	private void submitReply(final BBSReplyView reply) {
		try {
			showLoadingDialog();
			// With no images, the pics field is set to an empty string and the reply is posted at
			// once.
			if (reply.getPics() == null) {
				reply.setPics("");
				postReply(reply);
			} else {
				uploadedPics.clear();
				// The count is taken before uploading and compared in each callback, because the
				// uploads finish asynchronously and in any order.
				final int count = replyEditor.getSelectedImages().size();
				for (String filepath : replyEditor.getSelectedImages()) {
					appManagerApi.uploadFileAsync(filepath, "", true,
							new ResponseHandler() {
								@Override
								public Object parseResponse(
										ResponseBean bean, ApiRequest request) {
									return saveResult(bean, request);
								}

								public String saveResult(
										ResponseBean<?> bean,
										ApiRequest request) {
									boolean success = false;
									try {
										if (bean.getData() != null
												&& bean.getState() >= 0) {
											uploadedPics.add((bean.getData())
													.toString());
											if (uploadedPics.size() == count) {
												// 提交
												String pics = new String();
												for (String pic : uploadedPics) {
													// Each URL gets a leading "|", and substring(1)
													// removes the first one. For example, uploads "a"
													// and "b" give "|a|b" and then "a|b".
													pics += "|" + pic;
												}
												reply.setPics(pics
														.substring(1));
												replyEditor
														.clearSelectedImages();
												postReply(reply);
											}
											success = true;
										}
									} catch (Exception e) {
										Logger.logException(this, e);
									}
									// A failed or thrown upload closes the dialog and shows a
									// toast, but uploads already started keep running and can
									// still fill the list.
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

	private void postReply(final BBSReplyView reply) {

		liferangeApi.addReply(reply, new ResponseHandler() {

			@Override
			public Object parseResponse(ResponseBean bean, ApiRequest request) {
				return saveResult(bean, request);
			}

			public String saveResult(ResponseBean<?> bean, ApiRequest request) {
				dismissLoadingDialog();
				// Success needs both data and a state of at least 0; the page is then told to
				// reload its replies, and any non-zero exp value is added to the toast.
				if (bean.getData() != null && bean.getState() >= 0) {
					BBSReplyView view = (BBSReplyView) bean.getData();
					webView.loadUrl("javascript:app.eventHandler('addreply')");
					String text = "回复成功!";
					int exp = view.getExp();
					if (exp != 0) {
						text += getString(R.string.coin_num_add, exp);
					}
					ToastUtil.show(text);
				} else {
					ToastUtil.show("回复失败!");
				}
				return null;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both image cases below use replyEditor, so their results are ignored until the editor
		// has been created.
		if (replyEditor == null && (requestCode == 19001 || requestCode == 19002))
			return;
		switch (requestCode) {
		// 回复
		case replyRequestCode:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String ID = data.getStringExtra("ID");
				Logger.logError(this, "" + ID);
				// The ID is wrapped in spaces inside the JS string literal before it is passed to
				// refreshfloor.
				webView.loadUrl("javascript:app.eventHandler('refreshfloor', ' "
						+ ID + " ' )");
			}
			break;
		case 19001: // 选择多张图
			if (resultCode == Activity.RESULT_OK && data != null) {
				ArrayList<String> path = data
						.getStringArrayListExtra("select_pic_list");
				if (EmptyUtils.isEmptyCollection(path)) {
					return;
				} else {
					replyEditor.setSelectedImages(path);
				}
			}
			break;
		case 19002: // 拍照
			if (resultCode == Activity.RESULT_OK) {
				List<String> path = replyEditor.getSelectedImages();
				// Caps the selection at four images: with three chosen, the camera photo becomes
				// the fourth, and with four chosen it is refused with a toast.
				if (replyEditor.getSelectedImages().size() > 3) {
					ToastUtil.show(getString(R.string.add_photo_over_msg,
							4));
				} else {
					path.add(replyEditor.getImagePicker().getCameraUri().getPath());
				}
				if (EmptyUtils.isEmptyCollection(path)) {
					return;
				} else {
					replyEditor.setSelectedImages(path);
				}
			}
			break;
		default:
			// Any other request code refreshes the replies and is passed to the share helper for
			// the Tencent share callback.
			webView.loadUrl("javascript:app.eventHandler('addreply')");
			shareHelper.onTencentResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is removed from its parent before it is destroyed.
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
			// pauseTimers pauses JavaScript timers for every WebView in the process, not just this
			// one, and onResume turns them back on.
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
	 * Called from collectHandler after a successful favor call; it also reveals the bottom bar,
	 * which starts hidden until a favor response arrives.
	 */
	public void showCollectBar(boolean collected) {
		mBottomLay.setVisibility(View.VISIBLE);
		this.collected = collected;
		updateCollectState(collected);
	}

	private void updateCollectState(boolean collected) {
		if (collected) {
			// Drawable level 1 shows the collected image and level 0 the uncollected one.
			mCollectImg.getDrawable().setLevel(1);
			mCollectTxt.setText(R.string.has_collect);
		} else {
			mCollectImg.getDrawable().setLevel(0);
			mCollectTxt.setText(R.string.collect);
		}
	}

	/**
	 * Given to the JS bridge, which uses msg.arg1 to switch the loading dialog: 0 hides it, 1
	 * shows it, and any other value is ignored.
	 */
	private Handler uiHandler = new Handler() {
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

}
