/*
 * Lists the members of the family held in the session cache, with the family's creator first under
 * a host header and everyone else under a member header. onInit sets up the header bar once, while
 * onResume rebuilds the whole list from the cache every time the screen returns, so changes made
 * on other screens show up. A row tap opens that member's detail screen, or the account settings
 * for the signed-in user's own row. highlightPosition carries the tapped row across that round
 * trip so the list is scrolled back to it.
 */
package com.syvovio.activity.family;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.me.UserInfoSettingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/************************************************************
 * Description:查看家庭成员<br>
 * ************************************************************
 */
public class MyFamilyActivity extends DataLoadingActivity implements View.OnClickListener
{
	@ViewInject(value = R.id.list_my_family)
	private ListView mListView;

	private Family family;

	@ViewInject(value = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;

	private ArrayList<MemberItem> memberItems = new ArrayList<MemberItem>();

	private MemberListAdapter memberAdapter;

	private User currentUser;

	/**
	 * Members keyed by ID, re-read from the session cache on each loadMembers call; the row click
	 * listener searches it again to find the member behind a tapped row.
	 */
	private Map<String, FamilyMemberInfo> membersById = null;


	/**
	 * Row last opened from the click listener, -1 until one is opened; loadMembers scrolls to it
	 * only while it still falls inside the rebuilt list.
	 */
	private int highlightPosition = -1;

	@Override
	protected void onInit(Bundle savedInstanceState)
	{
		super.onInit(savedInstanceState);
		initTitleBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		loadMembers();
	}

	private void initTitleBar()
	{
		this.titleLayout.getmTitleView().setText(R.string.my_family);
		this.currentUser = UserSession.CurrentFamilyCache.getCurrentUser();
		this.family = UserSession.CurrentFamilyCache.getCurrentFamily();
		// The invite button is only shown and wired when both a user and a family are cached; the
		// back button is wired either way.
		if (this.currentUser != null && this.family != null)
		{
			this.titleLayout.getmBtnRt().setOnClickListener(this);
			this.titleLayout.getmBtnRt().setWidth(DisplayUtil.dpToPx(this, 60.0F));
			this.titleLayout.getmBtnRt().setHeight(DisplayUtil.dpToPx(this, 48.0F));
			this.titleLayout.getmBtnRt().setText(R.string.invite);
			this.titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
			this.titleLayout.getmBtnRt().setTextColor(getResources().getColorStateList(R.color.button_text));
		}
		this.titleLayout.getmBtnBack().setOnClickListener(this);
	}

	private void loadMembers()
	{
		this.family = UserSession.CurrentFamilyCache.getCurrentFamily();
		this.currentUser = UserSession.CurrentFamilyCache.getCurrentUser();
		this.membersById = UserSession.CurrentFamilyCache.getCurrentMembers();
		// When no family or user is cached, the previous items are kept as they were, yet a new
		// adapter is still attached below.
		if (this.family != null && this.currentUser != null)
		{
			memberItems.clear();
			MemberType type = null;
			for (FamilyMemberInfo member : membersById.values())
			{
				MemberItem item = new MemberItem();
				item.member = member;
				// The creator is inserted at index 0 and all others are appended, so the host row
				// leads the list: for map order A, C (creator), B the list becomes C, A, B, which
				// needsHeader turns into a host header on row 0 and a member header on row 1.
				if (member.getUserInfo().getID() == family.getCreatorID())
				{
					type = MemberType.HOST;
					item.type = type;
					memberItems.add(0, item);
				}
				else
				{
					type = MemberType.MEMBER;
					item.type = type;
					memberItems.add(item);
				}
			}
		}

		// A new adapter is created on every resume rather than notifying the old one, and it wraps
		// the same item list that was just rebuilt in place.
		memberAdapter = new MemberListAdapter(this, memberItems);
		mListView.setAdapter(memberAdapter);
		mListView.setOnItemClickListener(itemClickListener);
		if (highlightPosition >= 0 && highlightPosition < memberItems.size())
			mListView.setSelection(highlightPosition);
	}

	private ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			FamilyMemberInfo memberInfo = null;
			// Tapping your own row opens the account settings instead of the member detail. With no
			// cached user (the session was cleared) every row takes the lookup below.
			if (currentUser == null || memberAdapter.getItemAt(position).member.getUserInfo().getID() != currentUser.getID())
			{
				// The tapped row's member is matched by user ID against the freshly cached map
				// rather than used directly.
				for (FamilyMemberInfo m : membersById.values())
				{
					if (m.getUserInfo().getID() == memberAdapter.getItemAt(position).member.getUserInfo().getID())
					{
						memberInfo = m;
						break;
					}
				}
				if(memberInfo!=null){
					highlightPosition = position;
					Bundle bundle = new Bundle();
					bundle.putSerializable("memberInfo", memberInfo);
					Intent intent = new Intent(MyFamilyActivity.this, MemberDetailActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					// No cached member with that ID remains, so the screen is closed instead of
					// opening a detail page.
					MyFamilyActivity.this.finish();
				}
				
			}
			else
			{
				Intent intent = new Intent(MyFamilyActivity.this, UserInfoSettingActivity.class);
				startActivity(intent);
			}
		}
	};

