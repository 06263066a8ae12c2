/*
 * Hosts the three notification tabs in one container and switches between them by showing one
 * fragment and hiding the others. onInit reuses any fragment already registered under the tags
 * tab0 to tab2, adds only the missing ones, and then selects tab 0.
 */
package com.syvovio.activity.notify;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

/**
 * 通知中心：日记（评论和赞）、圈子（回复、赞和成员变动）、家人（入家申请和邀请）三页。
 */
public class NotifyActivity extends DataLoadingActivity implements View.OnClickListener {
	private static final int[] TAB_IDS = {R.id.notify_tab_diary, R.id.notify_tab_community, R.id.notify_tab_family};

	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;
	private Fragment[] pages = new Fragment[3];

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		titleLayout.setTitle(R.string.notify_center);
		titleLayout.setLeftButtonClicklistener(this);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// All three fragments are constructed every time, but only those without an existing
		// tagged fragment are added; the rest are unused.
		Fragment[] created = {new DiaryCommentNotifyFragment(), new CommunityNotifyFragment(), new FamilyNotifyFragment()};
		for (int i = 0; i < pages.length; i++) {
			pages[i] = getSupportFragmentManager().findFragmentByTag("tab" + i);
			if (pages[i] == null) {
				pages[i] = created[i];
				transaction.add(R.id.notify_container, pages[i], "tab" + i);
			}
			findViewById(TAB_IDS[i]).setOnClickListener(this);
		}
		// commitNow attaches the fragments before selectTab's show and hide transaction runs.
		transaction.commitNow();
		selectTab(0);
	}

	/**
	 * 显示第 index 页（0 日记，1 圈子，2 家人）。
	 */
	public void selectTab(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < pages.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == index);
			if (i == index) {
				transaction.show(pages[i]);
			} else {
				transaction.hide(pages[i]);
			}
		}
		// commitAllowingStateLoss lets a tab switch go through even after state has been saved, in
		// which case that selection is not kept in the saved state.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (v.getId() == TAB_IDS[i]) {
				selectTab(i);
			}
		}
		if (v.getId() == R.id.header_btnback) {
			finish();
		}
	}
}
