/*
 * Searches users by keyword through the account API, 20 at a time, and lists them with invite
 * buttons. The search button always runs a first-page search, while pulling up from the list end
 * asks for the next page of the same keyword. shouldSearch decides whether a request goes out and
 * moves pageIndex; the response handler stores the page in searchResults and either rebuilds the
 * list or registers a load-more listener that appends it through refreshResultList(true). Invite
 * buttons open a reason or relation screen under request code 45313. onActivityResult marks the
 * returned user as invited, and for familyType 1 a success is handed back to the caller through
 * setResult in finish and onBackPressed.
 */
package com.syvovio.activity.family;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.liferange.MemberRelationActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase.Mode;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase.OnLoadMoreListener;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase.OnRefreshListener;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.util.StringUtils;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/************************************************************
 * Description:搜索用户<br>
 * ************************************************************
 */
public class SearchUserActivity extends DataLoadingActivity implements View.OnClickListener,
		OnRefreshListener<ListView>, OnLoadMoreListener
{

	/**
	 * Users from the latest successful response only; refreshResultList copies them into
	 * userItems, either replacing the list or appending to it.
	 */
	private List<User> searchResults;

	private ArrayList<UserItem> userItems;

	private UserListAdapter adapter;

	@ViewInject(value = R.id.edit_search_user)
	private EditText mEditText;

	@ViewInject(value = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;
	@ViewInject(value = R.id.list_search_user)
	private PullToRefreshListView mListView;

	@ViewInject(value = R.id.list_search_null)
	private TextView mNullText;


	/**
	 * Keyword of the last successful response; comparing against it tells a repeated press, a
	 * next-page request and a new search apart.
	 */
	private String lastKeyword = "";

	private String keyword = "";

	/**
	 * Zero-based page of 20 results; the request offset is pageIndex * 20, so page 2 starts at 40.
	 */
	private int pageIndex = 0;

	private AccountAsyncApi accountService = (AccountAsyncApi) ApiClientFactory.getInstance().getServer(
			ServerType.CHCARE_ACCOUNT_SERVER);

	// 0是家庭，1是租屋
	private int familyType = 0;

	// 租屋id
	private int familyId = 0;

	// 是否邀请成功，是的话退出本界面后返回邀请结果
	private boolean inviteSucceeded = false;

	@Override
	protected void onInit(Bundle savedInstanceState)
	{
		super.onInit(savedInstanceState);
		initViews();
	}

	private void initViews()
	{
		// 取得是家庭还是租屋邀请
		familyType = getIntent().getIntExtra("family_type", 0);
		// Both extras default to 0, so a launch without them searches against the current family.
		familyId = getIntent().getIntExtra("family_id", 0);
		this.titleLayout.getmTitleView().setText(R.string.search_user);
		mListView.setEmptyView(mNullText);
		mEditText.setOnClickListener(this);
		titleLayout.getmBtnBack().setOnClickListener(this);
		findViewById(R.id.btn_seach_user).setOnClickListener(this);
		// Pulling up stays off until a first search runs, and the end loading layout gets no
		// drawable.
		disablePullUp();
		mListView.setOnRefreshListener(this);
		mListView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Keeps the cursor at the end of any text already typed.
		mEditText.setSelection(mEditText.getText().length());
	}

	@Override
	public void onClick(View view)
	{
		// Every click first adjusts the keyboard: tapping the field shows its cursor, and any
		// other view hides the soft keyboard.
		hideKeyboard(view);
		switch (view.getId())
		{
		case R.id.header_btnback:
			finish();
			break;
		case R.id.btn_seach_user:
			// searchUsers re-reads and normalizes the field itself, so this assignment is replaced
			// there.
			keyword = mEditText.getText().toString();
			searchUsers(false);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
	{
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// Pulling up from the end asks for the next page of the same keyword.
		searchUsers(true);
	}

	@Override
	public void onLoadMore()
	{
		// Called by the list after a next-page response has registered this listener; it appends
		// the page already stored in searchResults.
		refreshResultList(true);
	}

	private void hideKeyboard(View v)
	{
		if (v.getId() != R.id.edit_search_user)
		{
			mEditText.setCursorVisible(false);
			InputMethodManager imm = (InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		else
		{
			mEditText.setCursorVisible(true);
			mEditText.setSelection(mEditText.length());
		}
	}

	private void searchUsers(final boolean isNextPage)
	{
		if (!isNextPage)
		{
			// A fresh search turns pulling up back on, since a previous short page may have turned
			// it off.
			enablePullUp();
		}

		// 去除空字符并规范化字符串
		keyword = StringUtils.normalize(mEditText.getText().toString().trim());
		// If the field has changed since the last successful search, a next-page pull becomes a
		// fresh search from page 0.
		if (isNextPage && !keyword.equals(lastKeyword))
		{
			searchUsers(false);
			return;
		}
		if (shouldSearch(keyword, lastKeyword, isNextPage))
		{
			// Only fresh searches show the dialog; next-page requests rely on the pull indicator,
			// and both are closed at the end of the response handler.
			if (!isNextPage)
				showLoadingDialog();

			accountService.searchUsersAsync(keyword, pageIndex * 20, 20,
					new FamilySaveHandler()
					{

						@Override
						public Object parseResponse(ResponseBean response, ApiRequest apiCall)
						{
							return parseSearchResponse(response, apiCall);
						}

						@SuppressWarnings("unchecked")
						public String parseSearchResponse(ResponseBean<?> result, ApiRequest apiCall)
						{
							// A state of zero or above counts as success.
							if (null != result && result.getState() >= 0)
							{
								searchResults = (List<User>) result.getData();
								// An empty next page ends paging. A page shorter than 20 is the
								// last one, so pulling up is switched off, while a full page of 20
								// leaves it on. In both of those cases a first page rebuilds the
								// list at once.
								if (isNextPage && searchResults.isEmpty())
								{
									Toast.makeText(SearchUserActivity.this,
											R.string.pull_refresh_no_more_info, Toast.LENGTH_SHORT).show();
									disablePullUp();
								}
								else if (searchResults.size() < 20)
								{
									disablePullUp();
									if (isNextPage)
									{
										// Next-page results are not added here; they are appended
										// through onLoadMore, via the load-more listener
										// registered here.
										mListView.setOnLoadMoreListener(SearchUserActivity.this);
									}
									else
									{
										refreshResultList(false);
									}
								}
								else
								{
									if (isNextPage)
									{
										mListView.setOnLoadMoreListener(SearchUserActivity.this);
									}
									else
									{
										refreshResultList(false);
									}
								}
								// Only a successful response moves lastKeyword, so a failed search
								// with a new keyword is sent again on the next press.
								lastKeyword = keyword;
							}
							else if (isNextPage)
							{
								// Undoes the increment made in shouldSearch so the next pull asks
								// for the same page again; for example, pageIndex goes from 1 to 2
								// for the request and returns to 1 when it fails.
								pageIndex--;
							}
							mListView.onRefreshComplete();
							dismissLoadingDialog();
							return null;
						}
					});
		}
		else
		{
			// No request was sent, so the pull indicator is closed here.
			mListView.onRefreshComplete();
		}
	}

	/** 判断是否需要搜索用户 */
	private boolean shouldSearch(String keyword, String lastKeyword, boolean isNextPage)
	{
		// An empty keyword resets to page 0, shows a hint and sends nothing. Repeating the last
		// keyword only searches when the next page is asked for. A new keyword is refused when it
		// equals a member's name, and otherwise starts at page 0, or at the next page for a pull.
		if (keyword.equals(""))
		{
			pageIndex = 0;
			ToastUtil.show(R.string.toast_invite_member);
			return false;
		}
		else if (keyword.equals(lastKeyword))
		{
			if (isNextPage)
			{
				pageIndex++;
				return true;
			}
			return false;
		}
		else
		{
			boolean search = !isAlreadyInFamily(keyword);
			if (!isNextPage)
			{
				pageIndex = 0;
			}
			else
			{
				pageIndex++;
			}
			return search;
		}
	}

	/** 搜索出来的用户是否已经在家庭中，已经在的就不处理 */
	private boolean isAlreadyInFamily(String userName)
	{
		boolean alreadyInFamily = false;
		Collection<FamilyMemberInfo> familyMembers = null;
		// familyType 0 checks the current family's members and 1 the members cached for familyId;
		// user names must match exactly.
		if (familyType == 0)
			familyMembers = UserSession.CurrentFamilyCache.getCurrentMembers().values();
		else if (familyType == 1)
			familyMembers = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(familyId));
		for (FamilyMemberInfo info : familyMembers)
		{
			if (info.getUserInfo().getName().equals(userName))
			{
				// Only familyType 0 shows a toast for an existing member.
				if (familyType == 0)
					ToastUtil.show(R.string.can_not_agree_request_2);
				else if (familyType == 1)
				{
				}
				alreadyInFamily = true;
				break;
			}
		}
		return alreadyInFamily;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		// Request code used by the invite screens launched from the row button.
		case 45313:
			// 发送邀请申请成功
			if (resultCode == 100 || resultCode == 1201)
			{
				// Codes 100 and 1201 both mark the returned user name as invited and differ only
				// in the toast; only familyType 1 records the success for the caller. Code 110
				// shows a failure toast, and any other code does nothing.
				String userName = data.getExtras().getString("userName");
				adapter.markInvited(userName, true);
				adapter.notifyDataSetChanged();
				ToastUtil.show(resultCode == 100 ? R.string.toast_invite_success : R.string.invite_success);
				// 如果是租屋则做好返回结果
				if (familyType == 1)
				{
					inviteSucceeded = true;
				}
			}
			else if (resultCode == 110)
			{
				ToastUtil.show(R.string.toast_invite_fail);
			}
			break;
		default:
			break;
		}
	}

	/** 更新列表 */
	private void refreshResultList(boolean isLoadMore)
	{
		if (userItems == null)
			userItems = new ArrayList<SearchUserActivity.UserItem>();
		if (!isLoadMore)
		{
			// A fresh result detaches the adapter first, so an empty result leaves the list
			// showing the empty view with the no-result text.
			mListView.setAdapter(null);
			mNullText.setText(R.string.search_null);
			userItems.clear();
			if (searchResults == null || searchResults.isEmpty())
				return;
			// 去除当前登录账号本身
			for (User u : searchResults)
			{
				// The signed-in user is skipped, so a full page of 20 can show 19 rows.
				if (u.getID() == UserSession.CurrentFamilyCache.getCurrentUser().getID())
					continue;
				UserItem item = new UserItem(u);
				userItems.add(item);
			}
			adapter = new UserListAdapter(this, userItems);
			mListView.setAdapter(adapter);
		}
		else
		{
			if (searchResults == null || searchResults.isEmpty())
				return;
			// 加入后续返回的用户
			for (User u : searchResults)
			{
				if (u.getID() == UserSession.CurrentFamilyCache.getCurrentUser().getID())
					continue;
				UserItem item = new UserItem(u);
				userItems.add(item);
			}
			// Appending reuses the adapter built for the first page, whose items are this same
			// list.
			adapter.notifyDataSetChanged();
		}
	}

	private void enablePullUp()
	{
		// PULL_FROM_END allows the next-page pull, and MANUAL_REFRESH_ONLY in disablePullUp turns
		// pulling off.
		mListView.setMode(Mode.PULL_FROM_END);
	}

	private void disablePullUp()
	{
		mListView.setMode(Mode.MANUAL_REFRESH_ONLY);
	}

	@Override
	public void finish()
	{
		// 邀请租屋成员成功的话，把结果返回给上一页
		returnInviteResult();
		// The result is set before super.finish so it reaches the caller; onBackPressed does the
		// same.
		super.finish();
	}

	@Override
	public void onBackPressed()
	{
		// 邀请租屋成员成功的话，把结果返回给上一页
		returnInviteResult();
		super.onBackPressed();
	}

	/** 邀请租屋成员成功的话，把结果返回给上一页 */
	private void returnInviteResult()
	{
		// Without a successful invite no result is set, so the caller gets the default.
		if (inviteSucceeded)
		{
			Intent intent = new Intent();
			intent.putExtra("invite_success", inviteSucceeded);
			setResult(RESULT_OK, intent);
		}
	}

	/** 列表项 */
	private class UserItem
	{
		public User user;
		/**
		 * Starts false and is set by markInvited after an invite screen reports success.
		 */
		public boolean invited;

		public UserItem(User user)
		{
			super();
			this.user = user;
			this.invited = false;
		}
	}

	/** 列表适配器 */
	private class UserListAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<UserItem> items;
		private ImageLoader imageLoader;
		private DisplayImageOptions imageOptions;

		public UserListAdapter(Context context, ArrayList<UserItem> items)
		{
			super();
			this.context = context;
			this.items = items;
			this.imageLoader = ImageLoader.getInstance();
			this.imageOptions = BitmapUtils.buildDisplayOptions(-1, true);
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		public UserItem getItemAt(int position)
		{
			return items.get(position);
		}

		@Override
		public Object getItem(int position)
		{
			return getItemAt(position);
		}

		// 标记已经邀请过
		public void markInvited(String userName, boolean invited)
		{
			// Only the first item with that user name is marked.
			for (UserItem item : items)
				if (userName.equals(item.user.getName()))
				{
					item.invited = invited;
					break;
				}
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final UserItem item = items.get(position);

			UserViewHolder holder = null;
			if (null == convertView)
			{
				holder = new UserViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_search_member, null);
				holder.inviteButton = (Button) convertView.findViewById(R.id.btn_invite_join);
				holder.photoView = (ImageView) convertView.findViewById(R.id.img_user_photo);
				holder.userNameView = (TextView) convertView.findViewById(R.id.txt_user_name);
				holder.nicknameView = (TextView) convertView.findViewById(R.id.txt_user_nickname);
				convertView.setTag(holder);
			}
			else
			{
				holder = (UserViewHolder) convertView.getTag();
			}

			holder.userNameView.setText(item.user.getName());
			// The nickname line falls back to the user name when the nickname is null or empty.
			if (item.user.getNickName() != null && !item.user.getNickName().equals(""))
			{
				holder.nicknameView.setText(item.user.getNickName());
			}
			else
			{
				holder.nicknameView.setText(item.user.getName());
			}

			// An invited row gets a grey, non-clickable button; otherwise the button is restyled
			// and given a new listener on each bind, since rows are recycled.
			if (item.invited)
			{
				holder.inviteButton.setBackgroundResource(R.drawable.small_white_btn_null);
				holder.inviteButton.setText(R.string.has_invite);
				holder.inviteButton.setTextColor(getResources().getColor(R.color.txt_item_gray));
				holder.inviteButton.setClickable(false);
			}
			else
			{
				holder.inviteButton.setBackgroundResource(R.drawable.small_btn_selector);
				holder.inviteButton.setClickable(true);
				holder.inviteButton.setTextColor(getResources().getColor(R.color.title_back));
				holder.inviteButton.setText(R.string.invite_go);

				holder.inviteButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// 判断是否已经为家庭成员
						if (isAlreadyInFamily(item.user.getName()))
							return;

						Bundle bundle = new Bundle();
						bundle.putString("userName", item.user.getName());
						// Both target screens receive the user name and applyType 11; familyType 1
						// also passes family_id and opens the relation screen instead of the
						// reason screen. The outcome comes back to onActivityResult under 45313.
						bundle.putInt("applyType", 11);
						Intent intent = null;
						if (familyType == 0)
						{
							intent = new Intent(SearchUserActivity.this, EditReasonActivity.class);
						}
						else if (familyType == 1)
						{
							// 如果是租屋的则进入租屋关系界面
							bundle.putInt("family_id", familyId);
							intent = new Intent(SearchUserActivity.this, MemberRelationActivity.class);
						}
						intent.putExtras(bundle);
						launchForResult(intent, 45313);
					}
				});
			}

			// 头像
			holder.photoView.setImageResource(item.user.isGender() ? R.drawable.boy : R.drawable.girl);
			// The gender placeholder is set before loading so a recycled row never shows another
			// user's picture; errors while building or loading the avatar are only printed.
			try
			{
				String avatarUri = BitmapUtils.buildAvatarUrl(item.user);
				if (null != avatarUri)
					imageLoader.displayImage(avatarUri, holder.photoView, imageOptions);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return convertView;
		}

		final class UserViewHolder
		{
			Button inviteButton;
			ImageView photoView;
			TextView userNameView;
			TextView nicknameView;
		}
	}
}
