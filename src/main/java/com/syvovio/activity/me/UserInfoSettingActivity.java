/*
 * Lets the user view and edit their own profile (avatar, nickname, signature, gender, birthday,
 * height, weight, area) and upload it to the account server. A clone of the session user is loaded
 * on init and edited locally, either directly or through pickers that post messages to
 * UserInfoHandler, or through text-input and photo screens whose results arrive in
 * onActivityResult. Every edit flows through applyEdit or setGender into markChanged, which sets
 * bits in changeFlags (ever changed) and dirtyFlags (needs upload). Save and back both go through
 * uploadUser, whose callback writes the saved user back to the session cache and then decides
 * whether to leave the page.
 */
package com.syvovio.activity.me;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.channel.StatsHelper;
import com.syvovio.inject.ViewInject;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.activity.widget.TextInputBean;
import com.syvovio.activity.widget.activity.TextInputActivity;
import com.syvovio.activity.widget.other.datepicker.BasePickerPopup;
import com.syvovio.activity.widget.other.datepicker.DatePickerDialog2;
import com.syvovio.activity.widget.other.datepicker.DoublePickerPopup;
import com.syvovio.activity.widget.other.datepicker.SinglePickerPopup;
import com.syvovio.mall.bean.MallAreaBean;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserInfoSettingActivity extends DataLoadingActivity implements View.OnClickListener {


	@ViewInject(R.id.title_layt)
	private ActivityHeaderLayout mTitleLayout;

	@ViewInject(R.id.face)
	private ImageView mFaceView;
	@ViewInject(R.id.nickBtn)
	private Button mNickBtn;
	@ViewInject(R.id.signBtn)
	private Button mSignBtn;
	@ViewInject(R.id.img_check_boy)
	private ImageButton mBoyCheckBtn;
	@ViewInject(R.id.img_check_girl)
	private ImageButton mGirlCheckBtn;
	@ViewInject(R.id.birthdayBtn)
	private Button mBirthdayBtn;
	@ViewInject(R.id.tallBtn)
	private Button mTallBtn;
	@ViewInject(R.id.weightBtn)
	private Button mWeightBtn;
	@ViewInject(R.id.addressBtn)
	private Button mAddressBtn;
	@ViewInject(R.id.btn_init_skip)
	private Button mSkipBtn;
	@ViewInject(R.id.btn_init_save)
	private Button mSaveBtn;

	private User user;
	private PhotoSelectPopupView photoPicker;
	private DatePickerDialog2 datePicker;
	/**
	 * Bit 1 means profile data changed and bit 2 means avatar changed; this value is returned to
	 * the caller as the "change_flag" extra when is_result is set.
	 */
	private int changeFlags = 0; // 是否曾今修改过
	/**
	 * Cleared by loadUserInfo and saveLocalUser; when it is 0, uploadUser skips the server call.
	 */
	private int dirtyFlags = 0; // 是否需要上传
	/**
	 * Receives the results of the date, single and double picker popups, which are all given this
	 * handler.
	 */
	private UserInfoHandler handler = new UserInfoHandler();
	private final int tallRequestCode = 100;
	private final int weightRequestCode = 101;
	private final int birthdayRequestCode = 103;
	private final int areaRequestCode = 104;
	private final int nickRequestCode = 105;
	private final int signRequestCode = 111;
	private final int tallPickerRequestCode = 100;
	private final int nickMaxLength = 18;
	/**
	 * Tells the handler which picker is open, because the weight and area pickers post the same
	 * message code. The initial Gender value matches no picker case, so no picker result is
	 * applied until a picker is opened.
	 */
	private PickerType pickerType = PickerType.Gender;
	private ArrayList<String> heightList = new ArrayList<String>();
	private ArrayList<String> weightList = new ArrayList<String>();
	private ArrayList<String> weightDecimalList = new ArrayList<String>();
	private List<MallAreaBean> provinceList;
	private List<MallAreaBean> cityList;
	private Bitmap avatarBitmap;
	private final String zeroValue = "0.0";
	private final String defaultHeight = "165.0";
	private final String defaultWeight = "60.0";
	private final String heightUnit = " cm";
	private final String weightUnit = " kg";
	private AccountAsyncApi accountApi;
	private AppManagerApi appApi;
	private boolean isRegister;
	private boolean isResult;
	private final String LOG_TAG = "UserInfoSettingActivity";

	/**
	 * The API clients are looked up when the activity is constructed, so they exist before onInit
	 * runs.
	 */
	public UserInfoSettingActivity() {
		accountApi = (AccountAsyncApi) ApiClientFactory.getInstance().getServer(ServerType
				.CHCARE_ACCOUNT_SERVER);
		appApi = (AppManagerApi) ApiClientFactory.getInstance().getServer(ServerType
				.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
		isRegister = false;
		isResult = false;
	}

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		try {
			// The extras must be read before bindListeners, which uses isRegister to decide
			// between the skip button and the back button.
			isResult = getIntent().getBooleanExtra("is_result", false);
			isRegister = getIntent().getBooleanExtra("isRegister", false);
			mTitleLayout.getmTitleView().setText(R.string.user_info);
			initPickerData();
			bindListeners();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ends by loading the user, so user is non-null before any click handler can run.
	 */
	private void bindListeners() {
		//若为注册，则屏蔽界面返回键
		if (isRegister) {
			mTitleLayout.getmBtnBack().setVisibility(View.INVISIBLE);
			mSkipBtn.setOnClickListener(this);
		} else {
			mSkipBtn.setVisibility(View.INVISIBLE);
			mTitleLayout.getmBtnBack().setOnClickListener(this);
		}
		//设置头像跳转
		mFaceView.setOnClickListener(this);
		//设置昵称跳转
		mNickBtn.setOnClickListener(this);
		//设置签名跳转
		mSignBtn.setOnClickListener(this);
		//设置生日页面跳转
		mBirthdayBtn.setOnClickListener(this);
		//设置身高跳转
		mTallBtn.setOnClickListener(this);
		//设置体重跳转
		mWeightBtn.setOnClickListener(this);
		mAddressBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mGirlCheckBtn.setOnClickListener(this);
		mBoyCheckBtn.setOnClickListener(this);

		loadUserInfo(true);
	}

	/**
	 * Builds picker rows that match the strings the click handlers preselect: 101 heights "130.0
	 * cm" to "230.0 cm", 121 whole weights "30" to "150", and 10 decimals ".0 kg" to ".9 kg".
	 */
	private void initPickerData() {
		AreaDataHelper areaHelper = new AreaDataHelper();
		provinceList = areaHelper.getProvinces();
		cityList = areaHelper.getCities();
		for (int i = 130; i <= 230; i++) {
			heightList.add(Integer.toString(i) + ".0" + heightUnit);
		}

		for (int i = 30; i <= 150; i++) {
			weightList.add(Integer.toString(i));
		}

		StringBuilder weightDecimal = new StringBuilder(". kg");
		for (int i = 0; i <= 9; i++) {
			// The digit is inserted after the dot and then removed again, so the template is back
			// to ". kg" for the next pass; i = 5 yields ".5 kg".
			weightDecimalList.add(weightDecimal.insert(1, Integer.toString(i))
					.toString());
			weightDecimal.deleteCharAt(1);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.header_btnback:
				// The skip button reaches the same back path, which reloads and saves before
				// exiting.
				case R.id.btn_init_skip: {
					onBackPressed();
				}
				break;

				case R.id.birthdayBtn: {
					if (datePicker == null) {
						datePicker = new DatePickerDialog2(this,
								handler, null, null, user.getBirthDay(),
								1);
					} else {
						datePicker.setDate(user.getBirthDay());
					}
					datePicker.show();
				}
				break;

				case R.id.tallBtn:
					pickerType = PickerType.Tall;
					// An unset height prints as "0.0" and is replaced by 165.0, so the picker
					// opens on the "165.0 cm" row.
					String height = Double.toString(user.getHeight());
					if (height.equals(zeroValue)) {
						height = defaultHeight;
					}
					height += heightUnit;

					SinglePickerPopup single = new SinglePickerPopup(this,
							handler);
					single.setData(heightList, height);
					single.showPopup();
					break;

				case R.id.weightBtn: {
					try {
						pickerType = PickerType.Weight;
						String weight = Double.toString(user.getWeight());
						if (weight.equals(zeroValue)) {
							weight = defaultWeight;
						}
						// Splits the weight at its dot, for example "60.0" into "60" and "0", and
						// turns the second part into ".0 kg" so it matches a row of
						// weightDecimalList.
						String[] weightArray = weight.split("\\.");
						weightArray[1] = new StringBuilder(weightArray[1])
								.insert(0, ".").append(weightUnit).toString();

						DoublePickerPopup weightPicker = new DoublePickerPopup(
								this, handler);
						weightPicker.setData(weightList, weightDecimalList,
								weightArray[0], weightArray[1]);
						weightPicker.showPopup();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;

				case R.id.addressBtn: {
					pickerType = PickerType.Area;
					// The popup is configured with the getter names to use on the area beans for
					// value, parent and display text.
					BasePickerPopup.MethodInvoker methodInvoker =
							BasePickerPopup.MethodInvoker.getInstance()
							.setValueMethod("getID")
							.setStrMethod("getPID")
							.setIndexMethod("getName");

					DoublePickerPopup areaPicker = new DoublePickerPopup(this, handler);
					if (user.getArea() != null && user.getArea().length() >= 1) {
						// A stored area has the form "province-city", the same form the handler
						// writes, so both halves can preselect the two columns.
						String[] rrr = user.getArea().split("-");
						areaPicker.setData(provinceList, cityList,
								rrr[0], rrr[1], methodInvoker);
					} else {
						areaPicker.setData(provinceList, cityList, null, null
								, methodInvoker);
					}
					areaPicker.showPopup();
				}
				break;

				case R.id.face: {
					if (photoPicker == null) {
						photoPicker = new PhotoSelectPopupView(this);
					}
					photoPicker.setCheckbox(false);
					photoPicker.setMaxNum(1);
					photoPicker.showPopup();
				}
				break;

				case R.id.nickBtn:
					startTextInput(R.string.modify_nick,
							-1,
							mNickBtn.getText().toString(),
							-1, nickRequestCode,
							nickMaxLength,
							0, false);
					break;

				case R.id.signBtn:
					startTextInput(R.string.set_sign,
							-1,
							mSignBtn.getText().toString(),
							-1, signRequestCode, 100,
							0, true);
					break;

				case R.id.img_check_boy:
					setGender(true);
					break;

				case R.id.img_check_girl:
					setGender(false);
					break;

				case R.id.btn_init_save: {
					// With no change at all the page only finishes, so no result is set. When
					// changes exist but are already uploaded (for example an avatar), it exits
					// directly. Otherwise it uploads with a success toast and then exits whatever
					// the outcome.
					if (changeFlags != 0) {
						if (dirtyFlags == 0) {
							exitPage();
						} else {
							saveUserInfo(true, true);
						}
					} else {
						ToastUtil.show(R.string.not_update_personal_info);
						finish();

					}
				}
				break;

				default:
					break;
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When isTips is false the user is first reloaded from the session cache, which drops local
	 * edits that are still unsaved. Only the status bump or register extras then remain dirty, and
	 * with nothing dirty uploadUser simply exits.
	 */
	private void saveUserInfo(boolean isTips, boolean isMustSave) {
		if (!isTips) {
			loadUserInfo(!isMustSave);
		}
		uploadUser(user, isTips, isMustSave, true);
	}

	private void loadUserInfo(boolean isReloadView) {
		// A null user means this is the first load, which is the only time a third-party avatar is
		// uploaded.
		boolean isFirstLoad = user == null;
		user = UserSession.CurrentFamilyCache.getCurrentUser().clone();

		dirtyFlags = 0;
		if (user.getPhotoUrl() != null) {
			// A user with a photo keeps only the avatar bit of earlier changes, and one without a
			// photo clears all of them.
			changeFlags &= 2;
		} else {
			changeFlags = 0;
		}

		//刚开始设置
		if (user.getStatus() < 1) {
			dirtyFlags |= 1;
			changeFlags |= 1;
			user.setStatus(1);
		}

		//初次设置
		if (isRegister) {

			// During registration the third-party gender, nickname and avatar extras are applied
			// on top of the cached user.
			String gender = getIntent().getStringExtra("thirdGender");
			String nick = getIntent().getStringExtra("thirdNickname");
			String avatar = getIntent().getStringExtra("thirdPortraitPath");

			if (gender != null && !gender.isEmpty()) {
				if (gender.equals("男")) {
					setGender(true);
				} else if (gender.equals("女")) {
					setGender(false);
				}
			}

			if (nick != null && !nick.isEmpty()) {
				mNickBtn.setText(nick);
				user.setNickName(nick);
				markChanged(1);
			}


			if (isFirstLoad) {
				if (avatar != null && !avatar.isEmpty()) {
					File file = BitmapUtils.getCachedFile(avatar);
					if (file != null) {
						uploadAvatar(BitmapUtils.decodeFileByWidth(file.getPath(), 180));
					}
				}
			}
		}

		if (isReloadView) {
			updateViews();
		}
	}

	private void updateViews() {
		// Posted to the UI thread because it writes to views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadAvatar();
				mTallBtn.setText(String.valueOf(user.getHeight()) + heightUnit);
				mWeightBtn.setText(String.valueOf(user.getWeight()) + weightUnit);
				mNickBtn.setText(user.getNickName());
				mSignBtn.setText(user.getSign());
				if (user.getBirthDay() != null) {
					String birthday = DateUtils2.formatDate(user.getBirthDay(),
							"yyyy-MM-dd");
					mBirthdayBtn.setText(birthday);
				} else {
					mBirthdayBtn.setText("");
				}
				mAddressBtn.setText(user.getArea());
				refreshGenderViews();
			}
		});
	}

	/**
	 * After registration the main screen is opened instead of returning to a caller.
	 */
	private void exitPage() {
		if (isRegister) {
			openActivity(R.string.activity_id_main);
			finish();
		} else {
			if (isResult) {
				setResultFlags();
			}
			finish();
		}
	}

	/**
	 * Back always tries to save with isMustSave set, so the page exits even if the upload fails.
	 */
	@Override
	public void onBackPressed() {
		saveUserInfo(false, true);
	}

	private void setResultFlags() {
		Intent result = new Intent();
		result.putExtra("change_flag", changeFlags);
		setResult(Activity.RESULT_OK, result);
	}

	private void uploadUser(final User user, final boolean isTips, final
	boolean isMustSave, final boolean isOnBackPressed) {
		try {
			if (dirtyFlags == 0) {
				if (isOnBackPressed) {
					exitPage();
				}
				return;
			}

			showLoadingDialog();
			// The flags are snapshotted so the callback can restore or reduce them depending on
			// the outcome.
			final int previousFlags = changeFlags;
			accountApi.updateUserInfoAsync(user, new
					UserDataSync() {
						@Override
						public String parseResponse(ResponseBean resp,
										ApiRequest req) {
							boolean saveSuccess = true;
							// By default only the avatar bit survives. With isMustSave false,
							// failure restores the earlier flags, and with isTips true, success
							// restores them. For example, the save button on success keeps the
							// full flags, while back keeps only bit 2 whether or not it succeeds.
							changeFlags = previousFlags & 2;
							if (resp == null || resp.getState() < 0) {
								ToastUtil.show(R.string.modify_failed);
								saveSuccess = false;
								if (!isMustSave) {
									changeFlags = previousFlags;
								}
							} else {
								saveLocalUser(user);
								if (isTips) {
									changeFlags = previousFlags;
									ToastUtil.show(R.string
											.modify_success);
								}
							}

							dismissLoadingDialog();
							// Avatar uploads pass isOnBackPressed false and never exit. Save and
							// back pass isMustSave true and always exit once the response arrives.
							if (isOnBackPressed && (isMustSave || saveSuccess || !isTips)) {
								exitPage();
							}

							return null;
						}
					});
		} catch (Exception ex) {
			dismissLoadingDialog();
			ex.printStackTrace();
		}
	}

	/**
	 * The cache gets the saved user, and this activity keeps a clone so later edits do not touch
	 * the cached object. The matching family member record is updated too, using the plain name
	 * when no nickname is set.
	 */
	private void saveLocalUser(User user) {
		if (user != null) {
			UserSession.CurrentFamilyCache.setCurrentUser(user);
			dirtyFlags = 0;
			this.user = user.clone();

			FamilyMemberInfo member = UserSession.CurrentFamilyCache
					.getMemberInfo(user.getFamilyId(), user.getID());
			if (member != null) {
				try {
					member.setUserInfo(user);
					String memberName = user.getNickName();
					if (memberName == null) {
						memberName = user.getName();
					}
					member.setMemberName(memberName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Packs the edit settings into a TextInputBean; the edited text comes back in the "content"
	 * extra, which onActivityResult reads.
	 */
	private void startTextInput(int title, int tip, String text, int
			inputMode, int requestCode,
								int maxLength, int minLength, boolean
										allowEmpty) {
		Intent intent = new Intent(this, TextInputActivity.class);
		TextInputBean textInputBean = new TextInputBean();
		textInputBean.setText(text);
		textInputBean.setTitleRes(title);
		textInputBean.setTipRes(tip);
		textInputBean.setMaxLength(maxLength);
		textInputBean.setMinLength(minLength);
		textInputBean.setInputType(inputMode);
		textInputBean.setAllowEmpty(allowEmpty);
		intent.putExtra("TextInputBean", textInputBean);
		launchForResult(intent, requestCode);
	}

	private void setGender(boolean isMan) {
		user.setGender(isMan);
		// Flag 3 sets both bits; markChanged reduces it to 1 when a photo exists, because without
		// a photo the default avatar follows gender.
		markChanged(3);
		refreshGenderViews();
	}

	private void refreshGenderViews() {
		if (user.isGender()) {
			//男
			mBoyCheckBtn.setBackgroundResource(R.drawable.checkbox_selected);
			mGirlCheckBtn.setBackgroundResource(R.drawable.checkbox_normal);
		} else {
			mGirlCheckBtn.setBackgroundResource(R.drawable.checkbox_selected);
			mBoyCheckBtn.setBackgroundResource(R.drawable.checkbox_normal);
		}

		// Without an uploaded photo the avatar shown is the gender default, so it is refreshed
		// along with the checkboxes.
		if (user.getPhotoUrl() == null) {
			setDefaultAvatar(user.isGender());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				if (requestCode == nickRequestCode || requestCode ==
						signRequestCode
						|| requestCode == areaRequestCode) {
					CharSequence content = data.getCharSequenceExtra
							("content");
					applyEdit(requestCode, String.valueOf(content));
				} else if (requestCode == 19001) {
					ArrayList<String> path = data.getStringArrayListExtra
							("select_pic_list");
					String filePath = path.get(0);
					final File file = new File(filePath);
					Uri uri = Uri.fromFile(file);
					photoPicker.cropImage(uri, 180, 180);
				} else if (requestCode == 19002) {
					Uri fileUri = photoPicker.getCameraUri();
					photoPicker.cropImage(fileUri, 180, 180);
				} else if (requestCode == 19003) {
					Uri fileUri = photoPicker.getCameraUri();
					final File file = new File(fileUri.getPath());
					avatarBitmap = BitmapUtils.decodeFileScaled
							(file.getPath(), 180, 180);
					uploadAvatar(avatarBitmap);
					deleteFile(file);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Logger.logError(LOG_TAG, ex.getMessage());
			}
		}

		// Called for every result, whether or not it was handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void deleteFile(File file) {
		try {
			file.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * PNG is used for bitmaps with alpha and JPEG otherwise, at quality 100, and the upload file
	 * name's extension matches that format. A failed response only closes the loading dialog. On
	 * success the returned data becomes the photo URL, bit 2 is set, and the user is uploaded with
	 * a toast and without leaving the page.
	 */
	public void uploadAvatar(final Bitmap bitmap) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			showLoadingDialog();
			bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG :
					Bitmap.CompressFormat
					.JPEG, 100, bos);
			appApi.uploadStreamAsync(new ByteArrayInputStream(bos
					.toByteArray()), "xx."
					+ (bitmap.hasAlpha() ? "png" : "jpg"), new
					ResponseHandler() {
						@Override
						public String parseResponse(ResponseBean
														 response,
												 ApiRequest request) {
							if (response == null || response.getState() < 0 ||
									response.getData() == null) {
								dismissLoadingDialog();
								return null;
							}
							// The event value is decided before the URL is set, so "firstSet" is
							// recorded only when the user had no photo.
							StatsHelper.trackEventWithValue
									(UserInfoSettingActivity.this,
									"changeAvatar", user
											.getPhotoUrl() == null ? "firstSet" :
											"change");
							mFaceView.setImageBitmap(bitmap);

							user.setPhotoUrl(response
									.getData().toString());
							markChanged(2);
							uploadUser(user, true, false, false);
							return null;
						}
					});
		} catch (Exception ex) {
			dismissLoadingDialog();
			ex.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private void applyEdit(int requestCode, String text) {
		// For height, text is a list index. For example, index 35 gives "165.0 cm", and deleting
		// positions 5 to 8 leaves "165.0".
		if (requestCode == tallRequestCode) {
			if (!mTallBtn.getText().toString().equals(text)) {
				String tallNumber = heightList.get(Integer.valueOf(text));
				StringBuilder sb = new StringBuilder(tallNumber);
				String height = sb.delete(5, 8).toString();

				if (!mTallBtn.getText().toString().equals(height)) {
					user.setHeight(Double.valueOf(height));
					mTallBtn.setText(height + heightUnit);
					markChanged(1);
				}

			}
		} else if (requestCode == weightRequestCode) {
			StringBuilder sb = new StringBuilder(text);
			String weight = null;
			// The text is whole part plus decimal row. "60.5 kg" has 7 characters and is cut at 4
			// to give "60.5", and "100.5 kg" is cut at 5 to give "100.5". The button shows the
			// full text with its unit.
			int len = text.length();
			if (len == 7) {
				weight = sb.delete(4, len).toString();
			} else {
				weight = sb.delete(5, len).toString();
			}
			if (!mWeightBtn.getText().toString().equals(weight)) {
				user.setWeight(Double.valueOf(weight));
				mWeightBtn.setText(text);
				markChanged(1);
			}
		} else if (requestCode == birthdayRequestCode) {
			if (mBirthdayBtn.getText() != null &&
					!mBirthdayBtn.getText()
							.toString().equals(text)) {
				// The date is parsed back from the yyyy-MM-dd text and is stored only if parsing
				// succeeds, but the change is marked in either case.
				Date date = DateUtils2.parseDate(text, "yyyy-MM-dd");
				if (date != null) {
					user.setBirthDay(date);
					mBirthdayBtn.setText(text);
				}
				markChanged(1);
			}
		} else if (requestCode == areaRequestCode) {
			if (mAddressBtn.getText() != null &&
					!mAddressBtn.getText().toString()
							.equals(text)) {
				user.setArea(text);
				mAddressBtn.setText(text);
				markChanged(1);
			}
		} else if (requestCode == nickRequestCode) {
			if (mNickBtn.getText() != null && !mNickBtn.getText()
					.toString().equals
							(text)) {
				user.setNickName(text);
				mNickBtn.setText(text);
				markChanged(1);
			}
		} else if (requestCode == signRequestCode) {
			if (mSignBtn.getText() != null && !mSignBtn.getText()
					.toString().equals
							(text)) {
				user.setSign(text);
				mSignBtn.setText(text);
				markChanged(1);
			}
		}
	}

	// 1:资料变化 2:头像变化
	private void markChanged(int changeFlag) {
		// Flag 3 is only passed by setGender.
		if (changeFlag == 3) {
			if (user.getPhotoUrl() != null) {
				changeFlag = 1;
			}
		}
		changeFlags |= changeFlag;
		dirtyFlags |= changeFlag;
	}

	/**
	 * An empty or missing avatar URL falls back to the gender default image.
	 */
	private void loadAvatar() {
		try {
			String url = BitmapUtils.buildAvatarUrl(user);
			if (url == null || url.isEmpty()) {
				setDefaultAvatar(user.isGender());
				return;
			}

			showAvatarUrl(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setDefaultAvatar(boolean isMan) {
		if (isMan) {
			mFaceView.setImageDrawable(getResources().getDrawable(R.drawable
					.boy));
		} else {
			mFaceView.setImageDrawable(getResources().getDrawable(R.drawable
					.girl));
		}
	}

	private void showAvatarUrl(String url) {
		try {
			// The gender default drawable is given to the image loader's display options, so it
			// appears while loading or if the load fails.
			int defaultDrawable = user.isGender() ? R.drawable.boy : R.drawable
					.girl;
			ImageLoader.getInstance()
					.displayImage(url, mFaceView,
							BitmapUtils.buildDisplayOptions(defaultDrawable,
							false));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public enum PickerType {
		Gender,
		Tall,
		Weight,
		Area
	}

	private class UserInfoHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				// Message 101 carries the Date chosen in the date picker, which is formatted and
				// applied like a typed birthday.
				case 101: {
					if (message.obj != null) {
						try {
							String text = DateUtils2.formatDate((Date) message.obj,
									"yyyy-MM-dd");
							applyEdit(birthdayRequestCode, text);
						} catch (Exception ex) {
							Logger.logError(this, ex.getMessage());
							ex.printStackTrace();
						}
					}
				}
				break;

				// Message 109 carries a map with the chosen row "index", which is used only while
				// the height picker is open.
				case 109: {
					Object entity = message.obj;
					if (entity != null && pickerType == PickerType.Tall) {
						Map<String, Object> map = (Map<String, Object>) entity;
						Integer index = (Integer) map.get("index");
						applyEdit(tallRequestCode, index.toString());
					}
				}
				break;

				// Message 110 carries "first_str" and "second_str" from a double picker.
				// pickerType decides whether they form an area "first-second" or a weight such as
				// "60" plus ".5 kg".
				case 110:
					Object entity = message.obj;
					if (entity != null && pickerType == PickerType.Area) {
						Map<String, String> map = (Map<String, String>) entity;
						String result = map.get("first_str") + "-" + map.get
								("second_str");
						applyEdit(areaRequestCode, result);
					}

					if (entity != null && pickerType == PickerType.Weight) {
						Map<String, String> map = (Map<String, String>) entity;
						String intPart = map.get("first_str");
						String decimalPart = map.get("second_str");
						applyEdit(weightRequestCode, intPart + decimalPart);
					}

					break;

				default:
					break;
			}

		}
	}
}
