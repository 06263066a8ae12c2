/*
 * Builds the screen for writing and posting a note to a life range: a title, a body with an
 * emoticon keyboard, an optional location, a range choice and up to four photos. onInit sets up
 * the views first and then loads the ranges into a picker. The picker reports a choice to
 * FamilySelectHandler as message 109, which sets selectedRangeId. Photo and location results
 * arrive in onActivityResult, which fills selectedPaths and rebuilds the thumbnail strip. On send,
 * each existing photo file is uploaded asynchronously; only when the success count equals the file
 * count is the note posted and returned to the caller as JSON.
 */
package com.syvovio.activity.liferange;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.LifeRangeApiClient;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.where.route.FamilyPoiSearchActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.InputTextWatcher;
import com.syvovio.activity.widget.MarqueeTextView;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.activity.widget.input.KeyBoardEditText;
import com.syvovio.activity.widget.input.KeyBoardEmoBar;
import com.syvovio.activity.widget.input.utils.EmoticonLoader;
import com.syvovio.activity.widget.input.utils.KeyboardUtils;
import com.syvovio.activity.widget.other.datepicker.SinglePickerPopup;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 发布帖子页
 *
 */
public class PublishNoteActivity extends DataLoadingActivity implements View.OnClickListener {
	
	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;			//标题栏
	@ViewInject(id = R.id.post_title)
	private EditText mTitleEdit;						//编辑标题				
	@ViewInject(id = R.id.location_layout)
	private RelativeLayout mLocationLayout;	
	@ViewInject(id = R.id.location_btn)
	private MarqueeTextView mLocationTxt;				//定位
	@ViewInject(id = R.id.class_btn)
	private TextView mTypeTxt;							//类别
	@ViewInject(id = R.id.class_layout)
	private RelativeLayout mTypeLayout;					//类别
	@ViewInject(id = R.id.post_describe)
	private KeyBoardEditText mDescribeEdt;				//内容编辑	
	@ViewInject(id = R.id.post_describe_parent)
	private ScrollView mDescribeParent;					//内容编辑框
	@ViewInject(id = R.id.post_image_horizontal_scrollview)
	private HorizontalScrollView mImageParent;			//图片父布局
	@ViewInject(id = R.id.post_image_layout)
	private LinearLayout mImageLayout;					//上传的图片容器
	@ViewInject(id = R.id.living_circle_publish_keyboard)
	private KeyBoardEmoBar mKeyBoard;
	

