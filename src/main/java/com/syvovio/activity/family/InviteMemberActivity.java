/*
 * Lets a user invite others into a family by searching accounts, picking contacts, or sharing an
 * invitation through the WeChat and QQ SDKs. A search sends the normalized keyword to the account
 * server 20 results at a time. Each reply is stored in users and then copied into members, leaving
 * out the logged-in user, for the list adapter. Pulling up the list fetches the next page, which
 * is appended only when the list's load-more callback fires. Invite results come back through
 * onActivityResult, and a success flag is passed back to the caller whenever the screen closes.
 */
package com.syvovio.activity.family;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;

import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.liferange.MemberRelationActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.common.file.CacheDirUtil;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InviteMemberActivity extends DataLoadingActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLoadMoreListener {
	@ViewInject(value = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;// 标题栏
	@ViewInject(value=R.id.edit_invite_member)
	private EditText mEditText;
	@ViewInject(value=R.id.list_search_member)
	private PullToRefreshListView mListView;//搜索成员列表
	@ViewInject(value=R.id.list_search_null)
	private TextView mNullText;
	/**
	 * Rows shown by the adapter, built from users minus the current user; the same list object is
	 * shared with memberAdapter, so appending here and notifying updates the screen.
	 */
	private ArrayList<InviteCandidate> members;
	private MemberAdapter memberAdapter; // 适配器
	/**
	 * Keyword of the last successful search; shouldSearch compares against it to decide between a
	 * new search, the next page, or nothing.
	 */
	private String lastKeyword = "";
	private String keyword = "";
	/**
	 * Zero-based page of 20 results; the request offset is pageIndex * 20, so page 2 starts at
	 * result 40.
	 */
	private int pageIndex = 0;
	/**
	 * Raw results of the most recent request, read later by updateMemberList.
	 */
	private List<User> users;
	private AccountAsyncApi accountApi = (AccountAsyncApi) ApiServerProvider.ApiClientFactory
			.getInstance().getServer(
					ApiServerProvider.ServerType.CHCARE_ACCOUNT_SERVER);
	private int familyType = 0;
	/**
	 * Request code for the search screen when familyType is 1; onActivityResult matches it through
	 * the literal 1021.
	 */
	private final int requestCode = 1021;
	/**
	 * Set from the search screen's result and reported back to the caller by saveInviteResult.
	 */
	private boolean inviteSuccess = false;
    private IWXAPI wxApi;
    private Tencent tencent;
    /**
     * Local path of the cached launcher icon, used as the QQ share thumbnail.
     */
    private String iconPath;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);

		// Views are wired before the share SDK clients are created; the list starts in
		// manual-refresh mode, so pull-up paging stays off until a search has run.
		initView();
        cacheIcon();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
        getApplicationContext());
	}

	private void initView(){
		titleLayout.getmTitleView().setText(R.string.invite_member);
        mListView.setEmptyView(mNullText);
        familyType = getIntent().getIntExtra("family_type", 0);
		mEditText.setOnClickListener(this);
		titleLayout.getmBtnBack().setOnClickListener(this);
		findViewById(R.id.edit_invite_member).setOnClickListener(this);
		findViewById(R.id.rela_invite_member_address_list).setOnClickListener(this);
        findViewById(R.id.rela_invite_member_weixin).setOnClickListener(this);
        findViewById(R.id.rela_invite_member_qq).setOnClickListener(this);
        setManualRefreshMode();
        mListView.setOnRefreshListener(this);
		// Removes the drawable from the end loading layout, the one pull-up paging uses.
		mListView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
	}

    /**
     * 加载icon到缓存中去
     */
    private void cacheIcon(){
        // The icon is written once into a cache subdirectory and reused on later launches, because
        // the file is only created when it does not already exist.
        final File dir = CacheDirUtil.getDir(this, "icontmp");			// 获取缓存icon文件
        if (dir != null && !dir.exists()) {
            dir.mkdir();
        }
        final File file = new File(dir, "icontempimg.png"); 		// 输出成png图片格式
        if(!file.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.outHeight = 96; 			// 输出图片高度96像素
            options.outWidth = 96; 				// 输出图片宽度96像素
            Bitmap bitmap = null;
            FileOutputStream fos = null;
            try {
                // 获取icon图标
                bitmap = BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon);
                fos = new FileOutputStream(file);	// 生成icon图标缓存
                // PNG at quality 100; once the file is written, the bitmap is only needed to
                // produce it, so it is recycled in the finally block.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        // The path is stored even when writing fails, and shareToQQ passes it on as imageLocalUrl.
        this.iconPath = file.getPath();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btnback:
			finish();
			break;
		case R.id.edit_invite_member:
			Intent intent = new Intent(this, SearchUserActivity.class);
            // With familyType 1 the family id is passed along and the search screen is started for
            // a result, so its invite_success flag can reach onActivityResult; otherwise it opens
            // without a result.
            if (familyType == 1) {
				intent.putExtra("family_type", familyType);
				intent.putExtra("family_id", getIntent().getIntExtra("family_id", 0));
				startActivityForResult(intent, requestCode);
            } else {
				startActivity(intent);
            }
			break;
		case R.id.btn_invite_member_search:
			// searchMembers reads and normalizes the edit text again, so this value is overwritten
			// there.
			keyword = mEditText.getText().toString();
			searchMembers(false);
			break;
            case R.id.rela_invite_member_weixin://微信邀请
            // Sharing to WeChat goes ahead only when the app is installed and supports the API;
            // otherwise a toast explains which check failed.
            if(isWeixinAvailable()) {
                shareToWeixin();
            }
            break;
            case R.id.rela_invite_member_qq://qq邀请
                shareToQQ();
                break;
		case R.id.rela_invite_member_address_list:
			intent = new Intent(this,ContactActivity.class);
			intent.putExtra("familyID", getIntent().getIntExtra("family_id", 0));
			intent.putExtra("familyType", familyType);
			startActivity(intent);
			break;
		}
	}

    /**
     * Returns false and shows one toast when WeChat is missing or too old; the missing-app check
     * runs first, so an absent app never also shows the update message.
     */
    private boolean isWeixinAvailable() {
        boolean isValidate = true;
        //判断是否安装微信
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, R.string.install_wx, Toast.LENGTH_SHORT).show();
            isValidate = false;
        } else if (!wxApi.isWXAppSupportAPI()) {
            //判断是否支持微信
            Toast.makeText(this, R.string.update_wx, Toast.LENGTH_SHORT).show();
            isValidate = false;
        }
        if (!wxApi.isWXAppInstalled() || !wxApi.isWXAppSupportAPI()) {
            isValidate = false;
        }
        return isValidate;
    }

    private void shareToWeixin() {
        // When no current family is cached the id stays 0 and is still put into the invitation
        // text.
        int familyId = 0;
        if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
            familyId = UserSession.CurrentFamilyCache.getCurrentFamily().getID();
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.syvovio.mhome";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getResources().getString(R.string.app_name);
        msg.description = getResources().getString(R.string.wx_invite_msg,
                String.valueOf(familyId));
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession; // 发送到微信会话
        wxApi.sendReq(req);
    }

    private void shareToQQ() {
        int familyId = 0;
        if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
            familyId = UserSession.CurrentFamilyCache.getCurrentFamily().getID();
        }
        Bundle params = new Bundle();
        params.putString("title", getResources().getString(R.string.wx_invite_title));// 标题
        // familyType 0 uses the first invite text and any other value uses the second; both are
        // filled with the family id.
        params.putString("summary",
                getResources().getString(this.familyType == 0 ? R.string.wx_invite_msg : R.string.wx_invite_msg2,
                        String.valueOf(familyId)));// 摘要
        params.putString("imageLocalUrl", this.iconPath);// 缩略图
        params.putString("targetUrl", "http://a.app.qq.com/o/simple.jsp?pkgname=com.syvovio.mhome"); // 点击后跳转URL
        // The listener only logs the outcome; the result reaches it through the
        // tencent.onActivityResult call in onActivityResult.
        tencent.shareToQQ(this, params, new IUiListener() {
            @Override
            public void onError(UiError uiError) {
                Logger.logDebug(this, "onError");
            }
            @Override
            public void onComplete(Object o) {
                Logger.logDebug(this, "onComplete");
            }
            @Override
            public void onCancel() {
                Logger.logDebug(this, "onCancel");
            }
        });
    }

	/**
	 * 搜索用户
	 * @param loadMore 是否为加载更多
	 */
	private void searchMembers(final boolean loadMore) {
		if (!loadMore) {
			// A fresh search re-enables pull-up paging, and the reply later switches it off again
			// when fewer than 20 results come back.
			setPullUpMode();
		}
		keyword = StringUtils.normalize(mEditText.getText().toString().trim());
		// shouldSearch also sets pageIndex, so it must run before the offset is computed for the
		// request.
		if (shouldSearch(keyword, lastKeyword, loadMore)) {
			if(!loadMore){
				showLoadingDialog();
			}
			// Example: keyword "tom", first search page 0 fetches results 0 to 19; a pull-up makes
			// pageIndex 1 and fetches results 20 to 39.
			accountApi.searchUsersAsync(keyword, pageIndex * 20, 20, new FamilySaveHandler<String>() {
				@Override
				public String parseResponse(ResponseBean<?> response, ApiRequest request) {
					if (response != null) {
						if (response.getState() >= 0) {
							users = (List<User>) response.getData();
							// Load-more results are only stored in users here. They are appended
							// to the list later, once the refresh completes and
							// onLoadMore calls updateMemberList(true).
							if (loadMore && users.isEmpty()) {
								Toast.makeText(InviteMemberActivity.this, R.string.pull_refresh_no_more_info, Toast.LENGTH_SHORT).show();
								setManualRefreshMode();
							} else {
								// A short page means there are no more results, so paging is
								// turned off; for a full page pull-up stays enabled for the next
								// request.
								if (users.size() < 20) {
									setManualRefreshMode();
									if (loadMore) {
										mListView.setOnLoadMoreListener(InviteMemberActivity.this);
									} else {
										updateMemberList(false);
									}
								} else {
									if (loadMore) {
										mListView.setOnLoadMoreListener(InviteMemberActivity.this);
									} else {
										updateMemberList(false);
									}
								}
							}
							// Updated only for a non-negative state, so a failed search for a new
							// keyword is treated as new again next time.
							lastKeyword = keyword;
						}
					}
					// Runs for every reply, including null or failed ones, so the pull indicator
					// and the loading dialog are always cleared.
					mListView.onRefreshComplete();
					dismissLoadingDialog();
					return null;
				}
			});
		}
	}
	
	/**
	 * Decides whether to send a request and sets pageIndex: an empty keyword resets to page 0 and
	 * shows a hint; a new keyword on a plain search starts at page 0; a load-more moves to the
	 * next page; the same keyword searched again without load-more sends nothing.
	 */
	private boolean shouldSearch(String newKeyword, String lastKeyword, boolean loadMore) {
		if (newKeyword.equals("")) {
			pageIndex = 0;
			ToastUtil.show(R.string.toast_invite_member);
			return false;
		}
		if (!newKeyword.equals(lastKeyword)) {
			if (!loadMore) {
				pageIndex = 0;
				return true;
			} else {
				pageIndex++;
				return true;
			}
		} else {
			if (loadMore) {
				pageIndex++;
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Tencent SDK first so the QQ share callback can run, then the
		// codes this screen uses are handled.
		tencent.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 573:
			// Both 100 and 1201 mark the named row invited, differing only in the toast; 110 only
			// shows a failure toast. Both expect data with a userName extra and an existing
			// memberAdapter.
			if (resultCode == 100||resultCode==1201) {
				Bundle extras = data.getExtras();
				String username = extras.getString("userName");
				memberAdapter.markInvited(username, true);
				memberAdapter.notifyDataSetChanged();
				ToastUtil.show(resultCode == 100 ? R.string.toast_invite_success : R.string.invite_success);
			}
			else if(resultCode == 110){
				ToastUtil.show(R.string.toast_invite_fail);
			}
			break;
		case 1021:
			if(resultCode==RESULT_OK){
				// Stored rather than returned now; it is reported to the caller when the screen
				// closes.
				inviteSuccess = data.getBooleanExtra("invite_success", false);
			}
			break;
		}
		
	}
	
	@Override
	public void finish() {
		// setResult must run before super.finish so the caller receives the flag.
		saveInviteResult();
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		saveInviteResult();
		super.onBackPressed();
	}
	
	/**
	 * Sets a result only on success; otherwise the caller receives whatever result was set before,
	 * if any. Repeating the call, as when back press leads to finish, writes the same result
	 * again.
	 */
	private void saveInviteResult(){
		if(inviteSuccess){
			Intent intent = new Intent();
			intent.putExtra("invite_success", inviteSuccess);
			setResult(RESULT_OK, intent);
		}
	}

	

	/**
	 * 显示用户
	 * @param loadMore 是否为加载更多
	 */
	private void updateMemberList(boolean loadMore) {
		// A plain search clears the list, sets the empty-view text and builds a new adapter; a
		// load-more appends to members and notifies the adapter built by an earlier plain search.
		if(members==null){
			members=new ArrayList<InviteCandidate>();
		}
		if(!loadMore){
			// The adapter is detached first, so an empty result leaves no adapter and the empty
			// view shows the search_null text.
			mListView.setAdapter(null);
			mNullText.setText(R.string.search_null);
			members.clear();
			if(users != null && !users.isEmpty()){
				for(User u : users){
					// Rows are excluded by ID, so the logged-in user never appears as someone to
					// invite.
					if(u.getID() != UserSession.CurrentFamilyCache.getCurrentUser().getID()){//排除当前登录的用户
						InviteCandidate candidate=new InviteCandidate(u);
						members.add(candidate);
					}
				}
				memberAdapter = new MemberAdapter(this, members, getApp());
				mListView.setAdapter(memberAdapter);
			}
		}else{
			if(users != null && !users.isEmpty()){
				for(User u : users){
					if(u.getID() != UserSession.CurrentFamilyCache.getCurrentUser().getID()){//排除当前登录的用户
						InviteCandidate candidate=new InviteCandidate(u);
						members.add(candidate);
					}
				}
				memberAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 每个邀请用户的数据模型
	 */
	private class InviteCandidate{
		/**
		 * The account shown in the row; its name is the key markInvited matches on.
		 */
		public User user;
		/**
		 * Once true, the row's button shows the already-invited state and can no longer be
		 * clicked.
		 */
		public boolean invited;
		
		public InviteCandidate(User user) {
			this.user = user;
			invited = false;
		}
	}
	
	/***
	 * 个人信息
	 */
	private class MemberAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<InviteCandidate> items;
		private ImageLoader imageLoader;
		private DisplayImageOptions options = BitmapUtils.buildDisplayOptions(
				-1, true);

		public MemberAdapter(Context context,
				ArrayList<InviteCandidate> items, CHApplication mChc) {
			super();
			this.context = context;
			this.items = items;
			this.imageLoader = ImageLoader.getInstance();
		}
		
		@Override
		public Object getItem(int position) {
			return getMember(position);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		public InviteCandidate getMember(int position) {
			return items.get(position);
		}
		
		/**
		 * Only the first row whose user name matches is changed; if no row matches, nothing
		 * happens.
		 */
		public void markInvited(String userName, boolean invited) {
			for (InviteCandidate member : items) {
				if (userName.equals(member.user.getName())) {
					member.invited = invited;
					break;
				}
			}
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final InviteCandidate candidate = items.get(position);
			// Recycled rows keep their holder in the view tag, so the child views are looked up
			// only once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_search_member, null);
				holder.inviteButton = (Button) convertView
						.findViewById(R.id.btn_invite_join);
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.img_user_photo);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.txt_user_name);
				holder.nicknameText = (TextView) convertView
						.findViewById(R.id.txt_user_nickname);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameText.setText(candidate.user.getName());
			if (candidate.user.getNickName() == null || candidate.user.getNickName().equals("")) {
				holder.nicknameText.setText(candidate.user.getName());
			} else {
				holder.nicknameText.setText(candidate.user.getNickName());
			}
			// Both branches reset the button's background, text, color and clickability, because a
			// recycled row may still show the other state.
			if (candidate.invited) {
				holder.inviteButton.setBackgroundResource(R.drawable.small_white_btn_null);
				holder.inviteButton.setText(R.string.has_invite);
				holder.inviteButton.setTextColor(getResources().getColor(R.color.txt_item_gray));
				holder.inviteButton.setClickable(false);
			} else {
				holder.inviteButton.setBackgroundResource(R.drawable.small_btn_selector);
				holder.inviteButton.setClickable(true);
				holder.inviteButton.setTextColor(getResources().getColor(R.color.title_back));
				holder.inviteButton.setText(R.string.invite_go);
				holder.inviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("userName", candidate.user.getName());//姓名
						bundle.putInt("applyType", 11);//申请类型
						Intent intent ;
						// familyType 1 opens the relation screen with the family id and any other
						// value opens the reason screen; both get the user name and apply type 11.
						if (familyType == 1) {
							intent = new Intent(InviteMemberActivity.this,
									MemberRelationActivity.class);
							intent.putExtra("family_id", getIntent().getIntExtra("family_id", 0));
						} else {
							intent = new Intent(InviteMemberActivity.this,
									EditReasonActivity.class);
						}
						intent.putExtras(bundle);
						// Code 573 is the one onActivityResult handles to mark this row invited.
						launchForResult(intent, 573);
					}
				});
			}
			// When isGender returns false the girl drawable is shown as a placeholder until the
			// loaded avatar, if any, replaces it.
			if(!candidate.user.isGender()){
				holder.avatarView.setImageResource(R.drawable.girl);
			}
			try {
                //使用头像
                String url = BitmapUtils.buildAvatarUrl(candidate.user);
                // No image is requested when no avatar URL can be built; any error while loading
                // is printed and the row is still returned.
                if (url != null) {
                    imageLoader.displayImage(url, holder.avatarView, options);
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		final class ViewHolder{
			ImageView avatarView;//用户头像 
			TextView nameText;//用户名
			TextView nicknameText;//用户昵称
			Button inviteButton;//邀请按钮
		}
		
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling up asks for the next page; its rows are appended later when onLoadMore runs.
		searchMembers(true);
	}

	/**
	 * 到达底部，显示加载更多
	 */
	@Override
	public void onLoadMore() {
		// Appends the page stored in users by the last pull-up request.
		updateMemberList(true);
	}
	 private void setPullUpMode(){
			// Lets the list be pulled from its end, which starts the next page request.
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
	}
	private void setManualRefreshMode(){
		// Turns off pulling, so no further page requests are made until a new search starts.
		mListView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
	}
}
