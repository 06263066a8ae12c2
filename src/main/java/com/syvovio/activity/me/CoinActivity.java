/*
 * Shows coin information in tabs. onInit sets hasFamily from whether the session cache holds a
 * current family and hides the tab strip when it does not; the pager adapter then offers three
 * tabs (my coins, family coins, donate) or only my coins. The adapter creates each fragment lazily
 * and keeps it in an activity field. That lets a donation, or a sign-in result that reports a coin
 * change, refresh the other tabs through refreshFragment, which calls each tab's updateData. All
 * tabs read the user, family and members from UserSession.CurrentFamilyCache. Server calls go
 * through AccountAsyncApi, and the callbacks that showed a loading dialog dismiss it themselves.
 */
package com.syvovio.activity.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.BaseActivity;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.family.FamilyGradeActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.PagerSlidingTabStrip;
import com.syvovio.common.Logger;
import com.syvovio.channel.StatsHelper;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.network.NetworkUtil;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CoinActivity extends DataLoadingActivity implements
		OnClickListener {

	@ViewInject(value = R.id.title_layt)
	private ActivityHeaderLayout titleLayout; // 标题布局

	@ViewInject(value = R.id.tab_pager)
	private ViewPager mCoinPager;
	@ViewInject(value = R.id.tab_title)
	private PagerSlidingTabStrip mCoinTitle;

	/**
	 * Null until CoinPagerAdapter.getItem first builds that tab, which is why refreshFragment
	 * checks for null before calling updateData.
	 */
	private MyCoinFragment myCoinFragment;
	private FamilyCoinFragment familyCoinFragment;
	private DonateFragment donateFragment;

	/* 是否有家庭信息，如有：显示我的金币、家庭金币和我要贡献三个tab；
	 * 如没有：只显示我的金币这个tab*/
	private boolean hasFamily;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);

		initViews();

		// initViews must run first because it sets hasFamily, which the adapter passes on and
		// getCount reads to choose between one tab and three.
		mCoinPager.setAdapter(new CoinPagerAdapter(hasFamily));
		mCoinTitle.setViewPager(mCoinPager);
	}

	private void initViews() {
		// --顶部标题
		titleLayout.getmTitleView().setText(R.string.coin);
		hasFamily = UserSession.CurrentFamilyCache.getCurrentFamily() != null;

		// --注册点击事件监听
		titleLayout.getmBtnBack().setOnClickListener(this);

		// 如果无家庭信息，隐藏标签栏
		if(!hasFamily) {
			// With no family only the my-coins page exists, so the strip would show a single tab
			// and is hidden instead.
			mCoinTitle.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_btnback:
				CoinActivity.this.finish();
				break;
		}
	}

	/**
	 * Private, but the nested fragments reach it through getCoinActivity, because nested classes
	 * share access to the enclosing class's private members.
	 */
	private void showToast(String msg) {
		Toast.makeText(CoinActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 刷新某个fragment
	 * @param fragment
	 */
	private void refreshFragment(CoinTabFragment fragment) {
		// A tab whose page has not been built yet has nothing to refresh, so it is skipped.
		if(fragment != null) {
			fragment.updateData();
		}
	}

	/**
	 * 刷新金币tab
	 */
	private void refreshAllFragments() {
		// Only the donate and my-coins tabs are refreshed here; this is the path taken after the
		// sign-in screen reports a coin change.
		refreshFragment(donateFragment);
		refreshFragment(myCoinFragment);
	}

	/**
	 * 我要贡献tab
	 */
	public static class DonateFragment extends CoinTabFragment implements
			OnClickListener {

		private TextView coinCountTxt; // 金币数量文本框
		private Button confirmBtn; // 贡献金币确定按钮

		private EditText contributeEdt; // 贡献金币输入框

		private User user; // 当前用户
		private Family family; // 当前家庭

		private Map<String, FamilyMemberInfo> familyMembers; // 当前家庭成员列表

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View v = inflater
					.inflate(R.layout.coin_donate, container, false);

			coinCountTxt = (TextView) v.findViewById(R.id.coin_count);
			confirmBtn = (Button) v.findViewById(R.id.confirm_btn);

			contributeEdt = (EditText) v.findViewById(R.id.contribute_coin_edt);

			confirmBtn.setOnClickListener(this);

			// User, members and family are captured once, when the view is created, and reused by
			// validation, sendDonation and applyDonation.
			user = UserSession.CurrentFamilyCache.getCurrentUser();
			familyMembers = UserSession.CurrentFamilyCache.getFamilyMembers();
			family=UserSession.CurrentFamilyCache.getCurrentFamily();

			// 刚进入到我要贡献金币界面时，显示金币数为登录成员的金币
			coinCountTxt.setText(String.valueOf(user.getExp()));

			return v;
		}

		// ----------------------------------------------------------------//
		// 实现接口OnClickListener
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.confirm_btn:
					validateAndDonate();
					break;
			}

		}

		private void validateAndDonate() {
			// -1 marks input that could not be parsed; the range check below rejects it along with
			// any other negative value.
			int contributeCoinNum = -1; // 贡献数量，非法输入时为-1

			// Empty text becomes 0. Non-numeric text, or a number too large for an int such as
			// "99999999999", throws NumberFormatException and leaves -1.
			try {
				CharSequence text = contributeEdt.getText();
				if (text.length() != 0) {
					contributeCoinNum = Integer.parseInt(text.toString());
				} else {
					contributeCoinNum = 0;
				}
			} catch (NumberFormatException e) {
			}

			// Zero or empty input shows coin_num_empty and clears the field, so the donation is
			// never sent.
			if (contributeCoinNum == 0) { // 不等于0
				getCoinActivity().showToast(getResources().getString(R.string.coin_num_empty));
				contributeEdt.setText("");
				return;
			}

			// Valid amounts run from 1 up to the user's exp value. Example: with exp 50, an input
			// of 60 or "abc" shows donate_coin_error and clears the field, while 50 goes on to the
			// network check.
			if (contributeCoinNum < 0 || contributeCoinNum > user.getExp()) {
				getCoinActivity().showToast(getResources().getString(R.string.donate_coin_error));
				contributeEdt.setText("");
				return;
			}

			// 检查是否有网络连接
			if (!NetworkUtil.isAvailable(getActivity())){
				getCoinActivity().showToast(getResources().getString(R.string.err_net_connected));
				return;
			}
			// The text already parsed successfully above, so this second parse returns the same
			// number.
			sendDonation(Integer.parseInt(contributeEdt.getText().toString()));
		}

		/**
		 * 向AccountAPI发送donate请求
		 */
		private void sendDonation(final int coinCount) {
			// Without a family the method returns silently. This happens before the dialog is
			// shown, so there is nothing to dismiss.
			if (family == null) {
				return;
			}

			AccountAsyncApi accountApi = (AccountAsyncApi) ApiClientFactory.getInstance()
					.getServer(ServerType.CHCARE_ACCOUNT_SERVER);

			// The amount is captured in a final local at send time because applyDonation clears
			// the field, and the callback must not read it again.
			final int donateNum = Integer.parseInt(contributeEdt.getText().toString());

			getCoinActivity().showLoadingDialog();

			accountApi.donateGoldCoinAsync(family.getID(), coinCount, new ResponseHandler<String>() {
				@Override
				public String parseResponse(ResponseBean response, ApiRequest request) {
					return saveResult(response, request);
				}

				public String saveResult(ResponseBean response, ApiRequest request) {
					// A non-negative state records the donate_coin event, applies the donation
					// locally and shows success. State -5 clears the input and shows
					// donate_coin_error. A null response or any other state only dismisses the
					// dialog.
					if (response != null) {
						// Donate成功才应答
						if (response.getState() >= 0) {
							Map<String, Integer> paramters = new HashMap<String, Integer>();
							paramters.put("coin", donateNum);
							StatsHelper.trackEvent(getContext(), "donate_coin", paramters);
							applyDonation(donateNum);
							getCoinActivity().showToast(getResources().getString(R.string.donate_coin_success));
						} else if (response.getState() == -5) {
							contributeEdt.setText("");
							getCoinActivity().showToast(getResources().getString(R.string.donate_coin_error));
						}
					}

					getCoinActivity().dismissLoadingDialog();

					return null;
				}
			});

		}
		/**
		 * 应用贡献信息 1、更新当前用户信息；
		 * 2、更新家庭成员信息；3、更新当前家庭信息； 4、刷新界面并更新数据库，
		 */
		private void applyDonation(int coinCount) {
			// 1、更新当前用户信息
			user.setExp(user.getExp() - coinCount);
			coinCountTxt.setText(String.valueOf(user.getExp()));
			contributeEdt.setText("");

			// 2、更新家庭成员信息
			for (FamilyMemberInfo tmpMember : familyMembers.values()) {
				if (tmpMember.getUserId() == user.getID())
					tmpMember.setUserExp(tmpMember.getUserExp() + coinCount);
			}

			// 3、更新当前家庭信息
			family.setBalance(family.getBalance() + coinCount);

			// 4、更新详情 在activity中执行
			CoinActivity coinActivity = (CoinActivity) getActivity();

			// The donate tab was updated directly above, so only the my-coins and family tabs are
			// refreshed here.
			coinActivity.refreshFragment(coinActivity.myCoinFragment);
			coinActivity.refreshFragment(coinActivity.familyCoinFragment);

			//保存数据库
			coinActivity.getDbManager().update(family);
			coinActivity.getDbManager().update(user);

			// Tells the activity that started this screen that a donation succeeded, through
			// RESULT_OK and the donate_success extra.
			Intent i = new Intent();
			i.putExtra("donate_success", true);
			getActivity().setResult(Activity.RESULT_OK, i);
		}

		@Override
		public void updateData() {
			// Re-reads exp from the user captured in onCreateView, so a change made on that same
			// object elsewhere shows up here.
			coinCountTxt.setText(String.valueOf(user.getExp()));
		}
	}

	/**
	 * 家庭金币tab
	 */
	public static class FamilyCoinFragment extends CoinTabFragment implements
			OnClickListener {

		private TextView familyCoinTxt; // 家庭金币
		private TextView gradeTxt; // 家庭等级
		private ImageView iconImg; // 家庭图标组建
		private FamilyCoinLinearLayout memberList; // 各个家庭成员

		private RelativeLayout coinItemLayout; // 整个界面，主要是监听跳转到家庭等级页面

		private Family family; // 当前家庭
		private Map<String, FamilyMemberInfo> members; // 当前家庭成员列表
		private FamilyMemberAdapter membersAdapter; // 用于添加家庭成员
		/**
		 * The list is reused: refreshMembers clears it and refills it before building a new
		 * adapter over it.
		 */
		private ArrayList<FamilyMemberInfo> memberItems = new ArrayList<FamilyMemberInfo>();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View v = inflater
					.inflate(R.layout.coin_family, container, false);

			coinItemLayout = (RelativeLayout) v
					.findViewById(R.id.layout_family_coin_item);
			coinItemLayout.setOnClickListener(this);
			familyCoinTxt = (TextView) v.findViewById(R.id.family_coin_count);
			gradeTxt = (TextView) v.findViewById(R.id.family_grade);
			iconImg = (ImageView) v.findViewById(R.id.family_icon);
			memberList = (FamilyCoinLinearLayout) v.findViewById(R.id.member_list);


			// updateData must run before loadIcon because it sets the family field that loadIcon
			// reads.
			updateData();
			loadIcon();

			return v;
		}

		/**
		 * 加载Family 的头像
		 */
		private void loadIcon() {
			try {
				// A null photo URL shows the rounded default image. A URL of 10 or more characters
				// is loaded by ImageLoader with the default as placeholder. A shorter non-null URL
				// sets nothing, so the icon keeps whatever the layout gave it. Any exception is
				// logged.
				if (family.getPhotoUrl() == null) {
					Bitmap b = BitmapUtils.toRoundBitmap(BitmapFactory.decodeResource(getResources(),
							R.drawable.default_family_bg));
					iconImg.setImageBitmap(b);
				}
				else if (family.getPhotoUrl() != null && family.getPhotoUrl().length() >= 10) {
					ImageLoader.getInstance()
							.displayImage(family.getPhotoUrl(), iconImg,
									BitmapUtils.buildDisplayOptions(
											R.drawable.default_family_bg, false));
				}
			}
			catch (Exception e) {
				Logger.logError(this, e);
			}
		}

		/**
		 * 刷新家庭成员列表
		 */
		private void refreshMembers() {
			try {
				memberItems.clear();
				// Row order follows the iteration order of the members map values.
				for (FamilyMemberInfo mfmInfo : members.values()) {
					memberItems.add(mfmInfo);
				}

				createAdapter(memberItems);

				// Existing rows are removed first because setAdapter only appends views; without
				// this step each refresh would add a duplicate set of member rows.
				this.memberList.removeAllViews();

				this.memberList.setAdapter(this.membersAdapter);
			}
			catch (Exception e) {
				Logger.logError(this, e);
			}
		}

		/**
		 * 更新成员列表的适配器
		 *
		 * @param filterList
		 */
		private void createAdapter(ArrayList<FamilyMemberInfo> filterList) {
			// 创建新的适配器
			BaseActivity bActivity = (BaseActivity) getActivity();
			membersAdapter = new FamilyMemberAdapter(bActivity, filterList);
		}

		@Override
		public void updateData() {
			Logger.logInfo("quxy", "FamilyCoinFragment------updateData");
			// Unlike DonateFragment, this tab re-reads the family and members from the cache on
			// every call, so refreshes pick up the current cached objects.
			family = UserSession.CurrentFamilyCache.getCurrentFamily();
			members = UserSession.CurrentFamilyCache.getFamilyMembers();

			// Balance and level are formatted into the family_coin and grade_family string
			// resources.
			familyCoinTxt.setText(getResources().getString(R.string.family_coin, family.getBalance()));
			gradeTxt.setText(getResources().getString(R.string.grade_family, family.getLevel()));

			// 添加家庭成员到memberList中
			refreshMembers();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.layout_family_coin_item:
					// Tapping anywhere on the family card opens FamilyGradeActivity.
					Intent intent = new Intent(getActivity(), FamilyGradeActivity.class);
					startActivity(intent);
					break;
			}
		}
	}

	/**
	 * 我的金币tab
	 */
	public static class MyCoinFragment extends CoinTabFragment implements
			OnClickListener {

		private RelativeLayout signLayout; // 签到
		private RelativeLayout lifeRangeLayout; // 生存范围
		private RelativeLayout familyDiaryLayout; // 家庭日记
		private RelativeLayout familyCoinLayout; // 家庭金币

		private ImageView iconImg; // 我的图标
		private TextView myCoinTxt; // 我的金币

		private User user;


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.coin_mine, container, false);

			signLayout = (RelativeLayout) v.findViewById(R.id.layout_sign);
			lifeRangeLayout = (RelativeLayout) v
					.findViewById(R.id.layout_life_range);
			familyDiaryLayout = (RelativeLayout) v
					.findViewById(R.id.layout_family_diary);
			familyCoinLayout = (RelativeLayout) v
					.findViewById(R.id.layout_family_coin);

			myCoinTxt = (TextView) v.findViewById(R.id.my_coin);
			iconImg = (ImageView) v.findViewById(R.id.my_icon);

			// The fetch is asynchronous and starts before user is assigned below. Its callback
			// writes the fetched exp straight into myCoinTxt and into the cached current user.
			fetchCoin(); //打开界面时实时更新一次用户信息，获取coin值

			setClickListeners();

			// 设置头像及其他信息
			try {
				user = UserSession.CurrentFamilyCache.getCurrentUser();
				myCoinTxt.setText(getResources().getString(R.string.my_coin, user.getExp()));

				loadAvatar();
			} catch (Exception e) {
				Logger.logError(this, e);
			}

			return v;
		}

		/**
		 * 加载头像到iconImg中
		 */
		private void loadAvatar() {
			try {
				// A null URL falls back to a gender-based default image; otherwise ImageLoader
				// fetches the avatar into iconImg.
				String url = BitmapUtils.buildAvatarUrl(user);
				if (url == null) {
					// 加载默认头像
					setDefaultAvatar();
				} else {
					ImageLoader
							.getInstance()
							.displayImage(url, iconImg,
									BitmapUtils.buildDisplayOptions(-1, true));
				}

			} catch (Exception e) {
				Logger.logError(this, e);
			}
		}

		/**
		 * 设置默认头像
		 */
		private void setDefaultAvatar() {
			// isGender true selects the boy drawable, and false selects the girl drawable.
			if(user.isGender()) {
				iconImg.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.boy));
			} else {
				iconImg.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.girl));
			}
		}

		/**
		 * 设置点击事件监听器
		 */
		private void setClickListeners() {
			try {
				signLayout.setOnClickListener(this);
				lifeRangeLayout.setOnClickListener(this);
				familyDiaryLayout.setOnClickListener(this);
				familyCoinLayout.setOnClickListener(this);
			} catch (Exception e) {
				Logger.logError(this, e);
			}
		}

		@Override
		public void onClick(View v) {
			// All four layouts get this listener, but only the sign layout is handled; clicks on
			// the other three do nothing.
			switch (v.getId()) {
				case R.id.layout_sign: // 签到
					openSign();
					break;
			}
		}

		/**
		 * 查询用户信息，刷新金币数
		 */
		private void fetchCoin() {
			// 1、查询用户信息
			AccountAsyncApi accountApi = (AccountAsyncApi) ApiClientFactory.getInstance()
					.getServer(ServerType.CHCARE_ACCOUNT_SERVER);

			accountApi.searchUserInfoAsync("", new ResponseHandler<String>() {
				@Override
				public String parseResponse(ResponseBean response, ApiRequest request) {
					return saveResult(response, request);
				}

				public String saveResult(ResponseBean response, ApiRequest request) {
					try {
						// A null response or a negative state leaves everything unchanged, and any
						// exception is swallowed. The local user shadows the field, so the
						// fragment's user field is not updated here, only the cached current user.
						if (response == null) {
							// 获取用户信息失败
							return null;
						} else if (response.getState() >= 0) {
							// 获取信息成功
							final User user = (User) response.getData();
							myCoinTxt.setText(getResources().getString(R.string.my_coin, user.getExp()));

							// 更新缓存的该成员数据
							User currentUser = UserSession.CurrentFamilyCache.getCurrentUser();
							currentUser.setExp(user.getExp());
						}
					} catch (Exception e) {
						// 连接失败
					}
					return null;
				}
			});

		}

		/**
		 * 打开签到界面
		 */
		private void openSign() {
			AccountAsyncApi accountApi = (AccountAsyncApi) ApiClientFactory.getInstance()
					.getServer(ServerType.CHCARE_ACCOUNT_SERVER);

			getCoinActivity().showLoadingDialog();

			accountApi.isSignInAsync(0, new ResponseHandler<String>() {
				@Override
				public String parseResponse(ResponseBean response, ApiRequest request) {
					return saveResult(response, request);
				}

				public String saveResult(ResponseBean response, ApiRequest request) {
					if (response != null) {

						// Sign成功才应答
						if (response.getState() >= 0) {
							// 打开活动界面，传递状态信息过去
							int signState = response.getState();
							Intent i = new Intent(getActivity(),
									GetMyCoinActivity.class);

							i.putExtra("sign_state", signState);
							startActivityForResult(i, 301);
						}
					}
					// Dismissed whether or not the sign screen was opened, so a null or negative
					// response still clears the dialog.
					getCoinActivity().dismissLoadingDialog();

					return null;
				}
			});
		}

		@Override
		public void updateData() {
			// Reads exp from the user captured in onCreateView; refreshFragment calls this after a
			// donation or a sign-in coin change.
			myCoinTxt.setText(getResources().getString(R.string.my_coin, user.getExp()));
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			Logger.logWarn(this, "onFragment");
			// All tabs are refreshed only when the sign-in screen returns with request code 301,
			// RESULT_OK and coin_has_change set to true.
			if (requestCode == 301
					&& resultCode == Activity.RESULT_OK) {
				if (data.getBooleanExtra("coin_has_change", false)) {
					((CoinActivity)getActivity()).refreshAllFragments();
				}
			}
		}
	}

	/**
	 * CoinActivity实现的PagerAdapter
	 */
	private class CoinPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Title order must match the positions handled in getItem(): 0 is my coin, 1 is family coin, 2
		 * is donate.
		 */
		final String[] pageTitles = { "我的金币", "家庭金币", "我要贡献" };

		/**
		 * The flag received here is written back to the activity field, which getCount reads.
		 */
		public CoinPagerAdapter(boolean hasFamily) {
			super(getSupportFragmentManager());
			CoinActivity.this.hasFamily = hasFamily;
		}

		@Override
		public Fragment getItem(int position) {
			CoinTabFragment fragment;

			if (position == 0) { // 我的金币

				if (myCoinFragment == null) {
					myCoinFragment = new MyCoinFragment();
				}
				fragment = myCoinFragment;
			} else if (position == 1) { // 家庭金币

				if (familyCoinFragment == null) {
					familyCoinFragment = new FamilyCoinFragment();
				}
				fragment = familyCoinFragment;
			} else if (position == 2){
				if (donateFragment == null) { // 我要贡献
					donateFragment = new DonateFragment();
				}
				fragment = donateFragment;
			}else {
				throw new IllegalArgumentException("position: " + position);
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps any position inside the three titles.
			return pageTitles[position % pageTitles.length];
		}

		@Override
		public int getCount() {
			// Returns 3 with a family and 1 without, so without a family only position 0, the
			// my-coins tab, is ever requested.
			return hasFamily ? pageTitles.length : 1;
		}
	}

	/**
	 * Fragment基类，提供一些公共的方法
	 */
	public static abstract class CoinTabFragment extends Fragment {
		/**
		 * The cast assumes each tab is hosted by CoinActivity; the fragments use it to reach
		 * showToast, the loading dialog and the cached sibling tabs.
		 */
		protected CoinActivity getCoinActivity() {
			return ((CoinActivity) getActivity());
		}

		/**
		 * Each tab redraws its coin display from the current user or family data; refreshFragment
		 * calls it on tabs that already exist.
		 */
		public abstract void updateData();
	}
}
