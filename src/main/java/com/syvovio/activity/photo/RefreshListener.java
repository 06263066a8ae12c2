/*
 * Connects the pull-to-refresh scroll view to the photo wall: a pull down reloads photos through
 * the activity with code 40006, while a pull up loads nothing and only ends the refresh at once.
 */
package com.syvovio.activity.photo;

import android.widget.ScrollView;

import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;

/**
 * 照片墙下拉时重新加载照片（40006）。
 */
class RefreshListener implements PullToRefreshBase.OnRefreshListener<ScrollView> {
    private final PhotoWallActivity activity;

    RefreshListener(PhotoWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        activity.loadPhotos(40006);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
        refreshView.onRefreshComplete();
    }
}
