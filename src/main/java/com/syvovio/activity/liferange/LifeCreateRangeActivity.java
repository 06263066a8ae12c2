/*
 * Collects a name, an optional description and a required cropped photo for a new range, then
 * creates it on the server through a chain of asynchronous calls. Tapping done runs
 * checkAndCreate, which uploads the photo. The upload callback builds a Family with the returned
 * URL and saves it, and the save callback stores the new range locally and in the session cache,
 * fetches its members and offers to invite people. The creating flag blocks repeated taps while
 * the chain runs, and created makes finish report success to the caller. The photo itself arrives
 * through onActivityResult, after the picker popup and crop steps.
 */
package com.syvovio.activity.liferange;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.family.InviteMemberActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.InputTextWatcher;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.util.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LifeCreateRangeActivity extends DataLoadingActivity implements
		OnClickListener {

	@ViewInject(R.id.name_txt)
	private EditText mRangeNameEt;

	@ViewInject(R.id.range_desc_edt)
	private EditText mRangeDescEt;

	@ViewInject(R.id.photo_layout)
	private FrameLayout mPhotoLayout;

	@ViewInject(R.id.photo_img)
	private ImageView mRangePhotoImg;

	/**
	 * Byte budget enforced by nameFilter, counted in GBK, where a Chinese character takes two
	 * bytes: about 10 such characters or 20 ASCII letters fit.
	 */
	private int maxNameBytes = 20;

	@ViewInject(R.id.title_layt)
	private ActivityHeaderLayout mTitleLayout;
	
	/**
	 * Set true only in the member-fetch callback, after the range has been saved; finish reads it
	 * to return RESULT_OK with a success extra.
	 */
	private boolean created = false;

	/**
	 * True while the upload and create requests are running, so that another tap on done is ignored.
	 */
	private boolean creating = false;

	/***
	 * uri of new family photo
	 */
	private Uri photoUri;

	/**
	 * Used both to save the new range and to fetch its members afterwards.
	 */
	private FamilyApi familyApi = (FamilyApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
			ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);

	/**
	 * Created on the first photo tap and then reused; onActivityResult calls it for the crop steps
	 * and to read the cropped image URI.
	 */
	private PhotoSelectPopupView photoPicker;
	
	

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		initViews();

	}

	private void initViews() {
		mTitleLayout.getmTitleView().setText(R.string.life_create_cicle);
		mTitleLayout.getmBtnRt().setVisibility(View.VISIBLE);
		mTitleLayout.getmBtnRt().setText(R.string.done);
		mTitleLayout.getmBtnBack().setOnClickListener(this);
		mTitleLayout.getmBtnRt().setOnClickListener(this);
		mRangePhotoImg.setOnClickListener(this);
		mPhotoLayout.setOnClickListener(this);
		mRangeNameEt.addTextChangedListener(new InputTextWatcher(mRangeNameEt,
				this));
		mRangeDescEt.addTextChangedListener(new InputTextWatcher(mRangeDescEt,
				this));
		// The name field gets only the byte filter, which replaces any filters already set; the
		// description is capped at 100 characters instead.
		mRangeNameEt.setFilters(new InputFilter[] { nameFilter });
		mRangeDescEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				100) });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btnback:
			finish();
			break;
		case R.id.header_btnrt: {
			hideKeyboard(v);
			checkAndCreate();
		}
			break;
		// Both the frame and the placeholder image open the same single-selection picker.
		case R.id.photo_layout:
		case R.id.photo_img: {
			hideKeyboard(v);
			if (photoPicker == null) {
				photoPicker = new PhotoSelectPopupView(LifeCreateRangeActivity.this);
			}
			photoPicker.setCheckbox(false);
			photoPicker.setMaxNum(1);
			photoPicker.setNextPage(0);
			photoPicker.showPopup();
		}
			break;
		default:
			break;
		}

	}

	private void hideKeyboard(View v) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void checkAndCreate() {
		// The name is normalized first, so input that normalizes to empty is rejected; a missing
		// photo is rejected the same way.
		if (StringUtils.normalize(mRangeNameEt.getText().toString()).equals("")
				|| photoUri == null || photoUri.getPath() == null) {
			ToastUtil.show(R.string.set_range_name_photo_prompt);
			return;
		}
		if (creating) {
			return;
		}
		// Set before the upload starts; only the upload or save failure branches reset it.
		creating = true;
		doUploadPhoto(photoUri.getPath());
	}

	private Family doBuildRange(String photoUrl) {
		Logger.logDebug(this, "doCreateRange");
		String name = StringUtils.normalize(mRangeNameEt.getText().toString());
		String desc = StringUtils.normalize(mRangeDescEt.getText().toString());
		Family range = new Family();
		range.setName(name);
		range.setSign(desc);
		// Type is fixed at 1, matching the family_type extra later passed to the invite screen.
		range.setType((byte)1);
		if (photoUrl != null) {
			range.setPhotoUrl(photoUrl);
		}
		return range;
	}

	private void doCreateRange(Family range) {
		Logger.logDebug(this, "doCreateRange");
		// Dismissed in the save callback on both the success and the failure branch.
		showLoadingDialog();

		familyApi.saveFamily(range, new FamilySaveHandler() {

			@Override
			public Object parseResponse(ResponseBean response,
					ApiRequest request) {
				return onCreateResult(response, request);
			}

			public String onCreateResult(ResponseBean<?> result,
					ApiRequest request) {

				Logger.logDebug(this, "doCreateRange.Completed state "
						+ result.getState());
				// Success needs a non-null response, a state of 0 or more and non-null data; a
				// state of -1, for example, takes the failure branch.
				if (result != null && result.getState() >= 0
						&& result.getData() != null) {
					Family range = (Family) result.getData();
					doCacheAndLoadMember(range);
				}else {
					created = false;
					creating = false;
					ToastUtil.show(R.string.create_range_failed_prompt);
				}
				// doCacheAndLoadMember has only started the member request at this point, so the
				// loading dialog closes before members arrive.
				dismissLoadingDialog();
				return null;
			}
		});

	}

	/**
	 * Persists the range and caches it before asking for members. A failed member fetch still
	 * marks the range created and shows the dialog; only the member cache stays unfilled.
	 */
	private void doCacheAndLoadMember(final Family range) {
		getDbManager().save(range);
		UserSession.CurrentFamilyCache.putFamily(range.getID(), range);
		familyApi.getFamilyMembers(range.getID(), new UserDataSync() {

			@Override
			public Object parseResponse(ResponseBean response, ApiRequest request) {
				return handleResult(response, request);
			}

			public String handleResult(ResponseBean<?> result,
					ApiRequest request) {
				if (result != null && result.getState() >= 0
						&& result.getData() != null) {
					List<FamilyMemberInfo> members = (List<FamilyMemberInfo>) result.getData();
					UserSession.CurrentFamilyCache.putFamilyMembers(range.getID(), members);
				} 
				created = true;
				showCreateSuccessDialog(range.getID());
				return null;
			}
		});

	}

	private void doUploadPhoto(String photoPath) {
		Logger.logDebug(this, "doUploadPhoto");
		AppManagerApi managerApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
				ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
		// On a failed upload only creating is cleared, with no prompt, so the user can tap done
		// again.
		managerApi.uploadFileAsync(photoPath, "**", true,
				new FamilySaveHandler() {

					@Override
					public Object parseResponse(ResponseBean response,
							ApiRequest request) {
						return handleUploadResult(response, request);
					}

					public String handleUploadResult(ResponseBean<?> result,
							ApiRequest request) {
						if (result != null && result.getState() >= 0
								&& result.getData() != null) {
							doCreateRange(doBuildRange(result.getData()
									.toString()));
						} else {
							creating = false;
						}
						return null;
					}
				});

	}

	/**
	 * Touching outside does not close the dialog; both buttons end in finish, which returns the
	 * success result because created is already true.
	 */
	private void showCreateSuccessDialog(final int rangeId) {
		final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitleRes(R.string.create_success).setMessage(R.string.go_to_invite_promt_msg)
				.setPositiveButton(R.string.go_invite, new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(LifeCreateRangeActivity.this,
								InviteMemberActivity.class);
						i.putExtra("family_type", 1);
						i.putExtra("family_id", rangeId);
						startActivity(i);
						dialog.dismiss();
						finish();
					}
				})
				.setNegativeButton(R.string.skip, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				}).show();

	}

	/**
	 * Shortens the input until the whole name fits into maxNameBytes GBK bytes.
	 */
	private InputFilter nameFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Each pass builds the text the field would hold after the edit and measures it in
			// GBK. While that exceeds maxNameBytes, the last inserted character is dropped.
			// Example: the field holds 18 bytes and "abc" is pasted; 21 bytes is too long, so "ab"
			// is tried, which makes exactly 20 and is accepted.
			CharSequence result = source;
			try {
				boolean overLength = false;
				do {
					overLength = new SpannableStringBuilder(dest).replace(
							dstart, dend, result.subSequence(start, end))
							.toString().getBytes("GBK").length > maxNameBytes;
					if (overLength) {
						end--;
						result = result.subSequence(start, end);
					}
				} while (overLength);
			} catch (UnsupportedEncodingException e) {
				result = "Exception";
			}
			return result;
		}
	};

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		// Without a successful create, no result is set, so the caller receives the default
		// RESULT_CANCELED.
		if(created){
			Intent i = new Intent();
			i.putExtra("create_sucess", true);
			setResult(RESULT_OK, i);
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Photo results form a chain: 19001 returns picked paths, and the first is cropped to
		// 180x180; 19002 crops the picker's camera URI; 19003 takes the cropped image from
		// getCameraUri into photoUri.
		if (resultCode == RESULT_OK) {
			if (requestCode == 19001) {
				try{
					ArrayList<String> nameList = data.getStringArrayListExtra("select_pic_list");
					String picturePath = nameList.get(0);
					Uri originalUri = Uri.fromFile(new File(picturePath));
					photoPicker.cropImage(originalUri, 180, 180);
				}catch(Exception e){
					e.printStackTrace();
				}
			} else if (requestCode == 19002) {
				try {
					Uri cropUri = photoPicker.getCameraUri();
					photoPicker.cropImage(cropUri, 180, 180);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 19003) {
				try {
					photoUri = photoPicker.getCameraUri();
					if(photoUri != null && photoUri.getPath() != null){
						File photoFile = new File(photoUri.getPath());
						if(photoFile.exists() && photoFile.isFile()){
							try {
								// The crop is decoded scaled to the frame's size and shown as its
								// background, and the placeholder image is hidden.
								Drawable drawable = new BitmapDrawable(BitmapUtils.decodeFileScaled(photoFile.getPath(), mPhotoLayout.getWidth(), mPhotoLayout.getHeight()));
								mPhotoLayout.setBackgroundDrawable(drawable);
								mPhotoLayout.setAlpha(1);
								mRangePhotoImg.setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
