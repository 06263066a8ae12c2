package com.syvovio.activity.family;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.common.file.CacheDirUtil;
import com.syvovio.channel.StatsHelper;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Three-step create wizard. currentStep (0 to 2) is also the index of the ViewFlipper child shown,
 * so the pages must stay in that order in the layout.
 */
public class CreateFamilyActivity extends DataLoadingActivity implements View.OnClickListener {

	@ViewInject(id = R.id.vf_create_family)
	private ViewFlipper mVF;
	@ViewInject(id = R.id.et_cf_name)
	private EditText mEtName;
	@ViewInject(id = R.id.et_cf_describe)
	private EditText mEtDescribe;
	@ViewInject(id = R.id.tv_cf_step_2)
	private TextView mStep2;
	@ViewInject(id = R.id.tv_cf_step_3)
	private TextView mStep3;
	@ViewInject(id = R.id.btn_cf_photo)
	private ImageButton mBtnPhoto;
	@ViewInject(id = R.id.btn_cf)
	private Button mBtnCreate;
	@ViewInject(id = R.id.btn_cf_back)
	private Button mBtnBack;
	private Family createdFamily;
	
	private PhotoSelectPopupView photoPicker;
	private int currentStep = 0;
	private Uri photoUri;
	private FamilyApi familyService = (FamilyApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);

