/*
 * Lets the user compose and send a diary entry: text of up to 200 characters, weather, mood,
 * visibility, an optional location and up to four photos. Every choice is collected into the one
 * diaryInfo object. Weather, mood and visibility pickers report back as messages to ChoiceHandler.
 * Location and photos come back through onActivityResult, which also rebuilds the thumbnail strip.
 * The send button runs publishDiary, which gathers the text and the image files that still exist,
 * and then sendDiary, which uploads them and on success opens a diary list or returns RESULT_OK.
 * adjustLayoutHeight resizes the text box whenever the keyboard, the function bar or the thumbnail
 * strip changes.
 */
package com.syvovio.activity.familydiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.IconPickerDialog;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.activity.widget.input.KeyBoardEditText;
import com.syvovio.activity.widget.input.KeyBoardEmoBar;
import com.syvovio.activity.widget.input.utils.EmoticonLoader;
import com.syvovio.activity.widget.input.utils.KeyboardUtils;
import com.syvovio.activity.widget.other.datepicker.SinglePickerPopup;
import com.syvovio.activity.where.route.FamilyPoiSearchActivity;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class PublishDiaryActivity extends DataLoadingActivity implements OnClickListener{
	
	private final String publicLabel = "全体家庭成员可见";
	private final String privateLabel = "仅自己可见";
	//天气请求码
	private final int weatherRequestCode = 10941;
	//心情请求码
	private final int moodRequestCode = 10942;
	//编辑内容的最大长度
	private final int maxDescribeLength = 200;
	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;
	@ViewInject(id = R.id.diary_publish_describe_tv_parent)
	private ScrollView mDescribeParent;
	@ViewInject(id = R.id.diary_publish_weather_tv)
	private TextView mWeatherTv;
	@ViewInject(id = R.id.diary_publish_mood_tv)
	private TextView mMoodTv;
	@ViewInject(id = R.id.diary_publish_describe_tv)
	private KeyBoardEditText mDescribeTv;
	@ViewInject(id = R.id.diary_publish_permission_btn)
	private TextView mPermissionTv;
	@ViewInject(id = R.id.diary_publish_location_btn)
	private TextView mLocationTv;
	@ViewInject(id = R.id.diary_publish_keyboard)
	private KeyBoardEmoBar mKeyBoard;
	@ViewInject(id = R.id.diary_publish_parent)
	private LinearLayout mPublishLayout;
	@ViewInject(id = R.id.diary_publish_mood_iv)
	private ImageView mMoodIv;
	@ViewInject(id = R.id.diary_publish_weather_iv)
	private ImageView mWeatherIv;
	@ViewInject(id = R.id.diary_publish_location_layout)
	private RelativeLayout mLocationLy;
	@ViewInject(id = R.id.diary_publish_permission_layout)
	private RelativeLayout mPermissionLy;
	@ViewInject(id = R.id.diary_publish_image_layout)
	private LinearLayout mImageLayout;
	@ViewInject(id = R.id.horizontal_scrollview)
	private HorizontalScrollView mImageParent;
	
	private IconPickerDialog optionDialog;
	private DiaryInfo diaryInfo = new DiaryInfo();
	/**
	 * Order matters: the selected index is sent as the diary's priv value, so index 0 means
	 * private and index 1 means visible to the family. initData cuts the array to the private
	 * label alone when there is no current family.
	 */
	private String[] mPermissionData = new String[]{privateLabel,publicLabel};
	/**
	 * Starts on the family-visible entry; initData resets it to 0 when there is no family, so it
	 * always indexes mPermissionData.
	 */
	private int permissionIndex = 1;
	private Family family ;
	/**
	 * Paths the user picked from the gallery or camera. They drive the thumbnail strip and are
	 * turned into upload files at send time. onFunctionClick and the camera branch of
	 * onActivityResult keep the count at four or fewer.
	 */
	private ArrayList<String> selectedImagePaths = new ArrayList<String>();
	private ArrayList<File> imageFiles = new ArrayList<File>();
	private PhotoSelectPopupView _photoPicker ;
	private ChoiceHandler handler = new ChoiceHandler();
	private String[] weatherNames; 
	private String[] moodNames; 
	private Location location = new Location();
	/**
	 * Indexed by the option the picker returns; the diary stores that index plus one, so the first
	 * icon is weather 1.
	 */
	private final Integer[] weatherIcons = new Integer[]{
		R.drawable.diary_weather_1,
		R.drawable.diary_weather_2,
		R.drawable.diary_weather_3,
		R.drawable.diary_weather_4,
		R.drawable.diary_weather_5,
		R.drawable.diary_weather_6,
		R.drawable.diary_weather_7,
		R.drawable.diary_weather_8,
	};
	private final Integer[] moodIcons = new Integer[]{
		R.drawable.diary_mood_1,
		R.drawable.diary_mood_2,
		R.drawable.diary_mood_3,
		R.drawable.diary_mood_4,
		R.drawable.diary_mood_5,
		R.drawable.diary_mood_6,
		R.drawable.diary_mood_7,
		R.drawable.diary_mood_8,
	};
	/**
	 * Request code for the place search; its result carries a Location under the "location" extra.
	 */
	private final int locationRequestCode = 100;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.diary_publish_activity);
		initViews();
		initData();
	}

	/**
	 * 初始化
	 */
	private void initViews(){
		titleLayout.getmTitleView().setText(R.string.publish_diary);
		titleLayout.getmBtnBack().setOnClickListener(this);
		titleLayout.getmBtnRt().setOnClickListener(this);
		titleLayout.getmBtnRt().setText(R.string.send);
		titleLayout.getmBtnRt().setWidth(DisplayUtil.dpToPx(this, 60.0F));
		titleLayout.getmBtnRt().setHeight(DisplayUtil.dpToPx(this, 48.0F));
		titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
		titleLayout.getmBtnRt().setTextColor(getResources().getColorStateList(R.color.button_text));
		
		//天气
		mWeatherTv.setOnClickListener(this);
		mWeatherIv.setOnClickListener(this);
		//心情
		mMoodTv.setOnClickListener(this);
		mMoodIv.setOnClickListener(this);
		//权限
		mPermissionLy.setOnClickListener(this);
		// Only a provisional value: publishDiary overwrites priv with permissionIndex before
		// sending.
		if(null == UserSession.CurrentFamilyCache.getCurrentFamily()){
			mPermissionTv.setText(privateLabel);
			diaryInfo.setPriv(0);
		}else{
			mPermissionTv.setText(publicLabel);
			diaryInfo.setPriv(1);
		}
		//地理位置信息
		mLocationLy.setOnClickListener(this);
		
		mKeyBoard = (KeyBoardEmoBar)findViewById(R.id.diary_publish_keyboard);
		mDescribeTv.setMaxLength(maxDescribeLength);
		mKeyBoard.setEditText(mDescribeTv);
		mKeyBoard.setBuilder(EmoticonLoader.loadEmoticonSets(PublishDiaryActivity.this));
		// Function item id 0 is the one onFunctionClick treats as "add photos".
		mKeyBoard.getFunctionBar().addFunctionItem(0, R.drawable.icon_postdiary_img);
		mKeyBoard.setFunctionBarViewListener(new KeyBoardEmoBar.FunctionBarListener() {
			@Override
			public void onHeightChanged(int type, int height) {
				// Every height change of the keyboard or function panel resizes the text box so it
				// stays above them.
				adjustLayoutHeight(type, height);
			}
			
			@Override
			public void onFunctionClick(int functionId) {
				switch (functionId) {
				case 0:
					hideKeyboard();
					// Hides input first so the popup is not covered. Past four photos, only a
					// toast with the limit is shown.
					int max = 4;
					if(selectedImagePaths.size() < max){
						getPhotoPicker().showPopup();
					} else {
						ToastUtil.show(getString(R.string.add_photo_over_msg, max));
					}
					break;
				default:
					break;
				}
			}
		});
		//点击界面时隐藏功能栏
		mPublishLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes the first touch only while the function panel is open, closing it.
				// Other touches pass through to normal handling.
				if(event.getAction() == MotionEvent.ACTION_DOWN
						&& mKeyBoard.getFootFuncLayout() != null && mKeyBoard.getFootFuncLayout().isShown()){
					mKeyBoard.hideAutoView("");
					return true;
				}
				return false;
			}
		});
	}

	private void initData() {
		family = UserSession.CurrentFamilyCache.getCurrentFamily();
		//如果没有家庭，隐藏家庭选项
		if(null == UserSession.CurrentFamilyCache.getCurrentFamily()){
			mPermissionData = new String[]{privateLabel};
			permissionIndex = 0;
		}
		//设置默认天气状况
		weatherNames = getResources().getStringArray(R.array.diary_weather_str);
		//设置默认心情状况
		moodNames = getResources().getStringArray(R.array.diary_mood_str);
		// Defaults to option 1, matching the index-plus-one encoding used in ChoiceHandler.
		diaryInfo.setWeather(1);
		diaryInfo.setMood(1);
		// An empty array keeps the bounds checks in ChoiceHandler valid, so no selection is ever
		// accepted.
		if(weatherNames == null){
			weatherNames = new String[]{};
			diaryInfo.setWeather(0);
		}
		if(moodNames == null){
			moodNames = new String[]{};
			diaryInfo.setWeather(0);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回键
		case R.id.header_btnback:
			showExitDialog();
			break;
		//发表日记
		case R.id.header_btnrt:
			publishDiary();
			break;
		case R.id.diary_publish_weather_tv:
		case R.id.diary_publish_weather_iv:
			hideKeyboard();
			// One dialog is shared by weather and mood. setData reloads its title, options and
			// request code each time, and that code tells ChoiceHandler which choice came back.
			if(optionDialog == null){
				optionDialog = new IconPickerDialog(PublishDiaryActivity.this, handler);
			}
			optionDialog.setData("天气", weatherRequestCode,weatherNames,weatherIcons);
			optionDialog.show();
			break;
		case R.id.diary_publish_mood_tv:
		case R.id.diary_publish_mood_iv:
			hideKeyboard();
			if(optionDialog == null){
				optionDialog = new IconPickerDialog(PublishDiaryActivity.this, handler);
			}
			optionDialog.setData("心情", moodRequestCode,moodNames,moodIcons);
			optionDialog.show();
			break;
		case R.id.diary_publish_location_layout:
			try {
				// Any failure to start the search is only logged, leaving the location unchanged.
				Intent intent = new Intent(this, FamilyPoiSearchActivity.class);
				intent.putExtra("isCity", false);
				startActivityForResult(intent, locationRequestCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.diary_publish_permission_layout:
			hideKeyboard();
			// The current label is passed so the popup opens on the existing choice; the answer
			// arrives as message 109.
			SinglePickerPopup popup = new SinglePickerPopup(PublishDiaryActivity.this, handler);
			popup.setData(mPermissionData, mPermissionData[permissionIndex]);
			popup.showPopup();
			break;
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted so leaving always goes through the discard confirmation.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 退出发表日记编辑界面
	 */
	private void showExitDialog(){
		ConfirmDialog confirm = new ConfirmDialog(this,R.style.appdialog);
		confirm.setTitleRes(R.string.exit_edit)
			.setMessage(R.string.exit_edit_content)
			.setPositiveButton(R.string.ok_queren,new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			})
			.setNegativeButton(R.string.cancel_quxiao).show();
		
	}
	
	/**
	 * 根据软键盘高度和功能栏的显示状态调整文本框的高度
	 * @param type 功能栏类型
	 * @param softInputHeight 软键盘高度
	 */
	private void adjustLayoutHeight(int type,int softInputHeight) {
		// For types 102 and 103, the box height is the board's height minus the soft-input height,
		// the scroll box's top offset and the bar height. For example 1800 - 700 - 200 - 100 = 800
		// px. A height of -1 means unknown, so a stored keyboard height in dp is converted to px
		// instead. Type 100 also subtracts two permission-row heights plus a 1 dp gap, two 7 dp
		// spacings, and 60 dp more while the thumbnail strip is visible.
		int spacing = DisplayUtil.dpToPx(this, 7.0F);
		int gap = DisplayUtil.dpToPx(this, 1.0F);//间隔
		int footFuncLayoutHeight = mPermissionLy.getHeight()*2 + gap;
		int coolBarViewHeight = mKeyBoard.getBarHeight();
		int showImageHeight = DisplayUtil.dpToPx(this, 60.0F);
		
		ViewGroup.LayoutParams params = mDescribeParent.getLayoutParams();
		if(type == 103 || type == 102){
			if(softInputHeight == -1){
				//这里只是估算键盘的高度
				int softInputHeightPx = DisplayUtil.dpToPx(PublishDiaryActivity.this, KeyboardUtils.getKeyboardHeight(this));
				params.height = mKeyBoard.getHeight() - softInputHeightPx - mDescribeParent.getTop() - coolBarViewHeight;
			}else{
				params.height = mKeyBoard.getHeight() - softInputHeight - mDescribeParent.getTop() - coolBarViewHeight;
			}
			
            // Posted so it runs after the new height is laid out. It scrolls to the top of the
            // cursor's line: the baseline plus the negative ascent. For example, baseline 120 and
            // ascent -30 scroll to y = 90.
            handler.post(new Runnable() {
                @Override
                public void run() {
                	mDescribeParent.fullScroll(ScrollView.FOCUS_DOWN);
            		int currentPosition = mDescribeTv.getSelectionStart();//获取光标所在的位置
            		//使用Layout中的getLineBaseline求出EditText中baseLine的高度
            		Layout arrowLayout = mDescribeTv.getLayout();
            		int line = arrowLayout.getLineForOffset(currentPosition);
            		int baseline = arrowLayout.getLineBaseline(line);
            		//光标所在行的ascent
            		int ascent = arrowLayout.getLineAscent(line);
            		int y = (int) (baseline + ascent);
					mDescribeParent.smoothScrollTo(0, y);
                }
            });
			
		}
		if(type == 100){
			if(mImageParent.getVisibility() == View.GONE){
				params.height = mKeyBoard.getHeight() - softInputHeight - mDescribeParent.getTop() - footFuncLayoutHeight - coolBarViewHeight - spacing*2;
			}
			if(mImageParent.getVisibility() == View.VISIBLE){
				params.height = mKeyBoard.getHeight() - softInputHeight - mDescribeParent.getTop() - footFuncLayoutHeight - showImageHeight - coolBarViewHeight - spacing*2;
			}
		}
		// The text view gets the same height as the scroll container's params, which were updated
		// in place.
		mDescribeTv.setHeight(params.height);
	}

	/**
	 * 隐藏输入法键盘
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Also closes the emoticon/function panel if open, so pickers are not shown beneath it.
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if (mKeyBoard != null) {
			if(mKeyBoard.getFootFuncLayout().isShown()){
				mKeyBoard.hideAutoView("");
			}
		}
	}

	/**
	 * 发表日记
	 */
	private void publishDiary(){
		// Trimmed text; whitespace-only input counts as empty and blocks sending.
		String content = mDescribeTv.getText().toString().trim();
		if(family != null){
			diaryInfo.setFID(family.getID());
		}
		
		diaryInfo.setText(content);
		// The visibility index becomes the priv value (0 private, 1 family).
		diaryInfo.setPriv(permissionIndex);
		// Rebuilt on every attempt. Paths whose files no longer exist are silently dropped from
		// the upload.
		imageFiles = new ArrayList<File>();
		for(int i = 0,l = this.selectedImagePaths.size();i < l;i++){
			File pic = new File(selectedImagePaths.get(i));
			if(pic.exists()){
				imageFiles.add(pic);
			}
		}
		
		if(diaryInfo.getText().length() < 1){
			ToastUtil.show(getResources().getString(R.string.add_diary_content));
		}else{
			sendDiary(diaryInfo,imageFiles);
		}
	}
	
	private void sendDiary(final DiaryInfo diary, ArrayList<File> files){
		FamilyDiaryAsyncApi diaryApi  = (FamilyDiaryAsyncApi) ApiClientFactory.getInstance()
				.getServer(ServerType.CHCARE_FAMILYDIARY_SERVER);
		showLoadingDialog();
		// Disabled while the upload runs to prevent double sends; it is re-enabled after any
		// reply, even after the screen finishes.
		titleLayout.getmBtnRt().setEnabled(false);
		diaryApi.addPersonalDiaryAsync(diary, files,new ResponseHandler(){
			@Override
			public Object parseResponse(ResponseBean bean, ApiRequest req) {
				return saveResult(bean, req);
			}
			
			@SuppressWarnings("rawtypes")
			public String saveResult(ResponseBean<?> query, ApiRequest req) {
				try {
					// Any non-negative state counts as success.
					if(query != null && query.getState() >= 0){
						ToastUtil.show(getResources().getString(R.string.publish_diary_success));
						// priv == 1 means the entry was shared with the family, which decides
						// which diary list to open.
						finishAndNavigate(diary.getPriv().intValue() == 1);
						finish();
					}else{
						ToastUtil.show(getResources().getString(R.string.publish_diary_failed));
					}
				} catch (Exception e) {
					Logger.logError(this, e);
				}
				titleLayout.getmBtnRt().setEnabled(true);
				dismissLoadingDialog();
				return null;
			}
		});
	}

	/**
	 * 发表成功后跳转到日记界面，或设置返回结果
	 * @param priv
	 */
	private void finishAndNavigate(boolean priv){
		try {
			String lastClass = "";
			if(getIntent() != null){
				 lastClass = getIntent().getStringExtra("LASTCLASS");
			}
			// Only when launched with LASTCLASS "MainAddWindow" does it open a list. A
			// family-visible entry with a current family of id > 0 opens the family diary;
			// otherwise the current user's personal diary opens. Any other caller just gets
			// RESULT_OK.
			if("MainAddWindow".equals(lastClass)){
				Family family = UserSession.CurrentFamilyCache.getCurrentFamily();
				Intent intent = null;
				if(priv && UserSession.CurrentFamilyCache.getCurrentFamily() != null && family.getID() > 0){
					intent = new Intent(this, FamilyDiaryActivity.class);
				}else{
					intent = new Intent(this, PersonalDiaryActivity.class);
					intent.putExtra("UID", UserSession.CurrentFamilyCache.getCurrentUser().getID());
				}
				startActivity(intent);
			}else{
				setResult(Activity.RESULT_OK);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case locationRequestCode:
			try {
				// An OK result with data replaces the location. Cancelling clears it to an empty
				// Location. Other outcomes keep the previous one. In every non-exception case, the
				// address, latitude and longitude are then copied into the diary.
				if (resultCode == RESULT_OK && data != null) {
					Serializable serializableInfo = data.getSerializableExtra("location");
					if(serializableInfo != null){
						location = (Location) serializableInfo;
					}
				}else{
					if (resultCode == RESULT_CANCELED) {
						location = new Location();
					}
				}

				// A null address shows as blank; trailing spaces pad the label.
				mLocationTv.setText(location.getAddr() == null ? "" : location.getAddr()+"    ");
				diaryInfo.setAddress(location.getAddr());
				diaryInfo.setLat(location.getLat());
				diaryInfo.setLng(location.getLng());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		// Gallery result: every returned path is appended, relying on the picker's own limit of
		// four.
		case 19001:
			try {
				if(resultCode == RESULT_OK && data != null){
					ArrayList<String> value = data.getStringArrayListExtra("select_pic_list");
					for (String string : value) {
						selectedImagePaths.add(string);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		case 19002: 
			if (resultCode == RESULT_OK) {
				try {
					// Camera result: the photo is added only while fewer than four are selected
					// (at most 3 before adding).
					if(selectedImagePaths.size() <= 3){
						selectedImagePaths.add(getPhotoPicker().getCameraUri().getPath());
					}else{
						ToastUtil.show(getString(R.string.add_photo_over_msg,4));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
			
		try {
			// The strip is rebuilt from scratch so it always mirrors selectedImagePaths. When the
			// list is empty this is skipped; the strip is hidden by ImageRemoveListener instead.
			if (!EmptyUtils.isEmptyCollection(selectedImagePaths)) {
				mImageParent.setVisibility(View.VISIBLE);
				if(mImageLayout.getChildCount() != 0){
					mImageLayout.removeAllViews();
				}
				for(String imgPath : selectedImagePaths){
					View imageItem = createImageItem(imgPath);
					mImageLayout.addView(imageItem);
				}
				
				// Type 100 with zero soft input recomputes the box height now that the strip is
				// visible.
				adjustLayoutHeight(100, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created once with a limit of four and checkbox selection. The current list is handed over on
	 * every call so the picker knows what is already chosen.
	 */
	private PhotoSelectPopupView getPhotoPicker() {
		if (_photoPicker == null) {
			_photoPicker = new PhotoSelectPopupView(this);
			_photoPicker.setNextPage(1);
			_photoPicker.setMaxNum(4);
			_photoPicker.setCheckbox(true);
		}
		_photoPicker.setHasAddList(selectedImagePaths);
		return _photoPicker;
	}
	
	private View createImageItem(String imgName){
		View view = LayoutInflater.from(PublishDiaryActivity.this).inflate(R.layout.select_photo_item, null);
		ImageView selectedImage = (ImageView)view.findViewById(R.id.selected_img);
		ImageButton delImage = (ImageButton)view.findViewById(R.id.del_btn);
		delImage.setOnClickListener(new ImageRemoveListener(imgName));
		try {
			// Thumbnails are decoded scaled to 50×50; if decoding fails, the item keeps its
			// layout's default image.
			Bitmap bmp = BitmapUtils.decodeFileScaled(imgName, 50, 50);
			if(null != bmp){
				selectedImage.setImageBitmap(bmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Removing a thumbnail drops the item view (the delete button's parent) and the first list
	 * entry equal to its path. When the last one goes, the strip is hidden and the text box
	 * regrows.
	 */
	class ImageRemoveListener implements OnClickListener{
		String imgName;

		public ImageRemoveListener(String imgName) {
			this.imgName = imgName;
		}

		@Override
		public void onClick(View v) {
			mImageLayout.removeView((View) v.getParent());
			selectedImagePaths.remove(imgName);
			if(mImageLayout.getChildCount() == 0){
				mImageParent.setVisibility(View.GONE);
				adjustLayoutHeight(100,0);
			}
		}
		
	}
	
	/**
	 * Receives picker results. Message 109 carries a map with the visibility "index". The weather
	 * and mood request codes carry the option index in arg1, which is range-checked against the
	 * name array. For example, weather arg1 2 shows diary_weather_3 and stores weather 3.
	 */
	private class ChoiceHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 109:
				if(msg.obj != null){
					@SuppressWarnings("unchecked")
					Map<String,Object> map = (Map<String, Object>) msg.obj;
					// Used directly as an index into mPermissionData, so the popup must return an
					// index within the array it was given.
					permissionIndex = (Integer) map.get("index");
					mPermissionTv.setText(mPermissionData[permissionIndex]);
				}
				break;	
			case weatherRequestCode:
				if(msg.arg1 >= 0 && msg.arg1 < weatherNames.length){
					int optionIndex = msg.arg1;
					int imgId = weatherIcons[optionIndex];
					mWeatherIv.setImageResource(imgId);
					diaryInfo.setWeather(optionIndex+1);
				}
				break;
			case moodRequestCode:
				if(msg.arg1 >= 0 && msg.arg1 < moodNames.length){
					int optionIndex = msg.arg1;
					int imgId = moodIcons[optionIndex];
					mMoodIv.setImageResource(imgId);
					diaryInfo.setMood(optionIndex+1);
				}
				break;
			}
		}
		
	}
}
