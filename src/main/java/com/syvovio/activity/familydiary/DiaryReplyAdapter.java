/*
 * List adapter for a diary's comments that folds long lists. loadComments requests the comments
 * asynchronously and replaces the list when the response carries data. folded() then decides
 * whether to show every comment, or the first FOLDED_COUNT followed by a single sentinel row,
 * moreRow, whose ID is -1. getCount, getItem and getView all go through folded(), and loadMore or
 * setShowAll(true) turns folding off.
 */
package com.syvovio.activity.familydiary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.DiaryApi;

import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.mhome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 日记详情的评论：从服务器取（存入本地，取不到时用本地的），先显示前几条，
 * 其余折成一行“查看更多评论”（ID 为 -1），点开后显示全部。
 */
public class DiaryReplyAdapter extends BaseAdapter {
	/**
	 * With more than 5 comments and showAll false, rows 0–4 are comments and row 5 is moreRow, so
	 * getCount returns 6.
	 */
	private static final int FOLDED_COUNT = 5;
	private final Activity activity;
	private final FamilyDiaryAsyncApi diaryService = (FamilyDiaryAsyncApi) ApiClientFactory.getInstance()
			.getServer(ServerType.CHCARE_FAMILYDIARY_SERVER);
	/**
	 * A single sentinel instance. getView recognises it by identity, not by its -1 ID.
	 */
	private final DiaryComment moreRow = new DiaryComment();
	private List<DiaryComment> comments = new ArrayList<DiaryComment>();
	private boolean showAll;

	public DiaryReplyAdapter(Activity activity) {
		this.activity = activity;
		moreRow.setID(-1);
	}

	public void loadComments(int diaryId) {
		diaryService.getDiaryCommentAsync(diaryId, -1, -1, -1, -1, new DiaryApi<String>(true) {
			@SuppressWarnings("unchecked")
			@Override
			public String parseResponse(ResponseBean<?> response, ApiRequest request) {
				// A response with null data leaves the current list and display unchanged.
				if (response.getData() != null) {
					// The list is replaced rather than appended to, so repeated loads do not
					// duplicate rows.
					comments = (List<DiaryComment>) response.getData();
					notifyDataSetChanged();
				}
				return null;
			}
		});
	}

	public void loadMore() {
		setShowAll(true);
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
		notifyDataSetChanged();
	}

	private boolean folded() {
		// With 5 or fewer comments nothing is folded, and showAll has no visible effect.
		return !showAll && comments.size() > FOLDED_COUNT;
	}

	@Override
	public int getCount() {
		return folded() ? FOLDED_COUNT + 1 : comments.size();
	}

	@Override
	public DiaryComment getItem(int position) {
		// Only position 5 can map to moreRow; positions 0–4 read comments directly.
		return folded() && position == FOLDED_COUNT ? moreRow : comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is cast straight to TextView. This works because this adapter only
		// creates TextViews.
		TextView row = convertView != null ? (TextView) convertView : new TextView(activity);
		DiaryComment comment = getItem(position);
		if (comment == moreRow) {
			row.setText(R.string.diary_more_comments);
		} else {
			// A null commenter name becomes empty. A reply reads "name 回复 replyName", followed by
			// the full-width colon and the comment text.
			String name = comment.getUName() == null ? "" : comment.getUName();
			if (comment.getReplyUName() != null) {
				name = name + " 回复 " + comment.getReplyUName();
			}
			row.setText(SmileUtils.getSmiledText(activity, name + "：" + comment.getText(), true, row), TextView.BufferType.SPANNABLE);
		}
		return row;
	}
}
