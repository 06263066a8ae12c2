/*
 * Runs the main screen: a ViewFlipper holds six tab pages, and the bottom buttons switch between
 * them through switchPage using one shared index (0 home, 1 hot circle, 2 life, 3 me, 4
 * intelligent home, 5 mall). That index is kept in mCurrentPage and saved with the instance state.
 * onInit sets up the views, registers a Handler with MessageReceiver, schedules the polling alarm,
 * starts push and adds a chat message listener, and onDestroy undoes most of these registrations.
 * onStart acts on intents from anniversary, push and chat notifications, clearing their markers so
 * each runs once. Incoming chat messages are filtered on a background task, and the family ids
 * that result drive the red-point updates.
 */
package com.syvovio.activity;

import com.syvovio.activity.anniversary.AnniversaryActivity;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.BBSView;
import cn.jpush.android.api.JPushInterface;

import com.syvovio.activity.family.JoinFamilyActivity;
import com.syvovio.activity.liferange.LifeRangeDetailActivity;
import com.syvovio.activity.util.AlarmUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.web.WebViewUrlActivity;
import com.syvovio.chat.ChatFamilyCircleActivity;
import com.syvovio.chat.ChatSessionManager;
import com.syvovio.chat.ConversationsActivity;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.config.PrefStore;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.network.NetworkUtil.RequestCallback;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.view.MainMallView;
import com.syvovio.mhome.R;
import com.syvovio.mvc.event.EventArgs;
import com.syvovio.service.PollingService;
import com.syvovio.service.task.receiver.LocationUploader;
import com.syvovio.service.task.receiver.MessageReceiver;
import com.syvovio.task.BackgroundTask;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类为首页，框架搭建
 */
public class MainActivity extends DataLoadingActivity implements OnClickListener {

	/**
	 * The life-circle page inside the flipper; it is looked up with findViewById instead of being
	 * injected, and it gets resume, pause and destroy calls for its web views.
	 */
	private MainLifeViewOpen mLifeView;
	/**
	 * Filled only by onDataChanged and read by handleInviteIntent, so only a bundle that arrives
	 * before onInit can trigger the invite jump.
	 */
	private Bundle mLaunchBundle;
	
	/** tab页面父布局 */
	@ViewInject(id = R.id.top_vf)
	private ViewFlipper mViewFlipper;
	/** 主页 */
	@ViewInject(id = R.id.family_view_new)
	private MainFamilyView mMainFamilyView;
	/** 头条页 */
	@ViewInject(id = R.id.hot_circle_view)
	private MainHotCircleView mMainHotCircleView;
	/** 智能家居页 */
	@ViewInject(id = R.id.intelligent_home_view)
	private MainIntelligentHomeView mMainIntelligentHomeView;
	/** 生活圈 */
	private MainLifeView mFamilyManager;
	/** 我页 */
	@ViewInject(id = R.id.meview)
	private MainMeView mMainMeView;
	/** 商城页 */
	@ViewInject(id = R.id.mall_view)
	private MainMallView mMainMallView;
	/** 底部菜单按钮：首页 */
	@ViewInject(id = R.id.bm_btn_home)
	private ImageButton bmBtnHome;
	/** 底部菜单按钮：头条 */
	@ViewInject(id = R.id.bm_btn_hot_circle)
	private ImageButton bmBtnHotCircle;
	/** 底部菜单按钮：生活圈 */
	@ViewInject(id = R.id.bm_btn_life)
	private ImageButton bmBtnLife;
	/** 底部菜单按钮：+ */
	@ViewInject(id = R.id.bm_btn_add)
	private ImageButton bmBtnAdd;
	/** 底部菜单按钮：智能家居 */
	@ViewInject(id = R.id.bm_btn_intelligentHome)
	private ImageButton bmBtnIntelligentHome;
	/** 底部菜单按钮：我 */
	@ViewInject(id = R.id.bm_btn_me)
	private ImageButton bmBtnMe;
	/** 底部菜单按钮：商城 */
	@ViewInject(id = R.id.bm_btn_mall)
	private ImageButton bmBtnMall;

