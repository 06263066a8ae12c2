/*
 * Creates the WeChat, Weibo and QQ SDK handles once, inflates the share board, and starts a
 * background HandlerThread that is used only for Weibo sends. Callers set the content through the
 * setters (title, text, image paths, link, location, webpage mode) before calling showPopup. The
 * board's onClick then makes sure a thumbnail bitmap and thumbnail file exist and hands off to the
 * chosen channel. thumbBitmap and thumbPath are shared by all channels: WeChat and Weibo use the
 * bitmap, while QQ and Qzone use the file path. QQ and Qzone results only arrive if the host
 * forwards onActivityResult to onTencentResult. releaseResources clears activity and popupWindow,
 * so the helper cannot be used afterwards.
 */
package com.syvovio.activity.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.common.file.CacheDirUtil;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows a bottom share board and sends the configured title, text, images or link to WeChat chat,
 * WeChat timeline, QQ, Qzone or Weibo. Weibo replies arrive through onResponse(...) further down.
 */
public class ShareHelper implements View.OnClickListener, com.sina.weibo.sdk.api.share.IWeiboHandler.Response{
	private DataLoadingActivity activity;
	private IWXAPI wxApi;
	private com.sina.weibo.sdk.api.share.IWeiboShareAPI weiboApi;
	
	private PopupWindow popupWindow;
	private String shareTitle;
	private String targetUrl;
	private String shareText;
	private ArrayList<String> imagePaths;
	private Bitmap thumbBitmap;
	private String appUrl;

	/**
	 * Looper thread for Weibo sendRequest calls; it is started in the constructor and quit in
	 * releaseResources.
	 */
	private HandlerThread shareThread;
	private Tencent tencentApi;
	private IUiListener qqListener;
	
	/** 是否使用web图像*/
	private boolean useWebpage = false;
	/**
	 * Used only in the WeChat timeline title, and only when hasAddress is true. setLocation fills
	 * both this field and targetUrl.
	 */
	private String address;
	private String thumbPath;
	/**
	 * Switches WeChat messages to a link to targetUrl. It must be set separately, through
	 * setHasAddress, because setLocation does not touch it.
	 */
	private boolean hasAddress = false;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	public ShareHelper(DataLoadingActivity activity) {
		this.activity = activity;
		
		wxApi = WXAPIFactory.createWXAPI(this.activity, "YOUR_WX_APP_ID");
		wxApi.registerApp("YOUR_WX_APP_ID");
		
		weiboApi = WeiboShareSDK.createWeiboAPI(this.activity, "YOUR_WEIBO_APP_KEY");
		weiboApi.registerApp();
		
		tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
		
		initPopup(this.activity);
		
		shareThread = new HandlerThread("share thread");
		shareThread.start();
		
		// The title defaults to the app name until setTitle replaces it. appUrl is the WeChat link
		// in webpage mode, and setAppUrl also copies it into targetUrl.
		shareTitle = this.activity.getResources().getString(R.string.app_name);
		appUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.syvovio.mhome";
		qqListener = new QQShareListener();
		BitmapUtils.initImageLoader();
	}

