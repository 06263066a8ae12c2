/*
 * Extends the generic web page screen into a forum list page. It chooses the layout and the
 * right-hand title button from the launch extras, then either opens the original thread or starts
 * note publishing. Results from publish and delete screens are turned into app.eventHandler calls
 * so the page refreshes in place.
 */
package com.syvovio.activity.liferange;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.syvovio.chcare.core.webapi.bean.BBSView;

import com.syvovio.activity.MainLifeViewOpen;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.web.WebViewUrlActivity;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;

import java.util.Map;

public class LifeRangeListActivity extends WebViewUrlActivity {

	private String title2;
	private int tid;
	private int cid;

	private final int publishRequestCode = 11101;
	private final int deleteRequestCode = 11102;

	/**
	 * True only when both Tid and Cid extras are present; otherwise each one defaults to -1.
	 */
	private boolean hasThread = false;
	private boolean isCommunity = false;

	@Override
	protected void onInit(final Bundle savedInstanceState) {
	
		Intent intent1 = getIntent();
		title2 = intent1.getStringExtra("title");
		tid = intent1.getIntExtra("Tid", -1);
		cid = intent1.getIntExtra("Cid", -1);
		// Each id defaults to -1, so a thread link needs both extras.
		hasThread = (tid != -1 && cid != -1);
		int layout = R.layout.webview_title_pull;

		if (title2 != null) {
			// A community title, or one that contains the app-setting text, uses the plain title
			// layout instead of the pull layout.
			if (title2.contains(getResources().getText(
					R.string.life_note_comm))) {
				isCommunity = true;
			}
			if (isCommunity
					|| title2.contains(getResources().getText(
							R.string.setting_app))) {
				layout = R.layout.webview_title;
			}
		}
		// The chosen layout id is written into the launch intent before super.onInit runs, so it
		// is already in place during the base initialization.
		intent1.putExtra("layout", layout);
		super.onInit(savedInstanceState);
	}

	@Override
	protected void initViews() {
		try {
			super.initViews();
			Intent intent = getIntent();
			boolean addNote = intent.getBooleanExtra("addNote", false);
			// addNote takes priority over hasThread; in every branch the click listener is
			// attached below, even when the button is hidden.
			if (addNote) {
				titleLayout.getmBtnRt().setBackgroundResource(
						R.drawable.btn_add_selector);
				titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
			} else if (hasThread) {
				titleLayout.getmBtnRt().setOnClickListener(this);
				titleLayout.getmBtnRt().setText(R.string.life_orgnote);
				titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
			} else {
				titleLayout.getmBtnRt().setVisibility(View.GONE);
			}
			titleLayout.getmBtnRt().setOnClickListener(this);
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}

	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.header_titletxt:
				if (webView != null)
					webView.loadUrl("javascript:app.eventHandler('scrollTop')");
				break;
			case R.id.header_btnrt:
				// 加一条对的原文链接
				if (hasThread) {
					StringBuffer sb = new StringBuffer();
					// For example, tid 5 and cid 2 give the asset path
					// "/Community/html/threadDetail.html?ID=5&CID=2", which the detail screen
					// loads from assets; this list screen then closes.
					sb.append("/Community/html/threadDetail.html?");
					sb.append("ID=");
					sb.append(tid);
					sb.append("&CID=");
					sb.append(cid);
					BBSView bbsView = new BBSView();
					bbsView.setID(tid);
					bbsView.setCID(cid);
					Intent intent = new Intent(this,
							LifeRangeDetailActivity.class);
					intent.putExtra("url", sb.toString());
					intent.putExtra("BBSView", bbsView);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(this, PublishNoteActivity.class);
					Map<String, String> map = ToastUtil.getUrlParams(url);
					String fid = map.get("FID");
					if (fid != null) {
						// A non-numeric FID makes parseInt throw, which the outer catch logs, so
						// the publish screen is not started.
						intent.putExtra("range_id", Integer.parseInt(fid));
						intent.putExtra("range_name", title2);
					}
					startActivityForResult(intent, publishRequestCode);
				}
				break;

			default:
				super.onClick(v);
				break;
			}
		} catch (Exception e) {
			Logger.logError(this, e.getMessage());
		}
	}

	@Override
	public void closeActivity() {
		// Community pages return the "ID" query value of the current url with RESULT_OK; every
		// other page returns RESULT_CANCELED with no data.
		if (isCommunity) {
			Map<String, String> map = ToastUtil.getUrlParams(url);
			String ID = map.get("ID");
			Intent data = new Intent();
			data.putExtra("ID", ID);
			setResult(Activity.RESULT_OK, data);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * 刷新列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case publishRequestCode:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String bbsStr = data.getStringExtra("bbs");
				webView.loadUrl("javascript:app.eventHandler('refreshAfterPut', ' "
						+ MainLifeViewOpen.escapeJsString(String.valueOf(bbsStr)) + " ' )");
			}
			break;
		case deleteRequestCode:
			if (data != null) {
				try {
					int Tid = data.getIntExtra("Tid", -1);
					// A favorites page removes the thread when the detail screen returned
					// RESULT_OK; any other page removes it when the result was RESULT_CANCELED. A
					// Tid of -1 is sent if the extra is missing, and a null title throws, which is
					// caught and logged.
					if (resultCode == Activity.RESULT_OK
							&& title2.contains("收藏")) {
						webView.loadUrl("javascript:app.eventHandler('refreshAfterDelete', "
								+ "'" + Tid + "' " + ")");
					} else if (resultCode == Activity.RESULT_CANCELED
							&& !title2.contains("收藏")) {
						webView.loadUrl("javascript:app.eventHandler('refreshAfterDelete', "
								+ "'" + Tid + "' " + ")");
					}
				} catch (Exception e) {
					Logger.logError(this, e.getMessage());
				}
			}
			break;
		}
	}
}
