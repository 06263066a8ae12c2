/*
 * Shows a diary timeline limited to one user by reusing the family diary screen and changing only
 * how it is set up and where diaries are fetched. onInit reads the viewed user's id from the "UID"
 * extra and stores it in viewMode before the parent initialises. loadData then sets the title.
 * requestDiaries sends each page request to the personal-diary endpoint and passes the reply to
 * handleDiaryResponse. When the reply is empty, it may first swap in a second, synchronous query.
 */
package com.syvovio.activity.familydiary;

import android.os.Bundle;
import android.view.View;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.DiaryApi;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;

import java.util.ArrayList;

public class PersonalDiaryActivity extends FamilyDiaryActivity {
	/** 查看的用户 */
	private int userId2;

	/**
	 * 初始化view
	 */
	@Override
	protected void onInit(Bundle savedInstanceState) {
		setContentView(R.layout.family_diary_activity);
		
		headerLayout = (ActivityHeaderLayout) findViewById(R.id.title_layt);
		if(getIntent()!=null){
			// Falls back to -1 when the intent carries no "UID" extra.
			this.userId2 = getIntent().getIntExtra("UID", -1);
		}
		// 列表和图片页只显示这个人的日记
		viewMode = userId2;
		super.onInit(savedInstanceState);
		loadData();
	}
	
	/**
	 * 根据查看的用户设置标题
	 */
	private void loadData(){
		headerLayout.getmTitleView().setText(R.string.personal_diary);
		// For another member, the title becomes "<member name>的时光" and the right header button is
		// hidden. If the member is not in the current family cache, a toast is shown and the
		// screen finishes, but the button is still hidden.
		if (userId2 != UserSession.CurrentFamilyCache.getCurrentUser().getID()) {
			FamilyMemberInfo member = UserSession.CurrentFamilyCache.getMemberInfo(
					UserSession.CurrentFamilyCache.getCurrentUser().getFamilyId(), userId2);
			if(member == null){
				ToastUtil.show("当前用户不存在");
				finish();
			}else{
				headerLayout.getmTitleView().setText(member.getMemberName()+"的时光");
			}
			headerLayout.getmBtnRt().setVisibility(View.GONE);
		}
	}
	
	@Override
	public void requestDiaries(int targetType , int index, int pageSize, final long targetID, final boolean pull2Refresh, final boolean retryWhenEmpty){
        // -1 for both ids asks for the signed-in user's own diaries; only when viewing someone
        // else are their uid and the current family id sent.
        int familyId = -1;
        int uid = -1;
        if (userId2 != UserSession.CurrentFamilyCache.getCurrentUser().getID()) {
            uid = userId2;
            familyId = UserSession.CurrentFamilyCache.getCurrentFamily().getID();
        }
		diaryApi.getPersonalDiaryAsync(targetType, index, pageSize, familyId, uid, new DiaryApi<Object>(true){
			
			@Override
			public Object parseResponse(ResponseBean bean, ApiRequest req) {
				return saveResult(bean, req);
			}
			
			public String saveResult(ResponseBean<?> query, ApiRequest req) {
				ArrayList<?> diaries  = (ArrayList<?>)query.getData();
				// Only a successful reply (state 0) with null or empty data triggers the retry.
				// The retry is a blocking fetch of the first 15 diaries for userId2 with -1 ids,
				// and its result replaces the original reply.
				if (retryWhenEmpty && query.getState() == 0 && (diaries==null|| diaries.isEmpty())) {
					query = diaryQueryApi.getPersonalDiary(-1, -1, 15, userId2);
				}
				handleDiaryResponse(query,pull2Refresh);
				return null;
			}
			
		});
	}
}
