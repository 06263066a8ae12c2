/*
 * Shows the family held in UserSession.CurrentFamilyCache, its members in a horizontal strip, and
 * the actions to edit or leave it. showFamilyInfo fills the labels once at init and wires the edit
 * rows only for the family's creator. refreshMembers rebuilds the member strip on every resume
 * from the cached member map. Edits either go to other screens, whose results come back through
 * onActivityResult by request code, or to FamilyApi and AppManagerApi, whose callbacks update the
 * views and store the saved family back in the cache.
 */
package com.syvovio.activity.family;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.Location;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.me.UserInfoSettingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.HorizontalListView;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.activity.where.route.FamilyPoiSearchActivity;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.channel.StatsHelper;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * The edit-row listeners are registered in showFamilyInfo only for the creator, so onClick gets
 * photo, name, description and address clicks only from that user.
 */
public class FamilyMsgActivity extends DataLoadingActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;
	@ViewInject(id = R.id.txt_family_msg_id)
	private TextView mTxtFamilyId;
	@ViewInject(id = R.id.txt_family_msg_name)
	private TextView mTxtFamilyName;
	@ViewInject(id = R.id.txt_family_msg_member_count)
	private TextView mTxtFamilyMemberCount;
	@ViewInject(id = R.id.txt_family_msg_describe)
	private TextView mTxtFamilyDescribe;
	@ViewInject(id = R.id.txt_family_msg_address)
	private TextView mTxtFamilyAddress;
	@ViewInject(id = R.id.txt_family_msg_grade)
	private TextView mTxtFamilyGrade;
	@ViewInject(id = R.id.txt_family_msg_grade2)
	private TextView mTxtFamilyGrade2;
	@ViewInject(id = R.id.txt_family_msg_assets)
	private TextView mTxtFamilyAssets;
	@ViewInject(id = R.id.img_family_msg_photo)
	private ImageView mImgFamilyPhoto;
	@ViewInject(id = R.id.img_family_msg_grade)
	private ImageView mImgFamilyGradeImg;
	@ViewInject(id = R.id.btn_family_msg_photo)
	private ImageView mBtnPhoto;
	@ViewInject(id = R.id.btn_family_msg_describe)
	private ImageView mBtnDescribe;
	@ViewInject(id = R.id.btn_family_msg_address)
	private ImageView mBtAddress;
	@ViewInject(id = R.id.btn_family_msg_name)
	private ImageView mBtnName;
	@ViewInject(id = R.id.btn_my_family_quit)
	private Button mBtnQuit;
	@ViewInject(id = R.id.family_msg_horizon_listview)
	private HorizontalListView mHoriList;

	/**
	 * Created on the first photo click and then kept, so the camera Uri it holds is still there
	 * when the later crop and upload results reach onActivityResult.
	 */
	private PhotoSelectPopupView photoPicker;
	
	/**
	 * Both are reread from the session cache in showFamilyInfo and refreshMembers; a null in
	 * either turns off the creator and quit logic that depends on them.
	 */
	private User currentUser;
	private Family family;
	/**
	 * One list instance for the life of the activity: refreshMembers clears and refills it, and
	 * each new FamilyMemberAdapter holds this same list.
	 */
	private ArrayList<FamilyMemberInfo> memberList = new ArrayList<FamilyMemberInfo>();
	private Map<String, FamilyMemberInfo> memberMap = null;
	/**
	 * Set from the crop result (request 19003) just before the file at its path is uploaded.
	 */
	private Uri photoUri;
	private FamilyMemberAdapter memberAdapter;


	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Both API clients are fetched from the shared factory by server type when the activity is
	 * constructed.
	 */
	private FamilyApi familyApi = (FamilyApi) ApiServerProvider.ApiClientFactory
			.getInstance().getServer(
					ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);

	private AppManagerApi appManagerApi = (AppManagerApi) ApiServerProvider.ApiClientFactory
			.getInstance().getServer(
					ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// Fills the family header once; member data is loaded separately in onResume.
		showFamilyInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen comes back to the foreground, so member changes made on the
		// detail or settings screens appear without recreating the activity.
		refreshMembers();
	}

	/**
	 * 初始化家庭详细信息
	 */
	private void showFamilyInfo() {
		titleLayout.getmTitleView().setText(R.string.family_msg);
		currentUser = UserSession.CurrentFamilyCache.getCurrentUser();  
		family = UserSession.CurrentFamilyCache.getCurrentFamily(); 
		// With no cached user or family, the labels keep their layout defaults and no edit or quit
		// listener is set, but the grade row and back button are still wired below.
		if(currentUser != null && family != null) {
			mTxtFamilyId.setText(String.valueOf(family.getID()));
			mTxtFamilyName.setText(family.getName());
			mTxtFamilyDescribe.setText(family.getSign());
			mTxtFamilyGrade.setText(String.valueOf(family.getLevel()));
			// The balance is shown as a whole number through the long cast.
			mTxtFamilyAssets.setText(String.valueOf((long) (family.getBalance())));
			mBtnQuit.setOnClickListener(this);

			if (family.getHouseAddr() != null) {
				mTxtFamilyAddress.setText(family.getHouseAddr().getAddr());
			}
			// Replaces the numeric level just written to mTxtFamilyGrade with the level's name.
			showGrade(family.getLevel());

			// 如果当前用户为创建者，则显示家庭照片、名称、描述、位置的修改按钮和点击按钮
			if (currentUser.getID() == family.getCreatorID()) {
				mBtnPhoto.setVisibility(View.VISIBLE);
				mBtnName.setVisibility(View.VISIBLE);
				mBtnDescribe.setVisibility(View.VISIBLE);
				mBtAddress.setVisibility(View.VISIBLE);

				mImgFamilyPhoto.setOnClickListener(this);
				findViewById(R.id.family_msg_photo).setOnClickListener(this);
				findViewById(R.id.family_msg_name).setOnClickListener(this);
				findViewById(R.id.family_msg_describe).setOnClickListener(this);
				findViewById(R.id.family_msg_address).setOnClickListener(this);
			}

			// The same creator test picks the button label; showQuitConfirmDialog repeats it to
			// pick the dialog title and message.
			if (currentUser.getID() == family.getCreatorID()) {
				mBtnQuit.setText(R.string.dismiss_family);
			} else {
				mBtnQuit.setText(R.string.quit_family);
			}

			// A null photo URL leaves the layout's default image in place.
			loadFamilyPhoto(family.getPhotoUrl());
		}
		findViewById(R.id.family_msg_grade).setOnClickListener(this);
		titleLayout.getmBtnBack().setOnClickListener(this);
	}

	/**
	 * Levels 1 to 10 map to entries 0 to 9 of the family_grade_name array, and any other value,
	 * such as 0 or 11, falls back to entry 0. For level 3, mTxtFamilyGrade shows the name at index
	 * 2 and mTxtFamilyGrade2 shows the family_grade string formatted with 3.
	 */
	private void showGrade(int gradeId) {
		mImgFamilyGradeImg.setVisibility(View.VISIBLE);
		// 显示等级字段
		mTxtFamilyGrade2.setText(getResources().getString(
				R.string.family_grade, gradeId));
		int gradeIndex = 0;
		if (gradeId < 1 || gradeId > 10) {
			gradeIndex = 0;
		} else {
			gradeIndex = gradeId - 1;
		}
		// 取出等级名称
		String[] levelArray = getResources().getStringArray(
				R.array.family_grade_name);
		String level = levelArray[gradeIndex];
		mTxtFamilyGrade.setText(level);
	}

	private void refreshMembers(){
		currentUser = UserSession.CurrentFamilyCache.getCurrentUser();  
		family = UserSession.CurrentFamilyCache.getCurrentFamily();
		memberMap = UserSession.CurrentFamilyCache.getCurrentMembers();
		// Returns before memberMap is read when either is missing, so the strip keeps whatever
		// adapter it already had.
		if(currentUser == null || family == null)
			return;

		memberList.clear();
		// The strip follows the iteration order of the map the cache returns.
		for (FamilyMemberInfo member : memberMap.values()) {
			memberList.add(member);
		}
		// Three members, for example, show as "3" followed by the people string.
		mTxtFamilyMemberCount.setText(String.valueOf(memberList.size()) + 
				getResources().getString(R.string.people));

		// A fresh adapter is built and set on each refresh instead of notifying the old one; both
		// refer to the same memberList.
		memberAdapter = new FamilyMemberAdapter(this, memberList,
				getApp());
		mHoriList.setAdapter(memberAdapter);
		mHoriList.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Positions index memberAdapter's list, which is the memberList that refreshMembers filled.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping your own entry opens your profile settings. Tapping anyone else opens their
			// detail page with the serialized member under "memberInfo". With no cached user (the
			// session was cleared) the screen just closes, as quit does.
			if(currentUser == null) {
				finish();
			} else if(memberAdapter.getMember(position).getUserInfo().getID() != currentUser.getID()) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("memberInfo", memberAdapter.getMember(position));
				Intent intent = new Intent(FamilyMsgActivity.this, MemberDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Intent intent = new Intent(FamilyMsgActivity.this, UserInfoSettingActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Binds each member to a nickname and a portrait in the horizontal strip, recycling row views
	 * through the ViewHolder kept in each view's tag.
	 */
	private class FamilyMemberAdapter extends BaseAdapter {
		private ArrayList<FamilyMemberInfo> members;
		private Context context;
		private DisplayImageOptions displayOptions;

		public FamilyMemberAdapter(Context c, ArrayList<FamilyMemberInfo> members, CHApplication app) {
			this.members = members;
			this.context = c;
			// Built once per adapter and reused for every portrait load.
			displayOptions = BitmapUtils.buildDisplayOptions(-1, true);
		}

		@Override
		public int getCount() {
			return members.size();
		}

		// 方便直接取到FamilyMemberInfo而不用从Object转换
		public FamilyMemberInfo getMember(int position) {
			return members.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getMember(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handler identifies members by position only.
			return 0;
		}

		final class ViewHolder {
			TextView nameView;
			ImageView portraitView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			FamilyMemberInfo member = members.get(position);
			// Inflates only when no recycled view is offered; the ViewHolder stored in the tag
			// saves the findViewById lookups on later binds.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.grid_item_family_member, null);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.txt_member_nickname);
				holder.portraitView = (ImageView) convertView
						.findViewById(R.id.img_member_portrait);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(member.getMemberName());
			if (!member.getUserInfo().isGender()) {// 若不是男性，即为女性
				holder.portraitView.setImageResource(R.drawable.girl);
			}

			try {
				// With a null URL no load is started; any pending load is cancelled and a male
				// member's view gets the boy placeholder.
				String avatarUrl = BitmapUtils.buildAvatarUrl(member.getUserInfo());
				if(avatarUrl != null) {
					imageLoader.displayImage(avatarUrl,
						holder.portraitView, displayOptions);
				} else {
					imageLoader.cancelDisplayTask(holder.portraitView);
					if (member.getUserInfo().isGender()) {
						holder.portraitView.setImageResource(R.drawable.boy);
					}
				}
			} catch (Exception e) {
				// An exception while building the URL or starting the load is printed, and the row
				// is still returned with its name set.
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Passed to PhotoSelectPopupView as its restore listener, so onRestore deletes the family
	 * photo on the server.
	 */
	private class DeletePhotoCallback implements PhotoSelectPopupView.OnRestoreListener {

		@Override
		public void onRestore() {
			removeFamilyPhoto();
		}
		
	}

	@Override
	public void onClick(View v) {
		// Only the name and description cases fill this bundle, each with its own applyType value
		// for ModifyMsgActivity.
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.header_btnback:
			finish();
			break;
		case R.id.family_msg_photo:
		case R.id.img_family_msg_photo:
			// The same instance handles the later 19001 to 19003 results, so it is not replaced on
			// later clicks.
			if(photoPicker == null) {
				photoPicker = new PhotoSelectPopupView(this, new DeletePhotoCallback());
			}
				
			photoPicker.setCheckbox(false);
			photoPicker.setMaxNum(1);
			photoPicker.setNextPage(0);
			photoPicker.showPopup();
			break;
		case R.id.family_msg_name:
			bundle.putInt("applyType", 13);
			Intent intentName = new Intent(this,
					ModifyMsgActivity.class);
			intentName.putExtras(bundle);
			// Request code 100 is matched in onActivityResult, where result code 11 carries the
			// new name under "modifiedText".
			launchForResult(intentName, 100);
			break;
		case R.id.family_msg_describe:
			bundle.putInt("applyType", 12);
			Intent intentDescribe = new Intent(this,
					ModifyMsgActivity.class);
			intentDescribe.putExtras(bundle);
			// Request code 101 works the same way for the description.
			launchForResult(intentDescribe, 101);
			break;
		case R.id.family_msg_address:
			Intent addressIntent = new Intent(this,
					FamilyPoiSearchActivity.class);
			// The current address goes out as "location", and the chosen one comes back under the
			// same key for request 102.
			addressIntent.putExtra("location", UserSession.CurrentFamilyCache.getCurrentFamily()
					.getHouseAddr());
			startActivityForResult(addressIntent, 102);
			break;
		case R.id.family_msg_grade:
			Intent intent_gradeDetail = new Intent(this,
					FamilyGradeActivity.class);
			startActivity(intent_gradeDetail);
			break;
		case R.id.btn_my_family_quit:
			// refreshMembers may have reread a null family or user from the cache; in that case
			// the button just closes the screen.
			if(family == null || currentUser == null) {
				finish();
			} else {
				showQuitConfirmDialog();
			}
		default:
			break;
		}
	}

	/**
	 * Both title and message pick the dismiss or quit text by the creator test, and only the
	 * positive button starts exitFamily.
	 */
	private void showQuitConfirmDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(FamilyMsgActivity.this, 
				R.style.appdialog);
		dialog.setTitleRes(family.getCreatorID() == currentUser.getID() 
						? R.string.dismiss_family 
						: R.string.quit_family)
				.setMessage(family.getCreatorID() == currentUser.getID() 
								? R.string.dismiss_family_msg 
								: R.string.quit_family_msg)
				.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitFamily();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel_quxiao)
				.show();
	}
	
	protected void exitFamily() {
		showLoadingDialog();
		// Taken before the request so the callback logs the destroy event for the role the user
		// held when leaving.
		final boolean isCreator = (family.getCreatorID()) == currentUser.getID();
		// The user and family IDs are read from the session cache at call time, not from the
		// activity fields.
		familyApi.quitFamily(UserSession.CurrentFamilyCache.getCurrentUser().getID(),
				UserSession.CurrentFamilyCache.getCurrentFamily().getID(),
				new FamilySaveHandler<String>() {
			
			@Override
			public String parseResponse(ResponseBean<?> rBean, ApiRequest request) {
				dismissLoadingDialog();
				// A non-null response with a state of zero or more counts as success; otherwise
				// only the loading dialog closes and the screen stays open.
				if(rBean != null && rBean.getState() >= 0) {
					// 退出家庭成功
					StatsHelper.trackEventWithValue(CHApplication.getInstance(),
							"exitFamily", "exit");
					if (isCreator) {
						StatsHelper.trackEventWithValue(CHApplication.getInstance(),
							"destroyFamily", "normal");
					}
					// Set to the combined family-info-and-photo-wall resource before the screen
					// finishes.
					counter = R.string.main_activity_update_family_info_and_photowall;
					FamilyMsgActivity.this.finish();
				}

				return null;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 100 and 101 come from the name and description screens, 102 from the
		// address search, and 19001 to 19003 from the photo steps. Each case catches and prints
		// its own exceptions.
		switch (requestCode) {
		case 100:
			// Only result code 11 is acted on. Here only the label and counter change; this class
			// sends no request for the new name.
			if (resultCode == 11) {
				String name;
				try {
					name = data.getStringExtra("modifiedText");
					mTxtFamilyName.setText(name);
					counter = R.string.main_activity_update_family_info;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 101:
			if (resultCode == 11) {
				String sign;
				try {
					sign = data.getStringExtra("modifiedText");
					mTxtFamilyDescribe.setText(sign);
					counter = R.string.main_activity_update_family_info;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 102:
			try{
				if(resultCode == RESULT_OK) {
					// A location equal to the cached one makes updateFamily send nothing.
					Location location = (Location) data.getSerializableExtra("location");
					// The clone gets the new address, and updateFamily puts it into the cache only
					// after its request succeeds.
					Family inputFamily = UserSession.CurrentFamilyCache.getCurrentFamily()
						.clone();
					inputFamily.setHouseAddr(location);
					updateFamily(inputFamily, null);
					counter = R.string.main_activity_update_family_info;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case 19001:
			try{
				if (resultCode == RESULT_OK && data != null) {
					// Only the first selected path is used, and the picker crops it to 550 by 550.
					ArrayList<String> picPaths = data.getStringArrayListExtra(
							"select_pic_list");
		            // 通过上面得到的路径构建出文件的Uri对象
					String path = picPaths.get(0);
		            Uri photoUri = Uri.fromFile(new File(path));
		            //调用图片裁剪方法
		            photoPicker.cropImage(photoUri, 550, 550);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case 19002:
			try{
				if(resultCode == RESULT_OK){
					// The camera picture is taken from the picker's camera Uri and cropped at the
					// same size.
					Uri photoUri = photoPicker.getCameraUri();
					photoPicker.cropImage(photoUri, 550, 550);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case 19003:
			try{
				if(resultCode == RESULT_OK) {
					// The crop output is read back from getCameraUri, and the upload starts only
					// if that path names an existing regular file.
					photoUri = photoPicker.getCameraUri();
					if(photoUri != null && photoUri.getPath() != null) {
						File file = new File(photoUri.getPath());
						if(file.exists() && file.isFile()) {
							uploadPhoto(photoUri.getPath());
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		default:
			break;
		}
	}

	/**
	 * Shows the loading dialog and asks FamilyApi to delete the photo. On success the callback
	 * clears the cached URL and restores the default background, and it dismisses the dialog in
	 * either case.
	 */
	private void removeFamilyPhoto() {
		showLoadingDialog();
		if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
			familyApi.deletePhoto(UserSession.CurrentFamilyCache.getCurrentFamily().getID(),
					new FamilySaveHandler<String>() {
				
				@Override
				public String parseResponse(ResponseBean<?> rBean, ApiRequest request) {
					if(rBean != null && rBean.getState() >= 0) {
						UserSession.CurrentFamilyCache.getCurrentFamily().setPhotoUrl(null);
						mImgFamilyPhoto.setImageResource(R.drawable.default_family_bg);
						counter = R.string.main_activity_update_family_info;
					}
					dismissLoadingDialog();
	
					return null;
				}
			});
		}
	}

	/**
	 * Sends the update only when a photo path is given or the address differs from the cached one;
	 * otherwise nothing is sent and no dialog is shown. On success, a photo path refreshes the
	 * image from the local file scaled to the view's current size, or else the address label is
	 * refreshed. The passed family then replaces the cached one.
	 */
	private void updateFamily(final Family family, final String photoPath) {
		if (photoPath != null || isAddressChanged(family.getHouseAddr())) {
			showLoadingDialog();
			familyApi.updateFamilyInfo(family,
					new FamilySaveHandler<String>(family) {
				
				@Override
				public String parseResponse(ResponseBean<?> rBean, ApiRequest request) {
					if(rBean != null && rBean.getState() >= 0) {
						if(photoPath != null) {
							mImgFamilyPhoto.setImageBitmap(BitmapUtils.decodeFileScaled(photoPath,
								mImgFamilyPhoto.getWidth(), mImgFamilyPhoto.getHeight()));
						} else {
							mTxtFamilyAddress.setText(family.getHouseAddr().getAddr());
						}
						UserSession.CurrentFamilyCache.setCurrentFamily(family);
					}
					dismissLoadingDialog();
					return null;
				}
			});
		}
	}

	/**
	 * Returns true only for a non-null new address when there was no old one, or when its text,
	 * latitude or longitude differs. Old "A" at (1, 2) against new "A" at (1, 3) gives true, and a
	 * null new address always gives false.
	 */
	private boolean isAddressChanged(Location newAddr) {

		Location oldAddr = UserSession.CurrentFamilyCache.getCurrentFamily().
				getHouseAddr();

		if (newAddr != null) {
			if (oldAddr == null
					|| (!TextUtils.equals(newAddr.getAddr(), oldAddr.getAddr())
					|| !java.util.Objects.equals(newAddr.getLat(), oldAddr.getLat())
					|| !java.util.Objects.equals(newAddr.getLng(), oldAddr.getLng()))) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Uploads the local file first. On success the response data, as a string, becomes the photo
	 * URL on a clone of the cached family, and updateFamily saves it with the same local path for
	 * the preview.
	 */
	private void uploadPhoto(final String photoPath) {
		showLoadingDialog();
		appManagerApi.uploadFileAsync(
				photoPath,
				"xx",
				true,
				new ResponseHandler<String>() {

					@Override
					public String parseResponse(ResponseBean<?> rBean, ApiRequest request) {
						if(rBean != null && rBean.getState() >= 0 && rBean.getData() != null) {
							try {
								Family inputFamily =
										UserSession.CurrentFamilyCache.getCurrentFamily().clone();
								inputFamily.setPhotoUrl(rBean.getData().toString());
								updateFamily(inputFamily, photoPath);
							} catch (Exception e) {
								dismissLoadingDialog();
								e.printStackTrace();
							}
							counter = R.string.main_activity_update_family_info;
						}
						dismissLoadingDialog();
					
						return null;
					}

				}
		);
	}

	/**
	 * A null URL leaves the current image in place; otherwise default_family_bg goes into the
	 * display options for the load.
	 */
	private void loadFamilyPhoto(String photoUrl) {
		if(photoUrl == null)
			return;
		try {
			DisplayImageOptions displayOptions = BitmapUtils
					.buildDisplayOptions(R.drawable.default_family_bg,false);
			imageLoader.displayImage(photoUrl, mImgFamilyPhoto,
					displayOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