	/**
	 * Index of the page last chosen through a show method; onResume and onPause use the value 5 to
	 * pass lifecycle calls to the mall view, and it is saved in onSaveInstanceState.
	 */
	private int mCurrentPage;
	private AddWindow mAddWindow;
	/**
	 * Set only by showHotCirclePage and cleared on every bottom click; for request codes 11101 and
	 * 11102, onActivityResult uses it to choose between returning to hot circle (1) and life (2).
	 */
	private boolean mFromHotCircle = false;
	@ViewInject(id = R.id.img_me_point)
	private ImageView mImgMePoint;
	@ViewInject(id = R.id.img_family_chat_point)
	private ImageView mImgNotifyPointChat;

	/**
	 * bmBtnAdd is left out because it opens a popup and has no flipper page.
	 */
	private List<ImageButton> mTabButtons = new ArrayList<ImageButton>();
	
	@Override
	public void onDataChanged(EventArgs e) {
		// Payloads that are not a Bundle are ignored, and the previous bundle is kept.
		if (Bundle.class.isInstance(e.getData())) {
			mLaunchBundle = (Bundle) e.getData();
		}
	}

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		
		this.initViews();

		this.initServices();
		
		handleInviteIntent();
		
		JPushInterface.init(this);//开启极光推送
		// This listener is removed again in onDestroy; the activity must not receive messages
		// after it is gone.
		EMClient.getInstance().chatManager().addMessageListener(mMessageListener);

	}

	/**
	 * 通过微信邀请启动且当前没有家庭时，跳转到加入家庭页面
	 */
	private void handleInviteIntent() {
		// Example: with action "WXEntryActivity_invite_by_wx" and no current family,
		// JoinFamilyActivity opens with all the launch extras; if a family already exists, nothing
		// happens.
		if (mLaunchBundle != null
				&& "WXEntryActivity_invite_by_wx".equals(mLaunchBundle.getString("action"))
				&& UserSession.CurrentFamilyCache.getCurrentFamily() == null) {
			Intent intent = new Intent(this, JoinFamilyActivity.class);
			intent.putExtras(mLaunchBundle);
			startActivity(intent);
		}
	}

	/**
	 * 初始化views
	 */
	private void initViews() {
		//主页和我页
		mMainFamilyView.attach(this);
		// updateMePointVisibility sets the red dot itself and also returns the flag that the me
		// view receives.
		mMainMeView.initialize(this, updateMePointVisibility());
		//智能家居
		mMainIntelligentHomeView.attach(this);
		//头条
		mMainHotCircleView.init(this);
		//生活圈
		mLifeView = (MainLifeViewOpen) findViewById(R.id.life_view);
		mLifeView.setActivity(this);
		//商城
		mMainMallView.attachActivity(this);
		//生活圈的聊天红点（不显示，只记录）
		mFamilyManager = new MainLifeView(this, null);
		// This view is not in the layout; injecting its annotated fields lets it track chat red
		// points and the settings checked in mMessageListener.
		ViewInjector.getInstance().injectViewGroup(mFamilyManager);
		mFamilyManager.setActivity(this);
		//底部按钮布局
		bmBtnHome.setOnClickListener(this);
		bmBtnMe.setOnClickListener(this);
		bmBtnLife.setOnClickListener(this);
		bmBtnAdd.setOnClickListener(this);
		bmBtnIntelligentHome.setOnClickListener(this);
		bmBtnHotCircle.setOnClickListener(this);
		bmBtnMall.setOnClickListener(this);
		
		// The order must match the indexes used by the show*Page methods (0 home, 1 hot circle, 2
		// life, 3 me, 4 intelligent home, 5 mall), because switchPage uses one index for both the flipper
		// and this list.
		mTabButtons.add(bmBtnHome);
		mTabButtons.add(bmBtnHotCircle);
		mTabButtons.add(bmBtnLife);
		mTabButtons.add(bmBtnMe);
		mTabButtons.add(bmBtnIntelligentHome);
		mTabButtons.add(bmBtnMall);

		bmBtnLife.setSelected(true);//生活图标为选中状态
		// showLifePage also sets mCurrentPage to 2, which makes life the default page.
		this.showLifePage();//生活圈为默认选中的内容

		Intent intent = getIntent();
		boolean check = intent.getBooleanExtra("mall_display", false);//监听到mall_display为true时，跳转到商城页
		// Runs after the life page is shown, so the mall becomes both the displayed page and
		// mCurrentPage 5.
		if (check)
			showMallPage();

		showGuideIfFirstEnter();
		mMainFamilyView.refresh();

	}

	/**
	 * 首次进入时显示程序介绍
	 */
	private void showGuideIfFirstEnter() {
		PrefStore prefStore = getApp().getStorage();
		// A missing key defaults to true, so the guide appears on the first run.
		if (prefStore.get("first_enter", true))
			try {
				final Dialog dialog = new Dialog(this,
						R.style.dialog_fullscreen);
				dialog.setContentView(R.layout.main_guide);
				RelativeLayout layout = (RelativeLayout) dialog
						.findViewById(R.id.dialog_guide);
				// Drawable alpha ranges from 0 to 255, so 80 leaves the guide backdrop mostly
				// transparent.
				layout.getBackground().setAlpha(80);
				ImageView imageView = (ImageView) dialog
						.findViewById(R.id.guide_img);
				imageView.setBackgroundResource(R.drawable.guide_img);
				layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
				
				// The flag is written only after show() succeeds; an exception skips the write,
				// and the guide is tried again on the next launch.
				prefStore.put("first_enter", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onClick(View view) {
		view.setClickable(false);
		// Cleared here so that only the hot circle tab sets it again.
		mFromHotCircle = false;

		switch (view.getId()) {
		case R.id.bm_btn_life:
			showLifePage();
			break;
		case R.id.bm_btn_hot_circle:// 头条
			showHotCirclePage();
			break;
		case R.id.bm_btn_mall:// 商城
			showMallPage();
			break;
		case R.id.bm_btn_intelligentHome:// 智能家居
			showIntelligentHomePage();
			break;
		case R.id.bm_btn_add:// 加号
			showAddPage(view);
			break;
		case R.id.bm_btn_home:// 主页
			showHomePage();
			break;
		case R.id.bm_btn_me:// 我页
			showMePage();
			break;
		default:
			break;
		}
		view.setClickable(true);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * 切换到底部tab选中的页面
	 * @param position
	 */
	private void switchPage(final int position) {
		// Choosing the page already displayed does nothing. Example: on life (2), pressing me
		// deselects button 2, selects button 3 and shows child 3. A position outside 0–5 throws
		// from the list, and the show methods catch that.
		int cur = mViewFlipper.getDisplayedChild();
		if (position != cur) {
			mTabButtons.get(cur).setSelected(false);
			mTabButtons.get(position).setSelected(true);
			mViewFlipper.setDisplayedChild(position);
		}
	}

	/**
	 * 在当前页面上展示加号弹出窗口
	 * @param anchor
	 */
	private void showAddPage(View anchor) {
		// The popup is built once, sized to the screen and reused, and it is anchored to whichever
		// page is displayed at the moment.
		if (mAddWindow == null) {
			mAddWindow = new AddWindow(this);
			mAddWindow.setSizeToScreen();
		}
		View view = this.mViewFlipper.getCurrentView();
		mAddWindow.showAddWindow(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 110 is forwarded to the me view only while that page is displayed.
		if (this.mMainMeView == this.mViewFlipper.getCurrentView()
				&& requestCode == 110) {
			mMainMeView.handleActivityResult(requestCode, resultCode, data);
		}
		
		if (requestCode == 10719
				&& resultCode == RESULT_OK) {
			mMainFamilyView.handleIntent(data);
		} else if (requestCode == 1011 || requestCode == 1012){
			// 无需处理
		}else if(requestCode==1041){
			this.mMainIntelligentHomeView.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 11102 || requestCode == 11101) {
			// These branches call switchPage directly, so mCurrentPage keeps its earlier value
			// even though the displayed page changes.
			if (this.mFromHotCircle) {
				switchPage(1);
				mMainHotCircleView.init(this);
			} else {
				mLifeView.handleActivityResult(requestCode, resultCode, data);
				switchPage(2);
				mLifeView.setActivity(this);
			}
		}

	}
	
	/**
	 * 展示“主页”页面
	 */
	private void showHomePage() {
		try {
			this.mCurrentPage = 0;
			switchPage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 展示“我”页面
	 */
	private void showMePage() {
		try {
			this.mCurrentPage = 3;
			switchPage(3);
			// The user data is reloaded each time the me page is shown.
			mMainMeView.refreshUser();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 展示生活圈页面
	 */
	private void showLifePage() {
		try {
			this.mCurrentPage = 2;
			switchPage(2);
			mLifeView.loadUser();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 展示商城页面
	 */
	private void showMallPage() {
		try {
			this.mCurrentPage = 5;
			switchPage(5);
			// The mall gets onResume when it is shown; after that, onResume and onPause reach it
			// only while mCurrentPage is 5.
			mMainMallView.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 展示“智能家居”页面
	 */
	private void showIntelligentHomePage() {
		try {
			this.mCurrentPage = 4;
			switchPage(4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 展示头条页面
	 */
	private void showHotCirclePage() {
		try {
			mFromHotCircle = true;
			this.mCurrentPage = 1;
			switchPage(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mLifeView.resumeWebViews();
		if (mCurrentPage == 5) {
			mMainMallView.onResume();
		}
		if(mMainFamilyView != null){
			// counter is applied to the family view and then reset to 0, so each count is applied
			// once.
			mMainFamilyView.handleUpdate(counter);
			counter = 0;
		}
	}

	@Override
	public void onNetworkChanged(RequestCallback result) {
		if (mMainFamilyView != null) {
			// The page reloads on a network change only if its first load never completed.
			if (!mMainFamilyView.hasLoaded()) {
				mMainFamilyView.refresh();
			}
		}
	}

	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with resumeWebViews in onResume.
		this.mLifeView.pauseWebViews();
		if (mCurrentPage == 5) {
			mMainMallView.onPause();
		}
	}

	/**
	 * 初始化程序后台用到的各种服务
	 */
	private void initServices() {
		try {
			// 注册接收消息的Handler
			 MessageReceiver.getInstance().setHandler(mHandler);
			// 初始化位置上报程序
			LocationUploader.getInstance().setAppConfig(
					UserSession.CurrentFamilyCache.getAppConfig());
			// 开启纪念日的后台轮询服务
			com.syvovio.activity.util.AlarmUtils.scheduleRepeatingService(
					this,
					65,
					PollingService.class,
					this.getString(R.string.AlarmAnniServiceNotify));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// An exception here skips the remaining cleanup steps, but super.onDestroy below still
			// runs.
			EMClient.getInstance().chatManager().removeMessageListener(mMessageListener);
			mMainFamilyView.onDestroyView();
			this.mLifeView.destroyViews();
			mMainMallView.onDestroy();

			// Clearing the handler stops MessageReceiver from posting to this activity after it is
			// destroyed.
			MessageReceiver.getInstance().setHandler(null);

			AlarmUtils.cancelPollingService(this, PollingService.class,
					this.getString(R.string.AlarmAnniServiceNotify));

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("MainActivity", e.getLocalizedMessage());
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	@Override
	public void onBackPressed() {
		if (this.mAddWindow != null && this.mAddWindow.isShowing()) {
			this.mAddWindow.close();
		} else {
			// Moving the task to the back keeps this activity alive instead of finishing it.
			moveTaskToBack(true);
		}
	}

	/**
	 * 处理纪念日、推送和聊天通知的跳转
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The anniversary handler runs first and clears the intent action on a match, so the
		// notification handler then matches nothing for that intent.
		handleAnniversaryAction();
		handleNotificationAction();
		handleChatNotification();
	}

	/**
	 * 推送通知页面初始化后的后操作
	 */
	private void handleNotificationAction() {
		try {
			// 清除通知消息的通过Notification
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// This notification is cancelled every time, whatever the action is.
			notificationManager.cancel(R.string.MessageServiceNotify);

			String action = this.getIntent().getAction();

			if (this.getString(R.string.MessageServiceNotify).equals(action)) {
				this.showMePage();
				mMainMeView.updateNotifyCount(-1);
			} else if (this.getString(R.string.jpush_open_web)
					.equals(action)) {
				Intent intent = new Intent(this, WebViewUrlActivity.class);
				// Missing extras throw a NullPointerException, which the catch block handles by
				// clearing the action.
				intent.putExtra("url", this.getIntent().getExtras().getString("URL"));
				startActivity(intent);
			} else if(this.getString(R.string.jpush_open_lc_circle).equals(action)){
				String url = this.getIntent().getExtras().getString("URL");
				this.showLifePage();
				mLifeView.showGroupPage();
				Intent i = new Intent(this, LifeRangeDetailActivity.class);
				i.putExtra("url", url);
				BBSView album = new BBSView();
				album.setID(this.getIntent().getExtras().getInt("TID"));
				album.setCID(this.getIntent().getExtras().getInt("CID"));
				i.putExtra("BBSView", album);
				startActivity(i);
			}else if(this.getString(R.string.jpush_open_lc_recommend).equals(action)){
				String url = this.getIntent().getExtras().getString("URL");
				this.showLifePage();
				mLifeView.showRecommendPage();
				Intent i = new Intent(this, LifeRangeDetailActivity.class);
				i.putExtra("url", url);
				BBSView album = new BBSView();
				album.setID(this.getIntent().getExtras().getInt("TID"));
				album.setCID(this.getIntent().getExtras().getInt("CID"));
				i.putExtra("BBSView", album);
				startActivity(i);
			}else if(this.getString(R.string.jpush_open_location).equals(action)){
				String poi_name = this.getIntent().getExtras().getString("POI_NAME");
				Double longitude = this.getIntent().getExtras().getDouble("LONGITUDE",0.0);
				Double latitude = this.getIntent().getExtras().getDouble("LATITUDE",0.0);
				// Missing coordinates default to 0.0. Example: latitude 31.2, longitude 121.5 and
				// name "Park" give "geo:31.2,121.5,Park".
				Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "," + poi_name);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else if(this.getString(R.string.jpush_open_third_app).equals(action)){
				ArrayList<String> packages = this.getIntent().getExtras().getStringArrayList("THIRD_APP");
				for(String pn:packages){
				}
				
			}
			this.getIntent().setAction(null);// 将数据清空，避免点击Activity的回退按钮再次处理message
		} catch (Exception e) {
			e.printStackTrace();
			// The action is cleared on failure as well, so a failing notification is not retried
			// on the next onStart.
			this.getIntent().setAction(null);
		}
	}
	/**
	 * 纪念日页面初始化后的操作
	 */
	private void handleAnniversaryAction() {
		try {
			String action = this.getIntent().getAction();

			if (this.getString(R.string.AlarmAnniServiceNotify)
					.equals(action)) {
				// 清除通知消息的通过Notification
				NotificationManager notificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.string.AlarmAnniServiceNotify);

				this.startActivity(new Intent(this, AnniversaryActivity.class));

				this.getIntent().setAction(null); // 将action清空，避免点击Activity的回退按钮再次处理message
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 聊天消息的通知页的页面跳转处理
	 */
	private void handleChatNotification(){
		// Only a positive family id leads anywhere. A match with the current family opens the
		// family circle chat; any other id opens the conversation list with that id.
		if("from_chat_notification".equals(this.getIntent().getStringExtra("action"))){
			int familyId = this.getIntent().getIntExtra("attr_inFamilyID", 0);
			if(familyId > 0){
				//判断消息是否属于当前家庭
				if(UserSession.CurrentFamilyCache.getCurrentFamily() != null && UserSession.CurrentFamilyCache.getCurrentFamily().getID() == familyId){
					Intent intent = new Intent(this, ChatFamilyCircleActivity.class);
					this.startActivity(intent);
				}else{
					Intent intent = new Intent(this, ConversationsActivity.class);
					intent.putExtra("attr_inFamilyID", familyId);
					this.startActivity(intent);
				}
			}
		}
		// Both extras are removed every time, so a later onStart does not repeat the jump.
		this.getIntent().removeExtra("action");
		this.getIntent().removeExtra("attr_inFamilyID");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mCurrentPage uses the same 0–5 indexes as switchPage.
		outState.putInt("page", this.mCurrentPage);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int page = savedInstanceState.getInt("page");
		// getInt returns 0 when no value is saved, so both a saved home page and a missing value
		// keep the page chosen during onInit.
		if (page != 0) {
			switch (page) {
			case 0:
				this.showHomePage();
				break;
			case 1:
				this.showHotCirclePage();
				break;
			case 2:
				this.showLifePage();
				break;
			case 3:
				this.showMePage();
				break;
			case 4:
				this.showIntelligentHomePage();
				break;
			case 5:
				this.showMallPage();
				break;
			default:
				break;
			}
		}
	}

	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("MyHandler===msg.what==>>>>" + msg.what);
			switch (msg.what) {
			case R.string.new_notify:
				try {
					// msg.obj must be an Integer count; a null or different object fails this
					// cast, and the dot stays as it was.
					int num = (Integer) msg.obj;
					mImgMePoint.setVisibility(View.VISIBLE);
					mMainMeView.updateNotifyCount(num);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.string.family:
				if(mMainFamilyView != null){
					// arg1 carries the count passed to the family view, the same path onResume
					// uses with counter.
					int communique = msg.arg1;
					mMainFamilyView.handleUpdate(communique);
				}
				break;
			default:
				break;
			}
		}

	}

	private boolean updateMePointVisibility() {
		boolean isVisible;
		// The stored notification count under the AppConfig key decides the dot; any nonzero count
		// shows it.
		int num = getApp().selectStorage(0)
				.get(AppConfig.getInstance().getNotifyKey(), 0);
		if (num != 0) {
			isVisible = true;
			mImgMePoint.setVisibility(View.VISIBLE);
		}else{
			mImgMePoint.setVisibility(View.GONE);
			isVisible = false;
		}
		return isVisible;
	}
	
	
	/**
	 * Lets other views show or hide the me dot directly.
	 */
	public void setMePointVisibility(int visibility){
		mImgMePoint.setVisibility(visibility);
	}

	/**
	 *  消息Handler 用于刷新页面
	 */
	private Handler mHandler = new MessageHandler();
	
	EMMessageListener mMessageListener = new EMMessageListener() {

		@Override
		public void onMessageReceived(final List<EMMessage> list) {
			
			// Each batch of messages is filtered off the main thread; the result is a list of
			// family ids without duplicates, which onPostExecute uses for red points.
			new BackgroundTask<Void, Integer, ArrayList<Integer>>(){

				@Override
				@SuppressLint("UseSparseArrays")
				protected ArrayList<Integer> doInBackground(Void... p) {
					ArrayList<Integer> outMessages = null;
					
					// With no mFamilyManager the task returns null, and onPostExecute does
					// nothing.
					if(mFamilyManager != null){
						outMessages = new ArrayList<Integer>();
						EMConversation conver = null;
						int index = 0;
						
						for(EMMessage message:list){
							int familyId = message.getIntAttribute("attr_inFamilyID", 0);
							String key = ToastUtil.getSettingKey(String.valueOf(familyId),message.getFrom(),getString(R.string.appset_singlechat_block));
							AppSetting appSetting = UserSession.CurrentFamilyCache.getAppConfig().getAppSettings(key);
							// A message is dropped when a block setting for this family and sender
							// exists, is true and belongs to the same family. It is removed from
							// its conversation and left out of the result.
							if(appSetting != null && familyId > 0 && appSetting.getBooleanValue() && 
									appSetting.getFamilyID() == familyId){
								if(message.getChatType() == EMMessage.ChatType.Chat){  
									conver = EMClient.getInstance().chatManager().getConversation(message.getFrom());  
								}else if(message.getChatType() == EMMessage.ChatType.GroupChat){  
									conver = EMClient.getInstance().chatManager().getConversation(message.getTo());  
								}  
								if (conver != null) {
									conver.removeMessage(message.getMsgId());
									Logger.logError(this, "===============>delete the msg");
								}
								continue;
							}
							// When isSettingDisabled returns true for the family's appset_lf_chat
							// setting, the message goes to the notifier and its family id is
							// collected once. Example: ids 5, 5, 7 give [5, 7].
							if (mFamilyManager.isSettingDisabled(String.valueOf(familyId), R.string.appset_lf_chat)) {
								ChatSessionManager.getInstance().getNotifier().onNewMsg(message);
								boolean isHave = false;
								for(Integer familyID:outMessages){
									// Comparing an Integer with an int unboxes it, so values are
									// compared and not references.
									if(familyID == familyId){
										isHave = true;
										break;
									}
								}
								
								if(!isHave){
									outMessages.add(familyId);
								}
								index++;
							}
						}

					}
					
					return outMessages;
				}
				
				@Override
				protected void onPostExecute(ArrayList<Integer> result) {
					super.onPostExecute(result);
					// The listeners and the red points are updated only when at least one family
					// id was collected.
					if(result != null && result.size() > 0 && mFamilyManager != null){
						ChatSessionManager.getInstance().notifyListeners(result);
						mFamilyManager.updateRedPoints(result);
						mMainFamilyView.setRedPointVisible(View.VISIBLE);
					}
				}
				
			}.execute();
		}

		@Override
		public void onCmdMessageReceived(List<EMMessage> list) {
			//空实现
		}

		@Override
		public void onMessageReadAckReceived(List<EMMessage> list) {
			//空实现
		}

		@Override
		public void onMessageDeliveryAckReceived(List<EMMessage> list) {
			//空实现
		}

		@Override
		public void onMessageChanged(EMMessage emMessage, Object o) {
			//空实现
		}
	};
}