		bindClickListeners();
		ensureCacheDir();
	}

	/**
	 * Bind click listeners for current view.
	 */
	private void bindClickListeners() {
		findViewById(R.id.btn_cf).setOnClickListener(this);
		findViewById(R.id.btn_cf_2).setOnClickListener(this);
		findViewById(R.id.btn_cf_3).setOnClickListener(this);
		mBtnPhoto.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
	}

	/**
	 * Ensure directory "cuttmp" is created for temp storage of Bitmap.
	 */
	private void ensureCacheDir() {
		// mkdir creates only the last directory level, so the parent must already exist.
		File cuttmpdir = CacheDirUtil.getDir(CreateFamilyActivity.this, "cuttmp");
		if (!cuttmpdir.exists()) {
			cuttmpdir.mkdir();
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back on the first page cancels. On later pages it steps back one page instead.
		if(currentStep == 0) {
			setResult(RESULT_CANCELED);
			finish();
		} else 
			advanceStep(true);
	}
	
	/**
	 * Advance one step further to create family.
	 * <ul>
	 * <li>At step 1: provide group name.
	 * <li>At step 2: provide group description.
	 * <li>At step 3: provide group photo.
	 * </ul>
	 * @param backward Whether go back to previous step or not. 
	 */
	private void advanceStep(boolean backward) {
		
		switch (currentStep) {
		case 0: //第一步  
			// Check the validity of user's input, then advance.
			if (!(validateName(backward) < 0))
				currentStep = 1;
			// The button text is reset even when validation fails.
			mBtnCreate.setText(R.string.next_step);
			break;
			
		case 1: //第二步		
			if (!(validateDescription(backward) < 0)) {
				if (backward)
					currentStep = 0;
				else
					currentStep = 2;
			}
			break;
			
		// Going forward, currentStep stays 2. The request callbacks finish the activity.
		case 2: //第三步
			submitStepThree(backward);
			if (backward) {
				currentStep = 1;
				mBtnCreate.setText(R.string.next_step);
			}
			break;
			
		default:
			break;
		}
		// The flipper only moves when the step changed, so a failed validation keeps the user on
		// the same page.
		if (currentStep != mVF.getDisplayedChild()) {
			mVF.setDisplayedChild(currentStep);
		}
	}
	
	/**
	 * Validate step one: whether provide a valid group name by user.
	 * @param backward whether move from step 2 to step 1. In this case the group
	 *         name has been set by user previously and needs no further check.
	 * @return 0 if validated successfully, otherwise -1.
	 */
	private int validateName(boolean backward) {
		int flag = 0;
		if(backward) 
			;
		else{
			final String familyName = mEtName.getText().toString();
			final boolean nospecialChar = StringUtils.hasNoSpecialChar(familyName);
			
			// The limit counts bytes in the platform charset, which is UTF-8 on Android. A CJK
			// character takes 3 bytes, so 50 bytes allows about 16 of them.
			if (familyName == null || familyName.length() <= 0
					|| familyName.getBytes().length > 50 || !nospecialChar) {
				// Only one toast is shown, checked in this order: too long, then special
				// characters, then empty.
				if(familyName != null && familyName.getBytes().length > 50) {
					ToastUtil.show(R.string.err_cf_name);
					flag = -1;
				} else
					if(!nospecialChar) {
						ToastUtil.show(R.string.there_is_special_char);
						flag = -1;
					} else{
						ToastUtil.show(R.string.err_cf_name_null);
						flag = -1;
					}
			} else {
				mStep2.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.second_step_finish),
						null, null);
				mStep2.setTextColor(getResources().getColor(R.color.create_red));
			}
		}
		
		return flag;
	}

	/**
	 * Validate step two: whether provide a valid group description by user.
	 * @param backward whether move from step 3 to step 2. In this case the group
	 *         description has been set by user previously and needs no further check.
	 * @return 0 if validated successfully, otherwise -1.
	 */
	private int validateDescription(boolean backward) {
		int flag = 0;
		// Going back from the description page resets the step-2 label to its unfinished look.
		if (backward) {
			mStep2.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.third_step_not_finish), null, null);
			mStep2.setTextColor(getResources().getColor(R.color.create_gray));
		} else {
			final String desc = mEtDescribe.getText().toString();
			final boolean nospecialChar = StringUtils.hasNoSpecialChar(desc);
			// An empty description is accepted. The 200-byte limit allows about 66 three-byte
			// characters.
			if (desc != null && desc.getBytes().length <= 200 && nospecialChar) {
				mStep3.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources()
								.getDrawable(R.drawable.third_step_finish),
						null, null);
				mStep3.setTextColor(getResources().getColor(R.color.create_red));
				mBtnCreate.setText(R.string.create_finish);

			} else if (desc != null && desc.getBytes().length > 200) {
				ToastUtil.show(R.string.err_cf_desc);
				flag = -1;
			} else
				if(!nospecialChar) {
					ToastUtil.show(R.string.there_is_special_char);
					flag = -1;
				}
		}
		return flag;
	}
	
	/**
	 * Submit the data for step three: create the group with user's name and description
	 * attribute. Photo will be uploaded first if provided.
	 * 
	 * @param backward 
	 *        whether going back from step three to step two. If so, just reset the step
	 *        label.
	 */
	private void submitStepThree(boolean backward) {
		
		if (backward) {
			mStep3.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.third_step_not_finish),
					null, null);
			mStep3.setTextColor(getResources().getColor(R.color.create_gray));
		} else {
			// Without a cropped photo the family is created at once. Otherwise the photo is
			// uploaded first and the family is created in the upload callback, using the returned
			// URL.
			if(photoUri == null || photoUri.getPath() == null) {
				Family family = buildFamily(null);
				createFamily(family);
			} else
				uploadPhoto(photoUri.getPath());
		}
	}
	
	
	
	/**
	 * Do create the family.
	 * 
	 */
	private void createFamily(final Family family) {

		Logger.logDebug(this, "doCreateFamily");

		showLoadingDialog();
		disableButtons();
		
		familyService.saveFamily(family, new FamilySaveHandler() {
			
			@Override
			public Object parseResponse(ResponseBean response, ApiRequest apiRequest) {
				return handleCreateResponse(response, apiRequest);
			}
			
			public String handleCreateResponse(ResponseBean<?> response,
					ApiRequest apiRequest) {
				if (response != null) {
					Logger.logDebug(this, "doCreateFamily.Completed state "
							+ response.getState());
					// Only a non-negative state with data counts as created. State -6 also
					// refreshes the family info, but skips the success path.
					if (response.getState() >= 0 && response.getData() != null) {

						createdFamily = (Family) response.getData();
						if (createdFamily != null
								&& createdFamily.getID() != 0) {// 新建时表示当前组
							// A non-zero id becomes the user's current family and is counted for
							// both the create and join events.
							UserSession.CurrentFamilyCache.getCurrentUser().setFamilyId(
									createdFamily.getID());

							UserSession.CurrentFamilyCache.setCurrentFamily(createdFamily);
							StatsHelper.trackEventWithValue(
									CreateFamilyActivity.this, "createFamily",
									"normal");
							StatsHelper.trackEventWithValue(
									CreateFamilyActivity.this, "joinFamily",
									"create");
						}
						fetchFamilyInfo();

						counter = R.string.main_activity_update_family_info_and_photowall;
					} else if (response.getState() == -6) {
						fetchFamilyInfo();
					} else {
						dismissLoadingDialog();
						Toast.makeText(CreateFamilyActivity.this,
								R.string.toast_cf_fail, Toast.LENGTH_SHORT).show();
					}

				}

				enableButtons();
				
				return null;
			}
		});
	}
	
	/**
	 * Do upload the group photo picked.
	 * 
	 * @param photopath 
	 *        path of the group photo.
	 */
	private void uploadPhoto(final String photopath) {
		Logger.logDebug(this, "doUploadPhoto");
		
		disableButtons();
		
		AppManagerApi mAppApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
				ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
		mAppApi.uploadFileAsync(photopath, "**", true,
				new FamilySaveHandler() {
					
					@Override
					public Object parseResponse(ResponseBean response,
							ApiRequest apiRequest) {
						return handleUploadResponse(response, apiRequest);
					}
					
					public String handleUploadResponse(ResponseBean<?> response,
							ApiRequest apiRequest) {
						
						// Buttons are re-enabled before the result is checked, so after a failed
						// upload the user stays on step three and can retry.
						enableButtons();
						
						if (response != null && response.getState() >= 0) {

							if (response.getData() != null) {

								// The response data's string form is taken as the photo URL.
								Family family = buildFamily(response.getData().toString());
								
								createFamily(family);
							}

						}
						return null;
					}
				});
	}

	/**
	 * Build Family object for creation.
	 * @param photopath url of the uploaded group photo, may be null
	 * @return Instance of Family, which contains all the editable group attributes.
	 */
	private Family buildFamily(String photopath) {
		Logger.logDebug(this, "doCreateFamily");
		
		String name = StringUtils.normalize(mEtName.getText().toString());
		String sign = StringUtils.normalize(mEtDescribe.getText().toString());

		Family family = new Family();
		family.setName(name);
		family.setSign(sign);
		if(photopath != null)
			family.setPhotoUrl(photopath);
		
		return family;
	}

	/**
	 * Do retrieving family information. Usually performed after creating family is successful.
	 * <br>
	 */
	private void fetchFamilyInfo() {
		Logger.logDebug(this, "doGetFamilyInfo");
		
		disableButtons();
		
		familyService.getFamilyInfo(new UserDataSync() {
			
			@Override
			public Object parseResponse(ResponseBean response, ApiRequest apiRequest) {
				return handleFamilyInfoResponse(response, apiRequest);
			}
			
			public String handleFamilyInfoResponse(ResponseBean<?> response,
					ApiRequest apiRequest) {
				
				enableButtons();
				
				// Members are fetched only when the cache holds a family. Otherwise loading is
				// hidden and a failure toast is shown, and the activity stays open.
				if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
					fetchFamilyMembers();
				} else {
					dismissLoadingDialog();
					Toast.makeText(CreateFamilyActivity.this,
							R.string.toast_cf_fail, Toast.LENGTH_SHORT).show();
				}
				return null;
			}
		});
	}

	/**
	 * Do retrieving family member information, then finish the activity.
	 */
	private void fetchFamilyMembers() {
		Logger.logDebug(this, "doGetFamilyMember");
		
		if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
			disableButtons();
			
			familyService.getFamilyMembers(UserSession.CurrentFamilyCache.getCurrentFamily().getID(), new UserDataSync() {
				
				@Override
				public Object parseResponse(ResponseBean response,
						ApiRequest apiRequest) {
					return handleMemberResponse(response, apiRequest);
				}
				
				public String handleMemberResponse(ResponseBean<?> response,
						ApiRequest apiRequest) {
					// The activity finishes whatever the member response contains.
					finish();
					return null;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_cf_back:
			onBackPressed();
			break;
			
		// btn_cf_2 hides the keyboard, then falls through and advances like the other two buttons.
		case R.id.btn_cf_2:
			hideKeyboard(v);
		case R.id.btn_cf:
		case R.id.btn_cf_3:
			advanceStep(false);
			break;

		case R.id.btn_cf_photo:
			if(photoPicker == null) {
				photoPicker = new PhotoSelectPopupView(this);
			}			
			// Single-photo picking. onActivityResult reads only the first path.
			photoPicker.setCheckbox(false);
			photoPicker.setMaxNum(1);
			photoPicker.setNextPage(0);
			photoPicker.showPopup();
			break;
			
		default:
			break;
		}
		
	}
	
	
	private void hideKeyboard(View view) {
		
		InputMethodManager imm = (InputMethodManager) getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	


	/**
	 * Flow: 19001 (gallery) or 19002 (camera) leads to a 550x550 crop, and 19003 receives the
	 * crop. The cropped file is read back through the picker's camera URI.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logDebug(this, "requestCode " + requestCode + ",  resultCode " + resultCode );
		try {
			if (resultCode == RESULT_OK) { // 结果码为OK
				if (requestCode == 19001) { // 从相册选择图片
					if (data != null) {
						ArrayList<String> picPathList = (ArrayList<String>) data.getStringArrayListExtra(
								"select_pic_list");// 获取所选图片路径
						String path = picPathList.get(0);
						Uri uri = Uri.fromFile(new File(path));
						photoPicker.cropImage(uri, 550, 550);
					}

				} else if (requestCode == 19002) { // 拍照
					Uri uri = photoPicker.getCameraUri();
					photoPicker.cropImage(uri, 550, 550);
				} else if (requestCode == 19003) { // 裁剪完成

					// photoUri is set only here. submitStepThree uses it to decide whether to
					// upload.
					photoUri = photoPicker.getCameraUri();
					if(photoUri != null && photoUri.getPath() != null) {
						File file = new File(photoUri.getPath());
						if (file.exists() && file.isFile()) { // 文件存在获取压缩后的密度获取bitmap
							try {
								// The bitmap is decoded scaled to the button size.
								// OutOfMemoryError is an Error, not an Exception, so it needs its
								// own catch.
								mBtnPhoto.setImageBitmap(BitmapUtils.decodeFileScaled(file.getPath(),
										mBtnPhoto.getWidth(), mBtnPhoto.getHeight()));
							} catch (Exception e) {
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Disable all buttons to prevent user operation, usually during executing
	 * the request process.
	 */
	private void disableButtons() {
		mBtnCreate.setClickable(false);
		mBtnBack.setClickable(false);
		mBtnPhoto.setClickable(false);
	}
	
	/**
	 * Enable buttons for user operation.
	 */
	private void enableButtons() {
		mBtnCreate.setClickable(true);
		mBtnBack.setClickable(true);
		mBtnPhoto.setClickable(true);
	}
}