	private enum MemberType
	{
		HOST("host"), MEMBER("member");

		private String label;

		MemberType(String str)
		{
			label = str;
		}
	}

	private class MemberItem
	{
		public MemberType type;
		public FamilyMemberInfo member;
	}

	private class MemberListAdapter extends BaseAdapter
	{
		private Context context;
		private ArrayList<MemberItem> items;
		private ImageLoader imageLoader;
		private DisplayImageOptions imageOptions;

		public MemberListAdapter(Context context, ArrayList<MemberItem> items)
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

		public MemberItem getItemAt(int position)
		{
			return items.get(position);
		}

		@Override
		public Object getItem(int position)
		{
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports ID 0; the click listener works from the position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MemberItem item = items.get(position);
			MemberViewHolder holder = null;
			// Rows are recycled through the view holder kept as the view tag, so every field below
			// is set on each call, including empty text and hidden states; otherwise a reused row
			// would keep the previous member's values.
			if (null == convertView)
			{
				holder = new MemberViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_my_family, null);
				holder.typeLayout = (RelativeLayout) convertView.findViewById(R.id.member_type);
				holder.hostButton = (Button) convertView.findViewById(R.id.btn_change_host);
				holder.typeIcon = (ImageView) convertView.findViewById(R.id.img_member_type);
				holder.typeText = (TextView) convertView.findViewById(R.id.txt_member_type);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.img_member_portrait);
				holder.nicknameView = (TextView) convertView.findViewById(R.id.txt_member_nickname);
				holder.signView = (TextView) convertView.findViewById(R.id.txt_member_msg);
				convertView.setTag(holder);
			}
			else
			{
				holder = (MemberViewHolder) convertView.getTag();
			}
			// The type header appears only where the type changes from the row above.
			if (!needsHeader(position, item))
			{
				holder.typeLayout.setVisibility(View.GONE);
			}
			else
			{
				holder.typeLayout.setVisibility(View.VISIBLE);
				if (item.type.equals(MemberType.HOST))
				{
					holder.typeIcon.setImageResource(R.drawable.family_host);
					holder.typeText.setText(R.string.family_host);
				}
				else
				{
					holder.typeIcon.setImageResource(R.drawable.family_member);
					holder.typeText.setText(R.string.family_member);
				}
			}
			// The change-host button is hidden on every row.
			holder.hostButton.setVisibility(View.GONE);
			// 昵称
			if (item.member.getMemberName() != null)
			{
				holder.nicknameView.setText(item.member.getMemberName());
			}
			else
			{
				holder.nicknameView.setText("");
			}
			// 个性签名
			if (item.member.getUserInfo().getSign() != null)
			{
				holder.signView.setText(item.member.getUserInfo().getSign());
			}
			else
			{
				holder.signView.setText("");
			}
			// 头像
			try
			{
				// The gender placeholder is set first so a recycled row never keeps another
				// member's picture; the image loader then replaces it when an avatar URL can be
				// built, and any exception here is printed rather than stopping the row from being
				// returned.
				holder.avatarView.setImageResource(item.member.getUserInfo().isGender() ? R.drawable.boy
						: R.drawable.girl);
				String avatarUri = BitmapUtils.buildAvatarUrl(item.member.getUserInfo());
				if (null != avatarUri)
					imageLoader.displayImage(avatarUri, holder.avatarView, imageOptions);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return convertView;
		}

		final class MemberViewHolder
		{
			RelativeLayout typeLayout;
			Button hostButton;
			ImageView typeIcon;
			TextView typeText;
			ImageView avatarView;
			TextView nicknameView;
			TextView signView;
		}

		private boolean needsHeader(int position, MemberItem item)
		{
			// Row 0 always gets a header and later rows only when their type differs from the
			// previous row, which relies on loadMembers grouping host rows at the front.
			return position == 0 ? true : !items.get(position - 1).type.equals(item.type);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The back button finishes the screen; the right header button, shown only when a user and
		// family were cached, opens the invite screen by its activity ID string.
		switch (v.getId())
		{
		case R.id.header_btnback:
			finish();
			break;
		case R.id.header_btnrt:
			openActivity(R.string.activity_id_invite_member);
			break;

		default:
			break;
		}
	}

}
