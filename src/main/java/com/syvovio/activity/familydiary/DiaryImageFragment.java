/*
 * Shows a diary's images in a pull-to-refresh PhotoScrollView and opens a full-screen preview when
 * an image is tapped. Setup runs from onActivityCreated, after the layout exists, and reads the
 * host FamilyDiaryActivity and the "personal_id" argument. Pulls go to the host's paging methods.
 * Taps arrive as messages on the handler registered with the scroll view, which packs every image
 * URL and the tapped index into a PhotoDetailsActivity intent.
 */
package com.syvovio.activity.familydiary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.syvovio.activity.photo.PhotoDetailsActivity;
import com.syvovio.activity.photo.PhotoScrollView;
import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;
import com.syvovio.mhome.R;

import java.util.ArrayList;

/**
 * 日记图片列表
 * 
 */
public class DiaryImageFragment extends Fragment {
  private PhotoScrollView scrollView;
  private FamilyDiaryActivity activity;
  private final int previewMessage = 15;
  private final int loadMessage = 16;
  private int personalId;

  /**
   * The host activity and personalId (the "personal_id" argument) are set in initScrollView.
   */
  public DiaryImageFragment() {
    super();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.family_diary_imglist, container, false);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initScrollView();
  }

  private void initScrollView() {
    // The host must be a FamilyDiaryActivity or the cast throws. A missing "personal_id" reads as
    // 0 from Bundle.getInt, but a null arguments Bundle throws.
    activity = (FamilyDiaryActivity) getActivity();
    personalId = getArguments().getInt("personal_id");
    scrollView = (PhotoScrollView) getView().findViewById(R.id.my_scroll_view);
    // 定义好消息通道
    scrollView.setMessageTargets(previewMessage, loadMessage, handler);
    try {
      scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
          activity.loadNextPage();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
          activity.loadMore();
        }
      });
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public PhotoScrollView getScrollView() {
    return scrollView;
  }

  /**
   * The position is reset and the visible images refreshed only when scrollFully(FOCUS_UP) returns
   * true.
   */
  public void scrollToTop() {
    if (scrollView.scrollFully(View.FOCUS_UP)) {
      scrollView.scrollToPosition(0, 0);
      scrollView.refreshVisibleImages();
    }
  }

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Only previewMessage starts a preview; other what values are ignored.
      switch (msg.what) {
        case previewMessage: {
          // 获取当前点击的图片，在整个页面的位置
          int pos = (Integer) msg.obj;
          // The message object must be an Integer index and getAllPics must return an ArrayList,
          // or the casts around this intent throw.
          Intent intent = new Intent(activity, PhotoDetailsActivity.class);
          // 点赞
          intent.putExtra("has_support_comment", true);
          // 传递需要预览的图片
          intent.putStringArrayListExtra("image_urls", (ArrayList<String>) scrollView.getAllPics());
          intent.putExtra("current_position", pos);
          intent.putExtra("personal_id", personalId);
          // Started through the activity with request code 221, the same code the list adapter
          // uses for its detail screen, so the result goes to the activity's onActivityResult.
          activity.startActivityForResult(intent, 221);
          break;
        }
        default:
          break;
      }
    }
  };

}