	/**
	 * Both API clients come from the shared factory at field initialisation, so they exist before
	 * onInit runs.
	 */
	private LifeRangeApiClient lifeRangeApi = (LifeRangeApiClient) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ApiServerProvider.ServerType.CHCARE_LIFERANGE_SERVER);
	private AppManagerApi appManagerApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
	private SinglePickerPopup rangePicker;
	/**
	 * Serves as the picker's callback target and, in adjustDescribeHeight, as a way to post work
	 * to the UI thread. initViews creates it before loadFamilies hands it to the picker.
	 */
	private FamilySelectHandler familyHandler;
	private PhotoSelectPopupView imagePicker;
	
	private List<Family> families;						//区域列表
	/**
	 * -1 means no range is chosen yet; publishNote will not send while it stays -1.
	 */
	private int selectedRangeId = -1;					//选择的生活圈范围ID
	/**
	 * Collects fields from the location result, from publishNote and from the uploads; the same
	 * object is reused for every send attempt.
	 */
	private BBSView bbsView = new BBSView();			//帖子日记对象
	
	/**
	 * 图片路径
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * 图片文件
	 */
	private ArrayList<File> imageFiles = new ArrayList<File>();
	
	/**
	 * 帖子标题最大长度
	 */
	private final int maxTitleLength = 50;
	
	/**
	 * 帖子内容最大长度
	 */
	private final int maxDescribeLength = 1000;
	
	/**
	 *  定位请求码 
	 */
	private final int locationRequestCode = 100;
	
	/** 选择的位置 */
	private Location location = new Location();
	
	/**
	 * Its date pattern applies when bbsView is serialised into the "bbs" result extra.
	 */
	protected final Gson gson = new GsonBuilder()
    .setDateFormat("yyyy-MM-dd HH:mm:ss")
    .create();
	/**
	 * 已经上传的图片数量
	 */
	private int uploadedCount = 0;
	
	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.lf_publish_activity);
		// loadFamilies must come after initViews, because the picker it builds receives
		// familyHandler, which initViews creates.
		initViews();
		loadFamilies();
	}

	private void initViews() {
		// All setup shares one try block, so an exception part way through leaves the later
		// listeners unset; focusTitleEdit still runs afterwards.
		try {
			titleLayout.getmTitleView().setText(R.string.publish_post);
			titleLayout.getmBtnBack().setOnClickListener(this);
			
			titleLayout.getmBtnRt().setOnClickListener(this);
			titleLayout.getmBtnRt().setText(R.string.send);
			titleLayout.getmBtnRt().setTextColor(getResources().getColorStateList(R.color.button_text));
			titleLayout.getmBtnRt().setWidth(DisplayUtil.dpToPx(this, 60.0F));
			titleLayout.getmBtnRt().setHeight(DisplayUtil.dpToPx(this, 48.0F));
			titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
			
			mLocationLayout.setOnClickListener(this);
			mTypeLayout.setOnClickListener(this);
			
			familyHandler = new FamilySelectHandler();
			
			// The title is capped at 50 characters by an input filter, while the body uses the
			// widget's own limit of 1000.
			mTitleEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxTitleLength) });
			mDescribeEdt.setMaxLength(maxDescribeLength);
			
			mTitleEdit.addTextChangedListener(new InputTextWatcher(mTitleEdit,this));
			mDescribeEdt.addTextChangedListener(new InputTextWatcher(mDescribeEdt,this));
			
			// Returning false lets the EditText still handle the touch normally; the listener only
			// gives the title focus and the keyboard when it lacks focus.
			mTitleEdit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!mTitleEdit.hasFocus()) {
						focusTitleEdit();
						KeyboardUtils.showKeyboard(mTitleEdit);
					}
					return false;
				}
			});
			
			Intent resultData = this.getIntent();
			// A caller can preselect a range through the "range_id" and "range_name" extras. The
			// default of -1 leaves the range unset, and the name gets the same four trailing
			// spaces the picker path adds.
			int rangeId = resultData.getIntExtra("range_id", -1);
	        String rangeName = resultData.getStringExtra("range_name");
	        if(rangeId != -1){
	        	selectedRangeId = Integer.valueOf(rangeId);
	        	mTypeTxt.setText(rangeName+"    ");
	        }
	        
	        //初始化输入法编辑控件
	        mKeyBoard.setEditText(mDescribeEdt);
	        mKeyBoard.setBuilder(EmoticonLoader.loadEmoticonSets(this));
	        //添加图片按钮
	        mKeyBoard.getFunctionBar().addFunctionItem(0, R.drawable.icon_postdiary_img);
	        mKeyBoard.setFunctionBarViewListener(new KeyBoardEmoBar.FunctionBarListener() {
				@Override
				public void onHeightChanged(int lastOperation, int height) {
					//根据最后操作方式调整内容高度
					adjustDescribeHeight(lastOperation, height);
				}

				@Override
				public void onFunctionClick(int id) {
					switch (id) {
					case 0:
						//选择图片
						hideKeyboard();
						// Four photos at most: with 4 already held, a toast is shown instead, with
						// 4 as its format argument.
						if(selectedPaths.size() < 4){
							getImagePicker().showPopup();
						}else{
							ToastUtil.show(getString(R.string.add_photo_over_msg,4));
						}
						break;
					}
					
				}
			});
			
			
		} catch (Exception e) {
			Logger.error(this, e);
		}
		
		focusTitleEdit();
	}
	
	/**
	 * <p>获取我加入的生活圈</p>
	 */
	private void loadFamilies() {
		try {
			// Only families whose type is 1 are offered. Names and this.families are filled in the
			// same order, so the index the picker reports maps straight to the families entry. If
			// none qualify, names.get(0) throws, the error is logged and rangePicker stays null,
			// so tapping the range row does nothing.
			Collection<Family> families = UserSession.CurrentFamilyCache.getFamilies().values();
			ArrayList<String> names = new ArrayList<String>();
			this.families = new ArrayList<Family>();
			for (Family family : families) {
				if(family.getType() == 1){
				names.add(family.getName());
				this.families.add(family);
				
				}
			}
			rangePicker = new SinglePickerPopup(this, familyHandler);
			rangePicker.setData(names, names.get(0));
		} catch (Exception e) {
			Logger.error(this, e);
		}
	}

	/**
	 * <p>调整内容高度</p>
	 */
	private void adjustDescribeHeight(int action,int keyboardHeight) {
		
		// Actions 102 and 103 set the height to the keyboard bar's height minus the keyboard
		// height, the scroll view's top and the function bar height. A keyboardHeight of -1 means
		// the stored keyboard height from KeyboardUtils is used, converted from dp. Action 100
		// also subtracts three 46dp paddings and 6dp, plus 60dp when the image strip is visible.
		// Example at density 2 with bar 1200, keyboard 0, top 200 and function bar 100:
		// 1200-0-200-276-100-12 = 612 px, or 492 with images. Any other action keeps the current
		// height.
		int x = DisplayUtil.dpToPx(this, 6.0F);
		int padding = DisplayUtil.dpToPx(this, 46.0F);
		int focuncbarHeight = mKeyBoard.getBarHeight();
		int imagelayoutHeight = DisplayUtil.dpToPx(this, 60.0F);
		ViewGroup.LayoutParams params = mDescribeParent.getLayoutParams();
		
		if(action == 103||action == 102){
			if(keyboardHeight == -1){
			int kHeight = DisplayUtil.dpToPx(this, KeyboardUtils.getKeyboardHeight(this));
					params.height = mKeyBoard.getHeight()-kHeight - mDescribeParent.getTop() - focuncbarHeight;
			}else{
				params.height = mKeyBoard.getHeight()- keyboardHeight- mDescribeParent.getTop() - focuncbarHeight;
			}
			
			// Posted so it runs after the new height is laid out: it first jumps to the bottom,
			// then scrolls to the cursor's line. Because ascent is negative, ascent plus baseline
			// gives the top of that line.
			familyHandler.post(new Runnable() {
				@Override
				public void run() {
					mDescribeParent.fullScroll(ScrollView.FOCUS_DOWN);
					
					int cursor = mDescribeEdt.getSelectionStart();
					Layout layout = mDescribeEdt.getLayout();
		            int line = layout.getLineForOffset(cursor);
		            int baseline = layout.getLineBaseline(line);
		            int ascent = layout.getLineAscent(line);
		            int y = ascent + baseline;
		            mDescribeParent.smoothScrollTo(0, y);
				}
			});
		}
		if(action == 100){
			if(mImageParent.getVisibility()== View.GONE){
				params.height= mKeyBoard.getHeight()- keyboardHeight -mDescribeParent.getTop()-3*padding- focuncbarHeight-x;
			}
			if(mImageParent.getVisibility() == View.VISIBLE){
				params.height= mKeyBoard.getHeight()- keyboardHeight - mDescribeParent.getTop()-3*padding-imagelayoutHeight- focuncbarHeight-x;
			}
		}
		
		
		// The computed height is applied to the edit text itself; the scroll view's params object
		// is only changed in place.
		mDescribeEdt.setHeight(params.height);
	}
	
	/**
	 * Making the body unfocusable first lets the title take focus reliably.
	 */
	private void focusTitleEdit() {
		mDescribeEdt.setFocusable(false);
		mTitleEdit.setFocusable(true);
		mTitleEdit.setFocusableInTouchMode(true);
		mTitleEdit.requestFocus();
	}
	
	/**
	 * The picker is created once, with a limit of 4; each call refreshes the list it treats as
	 * already added.
	 */
	private PhotoSelectPopupView getImagePicker() {
		if (imagePicker == null) {
			imagePicker = new PhotoSelectPopupView(this);
			imagePicker.setNextPage(0);
			imagePicker.setMaxNum(4);
			imagePicker.setCheckbox(false);
		}
		
		imagePicker.setHasAddList(selectedPaths);
		
		return imagePicker;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btnback:
			showExitDialog();
			break;
		case R.id.header_btnrt:
			publishNote();
			break;
		case R.id.location_layout:
			try {
				Intent intent = new Intent(getApplicationContext(), FamilyPoiSearchActivity.class);
				// The search screen receives isCity=false, and its result comes back under
				// locationRequestCode.
				intent.putExtra("isCity", false);
				startActivityForResult(intent, locationRequestCode);
			}catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.class_layout:
			hideKeyboard();
			if (rangePicker != null) {
				rangePicker.showPopup();
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and shows the same exit confirmation as the header back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void showExitDialog() {
		new ConfirmDialog(this, R.style.appdialog).setTitleRes(R.string.exit_edit)
		.setMessage(R.string.exit_edit_content)
		.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		}).setNegativeButton(R.string.cancel_quxiao).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case locationRequestCode:
			try {
				// RESULT_OK with a "location" extra replaces the location, and RESULT_CANCELED
				// resets it to an empty Location, which clears the address shown and stored on
				// bbsView. Any other result keeps the previous location but still rewrites the
				// fields.
				if(resultCode == RESULT_OK && data!=null) {
					Serializable loc = data.getSerializableExtra("location");
					if (loc!=null) {
						location = (Location)loc;
					}
				} else if (resultCode == RESULT_CANCELED) {
					location = new Location();
				}
				// A null address shows as empty text; otherwise the address is padded with four
				// spaces.
				mLocationTxt.setText(location.getAddr() == null ? "" : location.getAddr() + "    ");
				bbsView.setAddress(location.getAddr());
				bbsView.setLat(location.getLat());
				bbsView.setLng(location.getLng());
			} catch (Exception e) {
				Logger.error(this, e);
				// Returning here skips the thumbnail refresh below.
				return;
			}
			break;
		case 19001:
			//选择图片可以一次性选择多个文件
			try{
				if(resultCode == RESULT_OK && data != null){
					ArrayList<String> tempSelectedPaths = data.getStringArrayListExtra("select_pic_list");
					// The gallery result replaces the whole list rather than appending, because
					// the picker was already given the current selection.
					if(selectedPaths != null && !selectedPaths.isEmpty()){
						selectedPaths.clear();
					}
					selectedPaths.addAll(tempSelectedPaths);
				}
			}catch(Exception e){
				Logger.error(this, e);
				return;
			}
			break;
			
		case 19002:
			//拍照返回
			if (resultCode == RESULT_OK) {
				try{
					// A camera photo is appended only while at most 3 are held, so the total never
					// passes 4 this way.
					if(selectedPaths.size() <= 3){
						selectedPaths.add(getImagePicker().getCameraUri().getPath());
					}else{
						ToastUtil.show(getString(R.string.add_photo_over_msg,4));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			break;
		default:
			break;
		}
		
		// The strip is rebuilt from scratch after every result, including location results. An
		// empty list leaves the strip as it is; hiding it is done by PhotoDeleteListener.
		try{
			if(!EmptyUtils.isEmptyCollection(selectedPaths)){
				mImageParent.setVisibility(View.VISIBLE);
				if(mImageLayout.getChildCount()!=0){
					mImageLayout.removeAllViews();
				}
				for(String photoPath : selectedPaths){
					mImageLayout.addView(createPhotoItem(photoPath));
				}
				// Action 100 shrinks the body to leave room for the now visible image strip.
				adjustDescribeHeight(100,0);
			}
		}catch(Exception e){
			Logger.error(this, e);
		}
	}
	
	private View createPhotoItem(String path){
		View photoParent = LayoutInflater.from(this).inflate(R.layout.select_photo_item, null);
		ImageView photoImg = (ImageView) photoParent.findViewById(R.id.selected_img);
		ImageButton photoDeleteBtn = (ImageButton) photoParent.findViewById(R.id.del_btn);
		// The listener holds the path, so removal deletes by value; with duplicate paths only the
		// first match is removed.
		photoDeleteBtn.setOnClickListener(new PhotoDeleteListener(path));
		try{
			// A scaled 50x50 bitmap is decoded; if that yields null or fails, the thumbnail stays
			// blank but its delete button still works.
			Bitmap bitmap = BitmapUtils.decodeFileScaled(path,50,50);
			if(bitmap !=null){
				photoImg.setImageBitmap(bitmap);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return photoParent;
	}
	
	/**
	 * Validation order is range first, then a non-empty trimmed body; an empty title is allowed.
	 */
	private void publishNote() {
		try {
			String title = mTitleEdit.getText().toString().trim();
			String content = mDescribeEdt.getText().toString().trim();
			
			bbsView.setTitle(title);
			bbsView.setContent(content);
			
			// A fresh list on each attempt; missing files are dropped here, so the upload target
			// counts only files that exist.
			imageFiles = new ArrayList<File>();
			if(!selectedPaths.isEmpty()){
				for(String path : selectedPaths){
					File file = new File(path);
					if(file.exists()){
						imageFiles.add(file);
					}
				}
			}

			if(selectedRangeId == -1){
				ToastUtil.show(R.string.lf_add_type);
			}else if(bbsView.getContent() == null || bbsView.getContent().equals("")){
				ToastUtil.show(R.string.add_note_content);
			}else{
				// The category id is always 3, and the chosen range becomes the FID.
				bbsView.setCID(3);
				bbsView.setFID(selectedRangeId);
				uploadImages();
				titleLayout.getmBtnRt().setClickable(true);
			}
		} catch (Exception e) {
			Logger.error(this, e);
		}
	}
	
	private void uploadImages(){
		try{
			showLoadingDialog();
			// Resetting the count and pics keeps a retry from appending to ids from an earlier
			// attempt. With no files, 0 equals 0 and the note is posted at once.
			uploadedCount = 0;
			bbsView.setPics(null);
			if(imageFiles.isEmpty()){
				submitNoteIfUploaded(uploadedCount);
			}else{
				for(File file : imageFiles){
					// All uploads start together, so ids are appended to pics in callback order,
					// joined by "|" (for example "a|b").
					appManagerApi.uploadFileAsync(file.getPath(), "**", true, new FamilySaveHandler<String>() {
						
						@Override
						public String parseResponse(ResponseBean<?> response, ApiRequest request) {
							// A negative state dismisses the dialog and shows a toast; the count
							// then never reaches the file count, so the note is not posted.
							if(response.getState() >= 0){
								uploadedCount ++;
								
								bbsView.setPics(bbsView.getPics() == null ? response.getData().toString() : (bbsView.getPics()+"|"+response.getData().toString()));
								
								submitNoteIfUploaded(uploadedCount);
								
							}else{
								dismissLoadingDialog();
								ToastUtil.show(R.string.publish_diary_failed);
							}
							return null;
						}
						@Override
						public void onError(HttpRequestException error, ApiRequest request) {
							super.onError(error, request);
							dismissLoadingDialog();
						}
					});
				}
			}
		}catch(Exception e){
			dismissLoadingDialog();
			e.printStackTrace();
		}
	}

	/**
	 * 判断如果图片是否已经上传完成
	 * @param uploadedCount 已经上传的图片数量
	 */
	private void submitNoteIfUploaded(int uploadedCount) {
		// The equality check means only the callback that brings the count up to the file count
		// posts the note; with 3 files, that is the third success.
		if(uploadedCount == imageFiles.size()){
			lifeRangeApi.publishBBS(bbsView, new ResponseHandler<String>() {
				@Override
				public String parseResponse(ResponseBean<?> response,ApiRequest request) {
					try {
						if (response != null && response.getState() >= 0) {
								BBSView returBBSView = (BBSView) response.getData();
								
								String msg = getString(R.string.publish_diary_success);
								// A nonzero exp appends the coin message to the success toast.
								if(returBBSView.getExp() != 0){
									msg = msg+getString(R.string.coin_num_add, returBBSView.getExp());
								}
								ToastUtil.show(msg);
								
								// The local bbsView takes the server's id and pics before it is
								// serialised as the "bbs" extra for the calling screen.
								bbsView.setID(returBBSView.getID());
								bbsView.setPics(returBBSView.getPics());
								Intent data = new Intent();
								data.putExtra("bbs",gson.toJson(bbsView));
								setResult(RESULT_OK,data);
								finish();
						} else {
							ToastUtil.show(R.string.publish_diary_failed);
						}
					} catch (Exception e) {
						Logger.error(this, e);
					}
					// Runs after both success and failure, restoring the send button and closing
					// the dialog.
					titleLayout.getmBtnRt().setEnabled(true);
					dismissLoadingDialog();
					return null;
				}
			});
		}
	}
	
	/**
	 * Message 109 carries a map whose "index" entry points into families, in the same order as the
	 * names given to the picker.
	 */
	private class FamilySelectHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 109:
					//选择完成
					int index = (Integer)((Map<?,?>)msg.obj).get("index");
					Family family = families.get(index);
					selectedRangeId = family.getID();
					mTypeTxt.setText(family.getName()+"    ");
					break;
				}
			} catch (Exception e) {
				Logger.error(this, e);
			}
		}
	}
	
	/**
	 * Removes one thumbnail and its path; the thumbnail removed is the delete button's parent view
	 * in the strip.
	 */
	class PhotoDeleteListener implements View.OnClickListener{
		public PhotoDeleteListener(String photoPath) {
			this.photoPath = photoPath;
		}
		
		String photoPath;
		@Override
		public void onClick(View v) {
			mImageLayout.removeView((View)v.getParent());
			selectedPaths.remove(photoPath);
			// When the last thumbnail is gone, the strip is hidden and the body height is
			// recomputed for action 100.
			if(mImageLayout.getChildCount() == 0){
				mImageParent.setVisibility(View.GONE);
				adjustDescribeHeight(100,0);
			}
		}
	}
	
	/**
	 * Hides the soft input using the focused view's window token, then collapses the emoticon or
	 * function panel if it is showing.
	 */
	private void hideKeyboard(){
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if(mKeyBoard != null && mKeyBoard.getFootFuncLayout().isShown()){
			mKeyBoard.hideAutoView("");
		}
	}
	
}
