/*
 * Shows the members of one family, looked up by its range id, as a list view with a header, a
 * search bar and a count line, and sends taps to other screens. The hosting activity must call
 * loadRange once before any click can be handled; that call fills the list from
 * UserSession.CurrentFamilyCache and decides whether the invite button shows. The activity also
 * forwards results for request 1019 to handleActivityResult, which re-reads the cache.
 * MemberAdapter reads the memberInfos and family fields on every call, so replacing those fields
 * changes what the rows show.
 */
package com.syvovio.activity.liferange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.activity.family.InviteMemberActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CurrentRangeMemberView extends LinearLayout implements
		OnClickListener {
	/**
	 * Stays null until loadRange runs. It serves as the once-only guard there, and every click
	 * handler dereferences it.
	 */
	private LifeRangeActivity activity;
	private ActivityHeaderLayout headerLayout;
	private RelativeLayout searchLayout;
	private TextView descText;
	private ListView memberList;
	/**
	 * This field is replaced with a fresh list from the cache, never changed in place, on load and
	 * on a changed result.
	 */
	private List<FamilyMemberInfo> memberInfos = new ArrayList<FamilyMemberInfo>();
	private int rangeId;
	private MemberAdapter adapter;
	private Family family;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	public CurrentRangeMemberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.current_range_member_view,
				this, true);
		initViews();
	}

	/**
	 * Only the first call does anything; later calls return without change, whatever range id they
	 * pass. Any exception while reading the cache is printed and swallowed, which leaves the view
	 * partly filled.
	 */
	public void loadRange(LifeRangeActivity activity, int rangeId) {
		try {
			if (null == this.activity) {
				initViews();
				this.activity = activity;
				this.rangeId = rangeId;
				// The cache is keyed by the range id as a string: range 7 looks up "7".
				memberInfos = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(rangeId));
				Logger.logInfo("jdoe", "mRangeMemberInfos.size()="+memberInfos.size());
				descText.setText(getResources().getString(R.string.member_list,
						memberInfos.size()));
				family = UserSession.CurrentFamilyCache.getFamilies().get(String.valueOf(rangeId));
				if (null != family) {
					headerLayout.getmTitleView().setText(family.getName());
				}
				User user = UserSession.CurrentFamilyCache.getCurrentUser();
				// Only the family's creator sees the invite button. For example, creator ID 42 and
				// current user ID 42 make it visible; a missing family hides it.
				if (null != family && family.getCreatorID() == user.getID()) {
					headerLayout.getmBtnRt().setVisibility(View.VISIBLE);
				} else {
					headerLayout.getmBtnRt().setVisibility(View.GONE);
				}
				adapter = new MemberAdapter();
				memberList.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		headerLayout = (ActivityHeaderLayout) findViewById(R.id.title_layt);
		// Visible by default; loadRange hides it again for anyone who is not the creator.
		headerLayout.getmBtnRt().setVisibility(View.VISIBLE);
		headerLayout.getmBtnRt().setText(getResources().getString(R.string.invite_member));
		headerLayout.getmBtnBack().setOnClickListener(this);
		headerLayout.getmBtnRt().setOnClickListener(this);
		
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		descText = (TextView) findViewById(R.id.desc_txt);
		memberList = (ListView) findViewById(R.id.member_list);

		searchLayout.setOnClickListener(this);
		memberList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The check uses the activity's range id, not this view's field. A value of 0 or
				// below closes the screen instead of opening the detail page.
				if (activity.getRangeId() < 1) {
					activity.finish();
				} else {
					Intent intent = new Intent(activity,
							LifeRangeMemberDetailActivity.class);
					intent.putExtra("member_info", memberInfos.get(position));
					intent.putExtra("range_id", rangeId);
					// Request code 1019 is the one handleActivityResult reacts to.
					activity.startActivityForResult(intent, 1019);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Any click, including the search bar, closes the screen while the activity's range id is
		// below 1.
		if (activity.getRangeId() < 1) {
			activity.finish();
		} else {
			switch (view.getId()) {
			case R.id.header_btnback:
				activity.finish();
				break;
			case R.id.header_btnrt:
				Intent intent = new Intent(activity,
						InviteMemberActivity.class);
				// The invite screen gets family type 1 and this range id as the family id.
				intent.putExtra("family_type", 1);
				intent.putExtra("family_id", rangeId);
				activity.startActivityForResult(intent, 1019);
				break;
			case R.id.search_layout:
				Intent searchIntent = new Intent(activity,
						LifeSearchMemberActivity.class);
				searchIntent.putExtra("family_id", rangeId);
				// This is started without a result, so nothing here refreshes when the search
				// screen returns.
				activity.startActivity(searchIntent);
				break;
			default:
				break;
			}
		}
	}

	private class MemberAdapter extends BaseAdapter {
		private MemberViewHolder holder;
		private FamilyMemberInfo memberInfo;

		@Override
		public int getCount() {
			// Reports 0 for a null list, so the list stays empty before any load.
			return null == memberInfos ? 0 : memberInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when there is no recycled view; recycled rows reuse the
			// holder stored in their tag.
			if (null == convertView) {
				convertView = View.inflate(getContext(),
						R.layout.current_range_member_item, null);
				holder = new MemberViewHolder();

				holder.headImg = (ImageView) convertView
						.findViewById(R.id.member_head_img);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.member_name);
				holder.signText = (TextView) convertView
						.findViewById(R.id.member_sign);
				holder.hostImg = (ImageView) convertView.findViewById(R.id.range_host_img);
					convertView.setTag(holder);
			} else {
				holder = (MemberViewHolder) convertView.getTag();
			}
			memberInfo = memberInfos.get(position);
			holder.nameText.setText(memberInfo.getMemberName());
			holder.signText.setText(memberInfo.getUserInfo().getSign());
			// The host marker appears only on the row whose user ID equals the family creator's
			// ID.
			if(null != family && family.getCreatorID() == memberInfo.getUserInfo().getID()){
				holder.hostImg.setVisibility(View.VISIBLE);
			}else{
				holder.hostImg.setVisibility(View.GONE);
			}
			String imageUri = BitmapUtils.buildAvatarUrl(memberInfo
					.getUserInfo());
			// The display options are built lazily on the first row and then shared by all rows.
			if (null == displayOptions) {
				displayOptions = BitmapUtils
						.buildDisplayOptions(-1, false);
			}
			// Without an avatar URL the row falls back to a gender drawable: isGender true gives
			// the boy image, false the girl image.
			if (null != imageUri) {
				imageLoader.displayImage(imageUri, holder.headImg,
						displayOptions);
			} else if (memberInfo.getUserInfo().isGender()) {
				holder.headImg.setImageResource(R.drawable.boy);
			} else {
				holder.headImg.setImageResource(R.drawable.girl);
			}
			return convertView;
		}
	}
	
	/**
	 * Returns true for request 1019 with RESULT_OK and data, even when nothing changed. It returns
	 * false for any other request or outcome, and true after an exception.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		try {
			boolean result = true;;
			switch (requestCode) {
			case 1019:
				if (resultCode != Activity.RESULT_OK || data == null){
					result = false;
					break;
				}
				int changeFlag = data.getIntExtra("change_flag", 0);
				boolean isInviteSuccess = data.getBooleanExtra("invite_success", false);
				// A nonzero change_flag or a successful invite makes it re-read the members, the
				// count text and the family from the cache.
				if (changeFlag != 0 || isInviteSuccess) {
					memberInfos = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(rangeId));
					descText.setText(getResources().getString(R.string.member_list,
							memberInfos.size()));
					family = UserSession.CurrentFamilyCache.getFamilies().get(String.valueOf(rangeId));
					// Only flag 2 or an invite reattaches the adapter, so the list rebuilds its
					// rows. Other nonzero flags update just the count text and the family field
					// here.
					if (changeFlag == 2 || isInviteSuccess) {
						memberList.setAdapter(adapter);
					}
				}
				break;
			default:
				result = false;
				break;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Caches one row's child views so getView skips findViewById on recycled rows.
	 */
	private class MemberViewHolder {
		ImageView headImg;
		TextView nameText;
		TextView signText;
		ImageView hostImg;
	}
}