	/**
	 * Makes thumbPath name a JPEG on disk and reloads thumbBitmap from it through
	 * BitmapUtils.decodeFileScaled(path, 100, 100). With no bitmap yet, it reuses logo.jpg if that
	 * file exists; otherwise it writes the launcher icon there. With a bitmap, it always rewrites
	 * thumb.jpg. Exceptions are only printed, which can leave thumbPath null.
	 */
	private void prepareThumb() {
		try {
			File cutTemp = CacheDirUtil.getDir(activity, "cuttmp");
			if(!cutTemp.exists()) {
				cutTemp.mkdir();
			}
			
			File tmpFile;
			if(null==thumbBitmap) {
				tmpFile = new File(cutTemp, "logo.jpg");
				if(!tmpFile.exists()) {
					thumbBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
					writeThumbFile(cutTemp, tmpFile);
				}
			} else {
				tmpFile = new File(cutTemp, "thumb.jpg");
				writeThumbFile(cutTemp, tmpFile);
			}
			
			thumbPath = tmpFile.getPath();
			thumbBitmap = BitmapUtils.decodeFileScaled(thumbPath, 100, 100);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * thumbBitmap must be set before this is called. The bitmap is compressed into tmpFile as a
	 * JPEG at quality 90, and any IOException propagates to the catch in prepareThumb.
	 */
	private void writeThumbFile(File cutTemp, File tmpFile) throws IOException {
		tmpFile.createNewFile();
		tmpFile.setWritable(true, false);
		cutTemp.setExecutable(true, false);
		
		FileOutputStream fos = new FileOutputStream(tmpFile);
		thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.flush();
		fos.close();;
	}

	/**
	 * Checks the intent that started the activity for a Weibo reply. handleWeiboResponse does the
	 * same for an intent the caller passes in, and both deliver the reply to onResponse.
	 */
	public boolean handleWeiboIntent() {
		return weiboApi.handleWeiboResponse(activity.getIntent(), this);
	}
	
	public void handleWeiboResponse(Intent intent) {
		weiboApi.handleWeiboResponse(intent, this);
	}
	
	private void initPopup(Context context) {
		View popupView = LayoutInflater.from(context).inflate(R.layout.custom_board, null);
		popupView.findViewById(R.id.wechat).setOnClickListener(this);
		popupView.findViewById(R.id.wechat_circle).setOnClickListener(this);
		popupView.findViewById(R.id.cancle_share).setOnClickListener(this);
		
		popupView.findViewById(R.id.qq).setOnClickListener(this);
		popupView.findViewById(R.id.sina_weibo).setOnClickListener(this);
		popupView.findViewById(R.id.qzone).setOnClickListener(this);
		
		popupView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Action 0 is KeyEvent.ACTION_DOWN. The listener returns true for every key, so
				// the board consumes all key events, not just back.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==0) {
					if (null != popupWindow && popupWindow.isShowing()) {
						dismissPopup();
					}
				}
				return true;
			}
		});
		popupView.setFocusableInTouchMode(true);
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Full width and content height. The window is focusable so the key listener above
		// receives back presses.
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
	}
	
	public void showPopup() {
		// Unlike AlternativePopupView, this does not dim the activity, although dismissPopup still
		// resets the window alpha to 1.
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * wxSdkVersion picks the scene: 0 sends to a chat session and 1 to the timeline. The media
	 * object is chosen in this order: a link to appUrl in webpage mode, otherwise the first image
	 * path when there are images. If hasAddress is true, a link to targetUrl then overrides
	 * either. With no images and webpage mode off, only the title, description and thumbnail are
	 * sent.
	 */
	private void sendWxMessage(int wxSdkVersion, String msg) {
		if(checkWxSupport(wxSdkVersion)) {
			WXMediaMessage msgObject = new WXMediaMessage();
			if(imagePaths!=null && !imagePaths.isEmpty()) {
				if(useWebpage) {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = appUrl;
					msgObject.mediaObject = webpage;
				} else {
					WXImageObject image = new WXImageObject();
					image.imagePath = imagePaths.get(0);
					msgObject.mediaObject = image;
				}
				msgObject.setThumbImage(thumbBitmap);
			} else {
				if(useWebpage) {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = appUrl;
					msgObject.mediaObject = webpage;
				} 
				msgObject.setThumbImage(thumbBitmap);
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the transaction id, so each request gets
			// its own id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			if(wxSdkVersion == 0) {
				// Null text falls back to a fixed app message; an empty string is sent as it is.
				if(msg!=null) msgObject.description = msg;
				else msgObject.description = activity.getResources().getString(R.string.about_us_message_one);
				msgObject.title = shareTitle;
				
				
				if(hasAddress) {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = targetUrl;
					msgObject.mediaObject = webpage;
				}
				
				req.message = msgObject;
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else if(wxSdkVersion == 1) {
				if(msg!=null) msgObject.description = msg;
				else msgObject.description = activity.getResources().getString(R.string.about_us_message_one);
				msgObject.title = shareTitle;
				
				
				if(hasAddress) {
					// For the timeline, a share-address label and the address are appended to the
					// title. Chat sessions keep the plain title.
					msgObject.title = shareTitle + "-分享地址:" + address;
					
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = targetUrl;
					msgObject.mediaObject = webpage;
				}
				
				req.message = msgObject;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			
			wxApi.sendReq(req);
		}
	}
	
	private boolean isWeiboReady() {
		return weiboApi.isWeiboAppInstalled() && weiboApi.isWeiboAppSupportAPI();
	}
	
	/**
	 * Shows a toast for whichever check fails. Returns true only when WeChat is installed and
	 * supports the API, and, for the timeline (1), reports an API level at least the threshold
	 * below.
	 */
	private boolean checkWxSupport(int wxSdkVersion) {
		boolean flag = false;
		if(!wxApi.isWXAppInstalled()) {
			ToastUtil.show(R.string.not_installed_wx);
			ToastUtil.show(R.string.not_installed_wx);
		} else if(!wxApi.isWXAppSupportAPI()) {
			ToastUtil.show(R.string.update_wx);
		} else {
			// sharing to the timeline needs a newer WeChat API level
			if(wxSdkVersion == 1) {
				if(wxApi.getWXAppSupportAPI()<0x21020001) {
					ToastUtil.show(R.string.update_wx);
				} else {
					flag = true;
				}
			} else {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Looks up the QQ package by name. When QQ is missing, getPackageInfo throws
	 * NameNotFoundException, which is caught and leaves the result false. Qzone sharing is gated
	 * by this same check.
	 */
	private boolean isQqInstalled() {
		boolean installed = false;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
			if(info!=null) {
				installed = true;
			}
		} catch(Exception e) {
			Logger.logError(this, e);
		}
		return installed;
	}
	
	@Override
	public void onClick(View v) {
		// The thumbnail is prepared on the first tap if setImagePaths has not already done it, so
		// the channels below find thumbBitmap and thumbPath filled in unless preparation failed.
		if(thumbBitmap==null || thumbPath==null) {
			prepareThumb();
		}
		
		switch(v.getId()) {
		case R.id.wechat:
			sendWxMessage(0, shareText);
			break;
			
		case R.id.wechat_circle:
			sendWxMessage(1, shareText);
			break;
			
		case R.id.sina_weibo:
			shareToWeibo();
			break;
			
		case R.id.qq:
			shareToQQ();
			break;
			
		case R.id.qzone:
			shareToQzone();
			break;
			
		// The cancel button lands here and only closes the board.
		default:
			break;
		}
		
		// Runs after every button, including channels that failed their install check.
		dismissPopup();
	}

	private void dismissPopup() {
		popupWindow.dismiss();
		
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.alpha = 1.0f;
		activity.getWindow().setAttributes(params);
	}
	
	private void shareToWeibo() {
		if(isWeiboReady()) {
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			
			TextObject textObject = new TextObject();
			// Null or blank text falls back to the title.
			textObject.text = shareText==null || shareText.trim().length()<1 ? shareTitle : shareText;
			weiboMessage.textObject = textObject;
			
			// Webpage mode sends a link card; otherwise the first image path is attached, so this
			// case needs setImagePaths to have been called.
			if(useWebpage) {
				weiboMessage.mediaObject = buildWebpageObject();
			} else {
				ImageObject imageObject = new ImageObject();
				imageObject.imagePath = imagePaths.get(0);
				weiboMessage.imageObject = imageObject;
			}
			
			final com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest request = new com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest();
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage; 
			
			// The send is posted to shareThread instead of running on the thread that handled the
			// tap.
			Handler handler = new Handler(shareThread.getLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					weiboApi.sendRequest(activity, request);
				}
			});
		} else {
			Toast.makeText(this.activity, this.activity.getResources().getString(R.string.not_installed_weibo), Toast.LENGTH_SHORT).show();
		}
	}

	private void shareToQQ() {
		if(isQqInstalled()) {
			Bundle params = new Bundle();
			// In webpage mode the request (req_type 1) carries the title, summary and targetUrl,
			// and uses the first image path as imageUrl or the local thumbnail as a fallback.
			// Otherwise the request (req_type 5) carries only the app name and a local image.
			if(useWebpage) {
				params.putString("title", shareTitle);
				params.putInt("req_type", 1);
				params.putString("summary", shareText);
				params.putString("targetUrl", targetUrl);
				if(imagePaths!=null && !imagePaths.isEmpty()) {
					params.putString("imageUrl", imagePaths.get(0));
				} else {
					params.putString("imageLocalUrl", thumbPath);
				}
			} else {
				params.putInt("req_type", 5);
				params.putString("appName", activity.getString(R.string.app_name));
				if(imagePaths!=null && !imagePaths.isEmpty()) {
					params.putString("imageLocalUrl", imagePaths.get(0));
				} else {
					params.putString("imageLocalUrl", thumbPath);
				}
			}
			tencentApi.shareToQQ(activity, params, qqListener);
		} else {
			ToastUtil.show(activity.getResources().getString(R.string.not_installed_qq));
		}
	}
	
	private void shareToQzone() {
		if(isQqInstalled()) {
			Bundle params = new Bundle();
			ArrayList<String> imageUrls = new ArrayList<String>();
			// Qzone always receives the local thumbnail file, never the shared images themselves.
			imageUrls.add(thumbPath);
			params.putStringArrayList("imageUrl", imageUrls); 
			// Webpage mode uses shareToQzone with the link. Otherwise publishToQzone posts the
			// text together with the thumbnail.
			if(useWebpage) {
				params.putInt("req_type", 1);
				params.putString("title", shareTitle);
				params.putString("summary", shareText);
				params.putString("targetUrl", targetUrl);
				tencentApi.shareToQzone(activity, params, qqListener);
			} else {
				params.putInt("req_type", 3);
				params.putString("summary", shareText);
				tencentApi.publishToQzone(activity, params, qqListener);
			}
		} else {
			ToastUtil.show(activity.getResources().getString(R.string.not_installed_qq));
		}
	}

	@Override
	public void onResponse(com.sina.weibo.sdk.api.share.BaseResponse baseResponse) {
		// Only codes 0 and 2 produce a toast; any other code is ignored.
		switch (baseResponse.errCode) { 
	      case 0: 
	    	  ToastUtil.show(R.string.send_success);
	          break;
	      case 2: 
	    	  ToastUtil.show(activity.getResources().getString(R.string.send_failed) + " Error Message: " + baseResponse.errMsg);
	          break;
		}
	}
	
	private WebpageObject buildWebpageObject() {
		WebpageObject webpageObject = new WebpageObject();
        webpageObject.actionUrl = targetUrl;
        webpageObject.identify = com.sina.weibo.sdk.utils.Utility.generateGUID();
        webpageObject.title = shareTitle;
        // Null text falls back to the title, but a blank string is kept, unlike the text check in
        // shareToWeibo.
        webpageObject.description = shareText==null ? shareTitle : shareText;
        webpageObject.defaultText = shareTitle;
        webpageObject.setThumbImage(thumbBitmap);
		return webpageObject;
	}
	
	/**
	 * The helper cannot be used after this: activity and popupWindow are null, the thumbnail is
	 * recycled, and a HandlerThread that has quit cannot be restarted.
	 */
	public void releaseResources() {
		if(thumbBitmap!=null) thumbBitmap.recycle();
		if(shareThread!=null) shareThread.quit();
		activity = null;
		popupWindow = null;
	}

	public boolean setTitle(String title) {
		if (null != title) {
			this.shareTitle = title;
			return true;
		}

		return false;
	}
	
	public boolean setHasAddress(boolean hasAddress) {
		this.hasAddress = hasAddress;
		return this.hasAddress;
	}
	
	/**
	 * Null is rejected and returns false, leaving the previous text in place.
	 */
	public boolean setShareText(String text) {
		if(text!=null) {
			shareText = text;

			TextObject textObject = new TextObject();
			textObject.text = text;
			textObject.title = shareTitle;
			
			WXTextObject wx = new WXTextObject();
			wx.text = text;
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps the whole list but builds the thumbnail from the first entry only. If that path is an
	 * existing local file, it is decoded synchronously and passed to prepareThumb, which writes
	 * thumb.jpg. Anything else, such as a remote URL, goes to ImageLoader, and the thumbnail is
	 * ready only after onLoadingComplete. Returns true for any non-empty list, even if loading
	 * fails later.
	 */
	public boolean setImagePaths(ArrayList<String> localPaths) {
		if(localPaths!=null && !localPaths.isEmpty()) {
			String path = localPaths.get(0);
			this.imagePaths = localPaths;
			activity.showLoadingDialog();
			boolean syncLoaded = false;
			try {
				File imgFile = new File(path);
				if(imgFile.exists()) {
					if(thumbBitmap!=null) thumbBitmap.recycle();
					thumbBitmap = BitmapUtils.decodeFileScaled(path, 100, 100);
					
					prepareThumb();
					syncLoaded = true;
					if(activity != null) {
						activity.dismissLoadingDialog();
					}
					syncLoaded = true;
				}
			} catch(Exception e) {
				if(activity != null) {
					activity.dismissLoadingDialog();
				}
				Logger.logWarn("share", e.getMessage());
			}
			// A local file stops here. The asynchronous path below runs only when the file was
			// missing or decoding threw.
			if(syncLoaded) return true;
			
			// not a local file: load it through the image loader
			imageLoader.loadImage(path, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
					if(activity != null) {
						activity.dismissLoadingDialog();
					}
				}
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
			    }
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					if(activity != null) {
						activity.dismissLoadingDialog();
					}
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if(activity != null) {
						activity.dismissLoadingDialog();
					}
					
					// A null loaded image keeps the current bitmap; prepareThumb still runs and
					// rewrites the thumbnail file from it.
					if(loadedImage!=null) {
						if(thumbBitmap!=null) thumbBitmap.recycle();
						thumbBitmap = loadedImage;
					}
					prepareThumb();
				}
			});
			return true;
		}
		return false;
	}
	
	public boolean setAppUrl(String appUrl) {
		if(appUrl!=null) {
			this.appUrl = appUrl;
			// QQ、QQ空间和微博的链接读 targetUrl
			this.targetUrl = appUrl;
			return true;
		}
		return false;
	}
	
	public String toShareUrl(String originUrl) {
		String shareUrl;
		try {
			// Null or blank input returns null.
			if(originUrl==null || originUrl.trim().length()<1) {
				return null;
			}
			// The url is expanded by BitmapUtils.buildFileUrl and then "&quality=1" is appended.
			originUrl = BitmapUtils.buildFileUrl(originUrl, false);
			shareUrl = originUrl + "&quality=1";
		} catch (Exception e) {
			// on failure the unconverted url is returned
			Logger.logWarn(this, e.getMessage());
			return originUrl;
		}
		try {
			Logger.logWarn(this, "    " + shareUrl);
		} catch (Exception e) {
			Logger.logWarn(this, e.getMessage());
		}
		return shareUrl;
	}
	
	public void setUseWebpage(boolean useWebpage) {
		this.useWebpage = useWebpage;
	}

	/**
	 * The host activity must forward its onActivityResult here, or QQ and Qzone results never
	 * reach qqListener.
	 */
	public void onTencentResult(int requestCode, int resultCode, Intent data) {
		Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
	}

	/**
	 * Longitude comes before latitude, then the address, URL-encoded. Latitude 30.5 and longitude
	 * 104.0 give q=104.0,30.5,<address>. This does not set hasAddress; WeChat uses the link only
	 * after setHasAddress(true).
	 */
	public void setLocation(double latitude, double longitude, String adress) {
		this.address = adress;
		this.targetUrl = "http://wb.amap.com/?q=" + longitude + "," + latitude + "," + Uri.encode(address); 
	}
	
	/**
	 * Only errors are shown to the user; completion and cancellation are just logged.
	 */
	private class QQShareListener implements IUiListener{

		@Override
		public void onError(UiError error) {
			Logger.logInfo(this, error.errorMessage);
			ToastUtil.show(error.errorMessage + " " + activity.getResources().getString(R.string.send_failed));
		}

		@Override
		public void onComplete(Object response) {
			Logger.logInfo(this, "onComplete");
		}

		@Override
		public void onCancel() {
			Logger.logInfo(this, "onCancel");
		}
		
	}
	
}
