package com.syvovio.activity;

import com.syvovio.activity.familydiary.PersonalDiaryActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.activity.notify.NotifyActivity;
import com.syvovio.activity.liferange.LifeCollectionActivity;
import com.syvovio.activity.liferange.LifeRangeListActivity;
import com.syvovio.activity.liferange.open.LifeRangeOpenListActivity;
import com.syvovio.activity.me.UserInfoSettingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.activity.MallOrderActivity;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * @function 我的界面
 *
 */
public class MainMeView extends LinearLayout implements OnClickListener {
	
	@ViewInject(R.id.my_app_linearlayout)
	private LinearLayout mApplayout;
	@ViewInject(R.id.get_coin_linearlayout)
	private LinearLayout mGetCoinlayout;
	@ViewInject(R.id.notification_linearlayout)
	private LinearLayout mNotificationlayout;
	@ViewInject(R.id.my_setting_linearlayout)
	private LinearLayout mMySettinglayout;
	@ViewInject(R.id.face_nick_linearlayout)
	private LinearLayout mMyFaceNicklayout;
	@ViewInject(R.id.my_post_linearlayout)
	private LinearLayout mMyNotelayout;
	@ViewInject(R.id.my_collect_linearlayout)
	private LinearLayout mMyCollectlayout;
	@ViewInject(R.id.my_order_linearlayout)
	private LinearLayout mMyOrderlayout;
	@ViewInject(R.id.my_diary_linearlayout)
	private LinearLayout mMyDiarylayout;
	@ViewInject(R.id.btn_init_face)
	private ImageView mMeImageView;
	
	@ViewInject(R.id.img_point)
	private ImageView mImgPoint;
	
	/**
	 * 签名和昵称
	 */
	@ViewInject(R.id.sign_id)
	public TextView mSignTxt;
	@ViewInject(R.id.tv_me_nick)
	public TextView mNickTxt;
	
	
	/**
	 * @字段描述: 未读消息
	 */
	@ViewInject(R.id.notify_num)
	public TextView mTxtNotifyCount;

	/**
	 * 图片加载器
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * 图片加载参数
	 */
	private DisplayImageOptions avatarOptions;
	
	/**
	 * 当前用户对象
	 */
	private User user;
	
	/**
	 * 所在的Activity
	 */
	private DataLoadingActivity activity;
	
	/**
	 * Reset on every click; a nonzero value makes the click launch for result. 110 must match the
	 * case in handleActivityResult.
	 */
	private int pendingRequestCode = 0;
	
	//未读消息总数
	private int notifyCount = 0;
	
	private Context context;
	
