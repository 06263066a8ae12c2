/*
 * Offers a menu for choosing a photo from the gallery screen or taking one with the camera, plus
 * an optional restore action, using AlternativePopupView as the menu. The selection listener
 * starts ImgFileListActivity with request code 19001 or the camera with 19002, and cropImage
 * starts CropImageActivity with 19003; the host activity receives the results in its
 * onActivityResult. cameraUri is shared state: openCamera and cropImage each point it at a new
 * timestamp-named file in the cuttmp cache directory, and getCameraUri returns whichever was set
 * last. The gallery settings (maxNum, nextPage, checkbox, hasAddList) are read only when the
 * gallery option is chosen, so the setters must be called before that.
 */
package com.syvovio.activity.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.syvovio.activity.crop.CropImageActivity;
import com.syvovio.activity.photo.upload.ImgFileListActivity;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.common.UriUtil;
import com.syvovio.common.file.CacheDirUtil;
import com.syvovio.mhome.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoSelectPopupView {
	/**
	 * This default name is replaced with a timestamp-based name on every camera or crop call.
	 */
	private String cameraFileName = "cuttempimg.jpg";
	private String tempDirName = "cuttmp";
	private Uri cameraUri;
	
	private Activity activity;
	
	private AlternativePopupView popupView;
	private OnRestoreListener restoreListener;
	private OnCancelListener cancelListener;
	/**
	 * Defaults sent to the gallery screen unless the setters change them: up to 4 picks, nextpage
	 * 0, and checkbox off.
	 */
	private int maxNum = 4;
	private int nextPage = 0;
	private boolean checkbox = false;
	/**
	 * Sent to the gallery screen as has_add_list. setHasAddList stores the caller's list object
	 * itself, by assignment.
	 */
	private ArrayList<String> hasAddList = new ArrayList<String>();
	

	/**
	 * Two-row menu with the gallery and camera options.
	 */
	public PhotoSelectPopupView(Activity activity) {
		this.activity = activity;
		initOptions(false);
	}

	/**
	 * Three-row menu; choosing the third row calls restoreListener.onRestore().
	 */
	public PhotoSelectPopupView(Activity activity, OnRestoreListener restoreListener) {
		this.activity = activity;
		this.restoreListener = restoreListener;
		initOptions(true);
	}
	
	public void setHasAddList(ArrayList<String> hasAddList) {
		this.hasAddList = hasAddList;
	}
	
	public void setMaxNum(int maxNum){
		this.maxNum = maxNum;
	}
	
	public void setNextPage(int nextPage){
		this.nextPage = nextPage;
	}
	
	public void setCheckbox(boolean checkbox){
		this.checkbox = checkbox;
	}

	public void setCancelListener(OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	/**
	 * The order of the rows fixes what each option code means in optionListener: LINE1 is the
	 * gallery, LINE2 the camera and LINE3 restore.
	 */
	private void initOptions(boolean needRestore) {
		if(!needRestore) {
			String optionLocal = activity.getResources().getString(R.string.photo_select_local);
			String optionCamera = activity.getResources().getString(R.string.photo_select_camera);
			popupView = new AlternativePopupView(activity, optionLocal, optionCamera, optionListener);
		} else {
			String optionLocal = activity.getResources().getString(R.string.photo_select_local);
			String optionCamera = activity.getResources().getString(R.string.photo_select_camera);
			String optionRestore = activity.getResources().getString(R.string.photo_select_restore);
			popupView = new AlternativePopupView(activity, optionLocal, optionCamera, optionRestore, optionListener);
		}
	}
	
	private void openCamera() {
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// If the directory still cannot be created, createNewFile below throws, and the catch
		// shows the no-sdcard toast.
		File photoDir = CacheDirUtil.getDir(activity, tempDirName);
		if(!photoDir.exists()) {
			photoDir.mkdir();
		}
		
		try {
			// A timestamp-based name gives each capture a new file name instead of reusing the
			// default one.
			cameraFileName = DateUtils2.nowTimestamp() + ".jpg";
			File tmpFile = new File(photoDir, cameraFileName);
			tmpFile.createNewFile();
			// The file is made world-writable and its directory world-executable so the external
			// camera app can write to this path through the file URI.
			tmpFile.setWritable(true, false);
			photoDir.setExecutable(true, false);
			
			cameraUri = Uri.fromFile(tmpFile);
			
			Log.i(PhotoSelectPopupView.class.getSimpleName(),"mCameraPhotoUri="+"["+cameraUri+"]");
			
			// With EXTRA_OUTPUT set, the camera writes the full image to cameraUri. The caller
			// reads it back through getCameraUri() when request 19002 returns.
			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			activity.startActivityForResult(intentCamera, 19002);
		} catch (Exception e) {
			Logger.logWarn("PhotoSelectPopupView", e);
			ToastUtil.show(R.string.no_sdcard);
		}
	}

	private void notifyRestore() {
		if(restoreListener!=null) {
			restoreListener.onRestore();
		}
	}
	
	public Uri getCameraUri() {
		return cameraUri;
	}

	/**
	 * Resolves uri to a file where possible so the crop screen gets a file URI. It also flags PNG
	 * input as is_alpha. For IMG.PNG the extension check sees "PNG" and sets isPNG to true. A name
	 * without a dot is compared whole. A uri that cannot be resolved keeps its original form and
	 * leaves isPNG false.
	 */
	public void cropImage(Uri uri, int outputX, int outputY) {
		File file = UriUtil.toFile(activity, uri);
		boolean isPNG = false;
		if(null != file) {
			uri = Uri.fromFile(file);
			String fileName = file.getName();
			int index = fileName.lastIndexOf('.');
			if(index >= 0) {
				fileName = fileName.substring(index + 1, fileName.length());
			}
			isPNG = "png".equalsIgnoreCase(fileName);
		}
		
		File photoDir = CacheDirUtil.getDir(activity, tempDirName);
		if(!photoDir.exists()) {
			photoDir.mkdir();
		}
		
		// The crop output path replaces cameraUri, so afterwards getCameraUri() points at the crop
		// result, not at an earlier camera shot. The file is not created here; its path goes to
		// the crop screen as save_uri.
		cameraFileName = DateUtils2.nowTimestamp() + ".jpg";
		File tmpFile = new File(photoDir, cameraFileName);
		cameraUri = Uri.fromFile(tmpFile);
		
		Bundle bundle = new Bundle();
		bundle.putInt("width", outputX);
		bundle.putInt("height", outputY);
		bundle.putString("save_uri", cameraUri.getPath());
		bundle.putBoolean("is_alpha", isPNG);
		
		if(activity != null) {
			Intent cropIntent = new Intent(activity, CropImageActivity.class);
			cropIntent.putExtras(bundle);
			cropIntent.setData(uri);
			activity.startActivityForResult(cropIntent, 19003);
		}
	}
	
	public void showPopup() {
		popupView.show();
	}
	
	/**
	 * Every branch ends by dismissing the popup. This is also what closes it after a back press,
	 * because AlternativePopupView only reports CANCEL when a listener is set.
	 */
	private AlternativePopupView.OnOptionSelectedListener optionListener = new AlternativePopupView.OnOptionSelectedListener() {
		@Override
		public void onOptionSelected(int selecteOption) {
			switch(selecteOption) {
			case AlternativePopupView.PROMPT_OPTION_LINE1:
				Intent intent = new Intent(activity,ImgFileListActivity.class);
				intent.putExtra("nextpage", nextPage);
				intent.putExtra("checkbox", checkbox);
				intent.putExtra("max_num", maxNum);
				intent.putStringArrayListExtra("has_add_list", hasAddList);
				activity.startActivityForResult(intent, 19001);
				break;
				
			case AlternativePopupView.PROMPT_OPTION_LINE2:
				openCamera();
				break;
				
			case AlternativePopupView.PROMPT_OPTION_LINE3:
				notifyRestore();
				break;
				
			// Both the cancel button and the back key arrive here.
			case AlternativePopupView.PROMPT_OPTION_CANCEL:
				if(cancelListener!=null) cancelListener.onCancel();
				break;
			}
			popupView.dismiss();
		}
	};
	
	public interface OnRestoreListener {
		public void onRestore();
	}

	public interface OnCancelListener{
		public void onCancel();
	}
}
