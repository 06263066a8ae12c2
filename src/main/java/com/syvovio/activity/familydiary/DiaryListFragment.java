/*
 * Shows diaries in a pull-to-refresh list backed by a DiaryListAdapter. Setup runs in
 * onActivityCreated, once the layout exists. It reads the host FamilyDiaryActivity and the
 * "personal_id" argument, passes that id to a new adapter, and sends a pull down to the host's
 * loadNextPage and a pull up to loadMore. getAdapter exposes the adapter so callers can give it
 * data.
 */
package com.syvovio.activity.familydiary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvovio.BaseActivity;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshListView;
import com.syvovio.mhome.R;

/**
 * 日记列表
 * 
 */
public class DiaryListFragment extends Fragment {
  private DiaryListAdapter adapter;
  private ImageView emptyView;
  private PullToRefreshListView listView;
  private FamilyDiaryActivity activity;
  private int personalId;// 制定显示特定的详情

  /**
   * The host activity and personalId (the "personal_id" argument) are set in initList and used for
   * paging callbacks and the adapter.
   */
  public DiaryListFragment() {
    super();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.family_diary_datalist, container, false);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initList();
  }

  private void initList() {
    activity = (FamilyDiaryActivity) getActivity();
    // A missing key reads as 0, which is neither the adapter's family-wide -1 nor a personal id
    // above 0, so avatar taps stay off and setDiaries skips initUserIds.
    personalId = getArguments().getInt("personal_id");
    adapter = new DiaryListAdapter((BaseActivity) getActivity());
    adapter.setPersonalId(personalId);
    listView = (PullToRefreshListView) getView().findViewById(R.id.family_diary_list);
    listView.setAdapter(adapter);
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.loadNextPage();
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.loadMore();
      }
    });
  }

  public DiaryListAdapter getAdapter() {
    return adapter;
  }

  public void showEmptyView() {
    // The placeholder image is built on the first call and reused on later ones.
    if (emptyView == null) {
      emptyView = new ImageView(activity);
      emptyView.setImageResource(R.drawable.diary_bg);
      emptyView.setVisibility(View.VISIBLE);
      emptyView.setScaleType(ImageView.ScaleType.FIT_XY);
    }
    listView.setEmptyView(emptyView);
  }

  public void finishRefresh() {
    try {
      // Exceptions from ending the refresh are printed and not rethrown.
      listView.onRefreshComplete();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void scrollToTop() {
    listView.setSelection(0);
  }

}