	/**
	 * @param context 上下文
	 * @param attrs 上下文属性
	 */
	public MainMeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.main_me_view, this, true);
		this.context=context;
	}
	
	public void initialize(DataLoadingActivity a, boolean hasNotify) {
		// Stored before the listeners are attached, so every click after this has an activity to
		// launch from.
		this.activity = a;
		setPointVisible(hasNotify);

		mMyFaceNicklayout.setOnClickListener(this);
		mMySettinglayout.setOnClickListener(this);
		mGetCoinlayout.setOnClickListener(this);
		mMyDiarylayout.setOnClickListener(this);
		mMyOrderlayout.setOnClickListener(this);
		mMyNotelayout.setOnClickListener(this);
		mMyCollectlayout.setOnClickListener(this);
		mNotificationlayout.setOnClickListener(this);
		mApplayout.setOnClickListener(this);
		
	}
	
	/**
	 * @函数名称 :refreshUser
	 * @功能描述 :刷新个人信息
	 */
	public void refreshUser()
	{
		// A null user leaves the views untouched; a null sign or nickname keeps the previous text.
		user = UserSession.CurrentFamilyCache.getCurrentUser();
		if (user != null) {

			if(user.getSign() != null)
				mSignTxt.setText(user.getSign());
			if(user.getNickName() != null)
				mNickTxt.setText(user.getNickName());
			
			// 显示头像
			loadAvatar();
		}
	}
	
	/**
	 * 更新未读信息数量
	 * @param count 0：无未读消息，>0 有多少个 未读消息
	 */
	public void updateNotifyCount(int count) {
		// Requires activity to be set. Outside NotifyActivity, positive counts add to a running
		// total shown with a cap: 98 then 5 gives 103, shown as "99+". Zero or less simulates a
		// tap on the notification row, which clears the total and opens NotifyActivity. Inside
		// NotifyActivity, the total is cleared and hidden.
		if (!NotifyActivity.class.isInstance(activity.getApp().getCurrentActivity())) {
			if (count > 0) {
				notifyCount += count;
				String showText;

				if (notifyCount > 99) {
					showText = "99+";
				} else {
					showText = String.valueOf(notifyCount);
				}

				mTxtNotifyCount.setVisibility(View.VISIBLE);
				mTxtNotifyCount.setText(showText);
			} else {
				mNotificationlayout.performClick();
			}
		} 
		else {
			try {
				notifyCount = 0;
				mTxtNotifyCount.setVisibility(View.INVISIBLE);
				if (activity != null) {
					if (MainActivity.class.isInstance(activity)) {
						// MainActivity's point is hidden only while this view's own point is not
						// visible.
						if (mImgPoint.getVisibility() != View.VISIBLE) {
							((MainActivity) activity).setMePointVisibility(View.GONE);
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		}
	}
	
	// 加载头像
	private void loadAvatar() {
		// The image tag holds what is shown. On the first call the tag is null, so the gender
		// default is shown and the options are built once. A new image loads only when the URL
		// differs from the tag, and a null URL keeps the default. Requires a loaded user.
		try {
			//判断是否存在头像，
			String url = BitmapUtils.buildAvatarUrl(user);
			if(mMeImageView.getTag() == null)
			{
				setDefaultAvatar();
				
				if (avatarOptions == null) {
					avatarOptions = BitmapUtils.buildDisplayOptions(-1, false);
				}
			}
			
			if(url!=null && !url.equals(mMeImageView.getTag()))
			{
				mMeImageView.setTag(url);
				//如果不存在，直接使用性别头像。 若存在，加载对应的头像
				imageLoader.displayImage(url, mMeImageView, avatarOptions);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/*
	 * 触控事件
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;
		int sid = 0;
		// Cleared first so an earlier face/nick click cannot make this click launch for result.
		pendingRequestCode = 0;
		switch(id) {
			case R.id.notification_linearlayout: //通知
				notifyCount = 0;
				mTxtNotifyCount.setVisibility(View.INVISIBLE);
				intent = new Intent(context, NotifyActivity.class);
				//提示红点消失
				if (activity != null) {
					if (MainActivity.class.isInstance(activity)) {
						if (mImgPoint.getVisibility() != View.VISIBLE) {
							((MainActivity) activity).setMePointVisibility(View.GONE);
						}
					}
				}
				break;
			case R.id.my_order_linearlayout://我的订单
				///跳转到购物商城订单
				intent = new Intent(context, MallOrderActivity.class);
				break;
			case R.id.my_diary_linearlayout://我的日记
				intent = new Intent(context, PersonalDiaryActivity.class);
				// Needs refreshUser to have loaded a user.
				intent.putExtra("UID", user.getID());
				break;
			case R.id.get_coin_linearlayout://获取弯豆
			{
				sid = R.string.coin_activity;
			}
				break;
			case R.id.my_post_linearlayout://我的帖子
				//跳转到我的帖子
				String url="/Circle/html/userThread.html?UID="+UserSession.CurrentFamilyCache.getCurrentUser().getID() + "&PAGETYPE=1";
				intent = new Intent(context, LifeRangeOpenListActivity.class);
				intent.putExtra("LTYPE",1);
				intent.putExtra("url", url);
				intent.putExtra("title", getResources().getString(R.string.my_post));
				intent.putExtra("addNote", false);
				break;
			case R.id.my_collect_linearlayout://我的收藏
				intent = new Intent(context, LifeCollectionActivity.class);
				break;
			case R.id.my_setting_linearlayout://设置  
				//跳转到设置
				sid = R.string.my_setting_activity;
				break;
			case R.id.my_app_linearlayout://应用
				//应用跳转
				String url1=AppConfig.getInstance().getWebServerUrl() + "h5/appwall/recommand.html";
				intent = new Intent(context, LifeRangeListActivity.class);
				intent.putExtra("url", url1);
				intent.putExtra("title", getResources().getString(R.string.setting_app));
				intent.putExtra("addNote", false);
				break;
			case R.id.face_nick_linearlayout://昵称签名
				intent = new Intent(context, UserInfoSettingActivity.class);
				intent.putExtra("is_result", true);
				pendingRequestCode = 110;
				break;
			default:
				break;
		}
		
		// An intent takes precedence over a named screen. Without an activity, only the counter
		// and point changes above take effect.
		if(activity!=null) {
			
			if(intent!=null) {
				if(pendingRequestCode != 0) {
					activity.launchForResult(intent, pendingRequestCode);
				} else {
					activity.startActivity(intent);
				}
			} else if(sid != 0) {
				activity.openActivity(sid);
			}
		}
	}

	/**
	 * A missing change_flag means 0, no change. 1 refreshes nick and sign, 2 the avatar, and any
	 * other value both. The user is re-read first so the new values are used.
	 */
	private void applyChangeFlag(Intent data) {
		//与头像昵称界面连接
		int change_flag = data.getIntExtra("change_flag", 0);
		user = UserSession.CurrentFamilyCache.getCurrentUser();
		switch (change_flag) {
		case 0: //不改变
			break;
		case 1:
			refreshNickAndSign();
			break;
		case 2: //改变头像
			loadAvatar();
			break;
		default:
			loadAvatar();
			refreshNickAndSign();
			break;
		}
	}
	
	/*
	 * 来自页面反馈刷新
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 110:
			if(data!=null){
				try {
					// Exceptions while applying are printed, not rethrown.
					applyChangeFlag(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			break;
		}
	}
	
	/**
	 * 更新昵称和签名
	 */
	private void refreshNickAndSign()
	{
		// Each text is set only when it differs from what is shown.
		if (user != null) {
			if(user.getNickName() != null)
				if (!user.getNickName().equals(mNickTxt.getText())) {
					mNickTxt.setText(String.valueOf(user.getNickName()));
				}
			if(user.getSign() != null)
				if (!user.getSign().equals(mSignTxt.getText().toString())) {
					mSignTxt.setText(String.valueOf(user.getSign()));
				}
		}
	}
	
	/**
	 * 设置默认头像
	 */
	private void setDefaultAvatar() {
		
		
			// The tag is set to the boy drawable id for either gender, so later loadAvatar calls
			// skip the default and compare URLs against this string.
			mMeImageView.setTag(String.valueOf(R.drawable.boy)); 
			if (user.isGender()) {
				mMeImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.boy));
	
			} else {
				mMeImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.girl));
			}
		
	}
	
	/**
	 * 设置是否有未读消息
	 * @visible true 有，false 无
	 */
	private void setPointVisible(boolean visible) {
		// Uses GONE rather than INVISIBLE. The checks in updateNotifyCount and onClick treat any
		// state other than VISIBLE as no point.
		if (visible) {
			mImgPoint.setVisibility(View.VISIBLE);
		} else {
			mImgPoint.setVisibility(View.GONE);
		}
	}
	
}
