/*
 * Searches the cached member list of one circle by name and opens the detail screen for a tapped
 * result. Pressing search clears the previous results, copies the edit box text into keyword and
 * filters the session cache's members of familyId by a substring match on the user name.
 * MemberAdapter and the item click handler both read the shared searchResults list directly, so
 * the rows and the tapped positions always refer to the same data. A tapped member and the circle
 * id are passed to LifeRangeMemberDetailActivity.
 */
package com.syvovio.activity.liferange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LifeSearchMemberActivity extends DataLoadingActivity implements View.OnClickListener {

	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;
	@ViewInject(id = R.id.edit_search_user)
	private EditText mEditText;
	@ViewInject(id = R.id.list_search_user)
	private PullToRefreshListView mListView;
	@ViewInject(id = R.id.list_search_null)
	private TextView mNullText;

	private int familyId;
	private String keyword = "";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions avatarOptions;

	private MemberAdapter adapter;
	private List<FamilyMemberInfo> searchResults = new ArrayList<FamilyMemberInfo>();

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// A missing extra gives 0. The id is later turned into a string key for the member cache.
		this.familyId = this.getIntent().getIntExtra("family_id", 0);
		this.initViews();
	}

	private void initViews() {
		this.titleLayout.getmTitleView().setText(R.string.search_member);
		// The edit box's id matches no case in onClick, so tapping it does nothing there.
		this.mEditText.setOnClickListener(this);
		titleLayout.getmBtnBack().setOnClickListener(this);
		findViewById(R.id.btn_seach_user).setOnClickListener(this);
		// The empty view shows whenever the list has no adapter or no rows. searchMembers sets its
		// text when nothing matches.
		this.mListView.setEmptyView(mNullText);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.header_btnback:
			this.finish();
			break;
		case R.id.btn_seach_user:
			// Clearing first keeps results from piling up across repeated presses.
			this.searchResults.clear();
			this.keyword = mEditText.getText().toString();
			this.searchMembers(keyword);
			break;
		default:break;
		}
	}
	/**
	 * 查询成员
	 * @param userName
	 */
	private void searchMembers(String userName) {
		List<FamilyMemberInfo> allMembers = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(this.familyId));
		for(FamilyMemberInfo memer :allMembers) {
			// The filter uses the keyword field, which onClick sets to the same text as the
			// argument. The match is case-sensitive: "an" matches "Zhang" but not "Anna". An empty
			// keyword matches every member, because contains("") is true.
			if(memer.getUserInfo().getName().contains(this.keyword)) {
				searchResults.add(memer);
			}
		}
		// A new adapter is made for each search. It reads the shared searchResults list directly.
		adapter = new MemberAdapter();
		if(searchResults.size() <= 0) {
			this.mNullText.setText(R.string.search_null);
			// With no matches the adapter is removed, so only the empty view shows.
			this.mListView.setAdapter(null);
		} else {
			this.mListView.setAdapter(adapter);
			this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						Intent intent = new Intent(LifeSearchMemberActivity.this,LifeRangeMemberDetailActivity.class);
						// The list has no header row: positions are searchResults indexes. An
						// out-of-range position is caught and only printed.
						intent.putExtra("member_info", (Serializable)searchResults.get(position));
						intent.putExtra("range_id",familyId);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * getCount follows searchResults. getItem and getItemId are not used by the click handler,
	 * which indexes searchResults itself.
	 */
	private class MemberAdapter extends BaseAdapter {
		private User  currentUser;

		@Override
		public int getCount() {
			return searchResults.size();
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
			// When a recycled view arrives, the holder stored in its tag replaces this fresh one.
			ViewHolder  holder = new ViewHolder();
			View view = convertView;
			if(null == view) {
				view = LinearLayout.inflate(LifeSearchMemberActivity.this, R.layout.current_range_member_item, null);
				holder.avatarView = (ImageView) view.findViewById(R.id.member_head_img);
				holder.nameView = (TextView)view.findViewById(R.id.member_name);
				holder.signView = (TextView)view.findViewById(R.id.member_sign);
				holder.hostView = (ImageView)view.findViewById(R.id.range_host_img);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			// 复用的视图也需要重新绑定数据
			currentUser = searchResults.get(position).getUserInfo();
			holder.nameView.setText(currentUser.getName());
			holder.signView.setText(currentUser.getSign());
			// The circle-host badge from the shared row layout is always hidden in search results.
			holder.hostView.setVisibility(View.GONE);
			String url = BitmapUtils.buildAvatarUrl(currentUser);
			if (avatarOptions == null) {
				avatarOptions = BitmapUtils.buildDisplayOptions(-1, false);
			}
			if (url != null)
				imageLoader.displayImage(url, holder.avatarView, avatarOptions);

			return view;
		}
	}

	/**
	 * Holds a row's child views and is stored as the row's tag, so recycled rows skip the
	 * findViewById calls.
	 */
	private class ViewHolder {
		ImageView avatarView;
		TextView nameView,signView;
		ImageView hostView;
	}
}
