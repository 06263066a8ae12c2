/*
 * Runs on the main looper and keeps the list of selected photo URLs for the photo wall. Message
 * code 40007 hands the refresh result to the activity. A long press turns on the static selection
 * flag shared through PhotoWallActivity and then falls into the click case. A click toggles one
 * URL, but only while that flag is set. Toggles, select-all and deselect-all end in showSelection,
 * which repaints every photo in the three columns; save and delete read the list and then call
 * exitSelectionMode, which clears it.
 */
package com.syvovio.activity.photo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.syvovio.chcare.core.webapi.bean.ResponseBean;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mhome.R;

import java.util.ArrayList;

/**
 * 照片墙页面的消息：照片的点击（选择模式下选中或取消）与长按（进入选择模式并选中它），离线消息取回的照片列表（40007）；
 * 以及选择模式的全选、全不选、保存到手机、删除和退出。选中的照片半透明显示。
 */
class PhotoWallHandler extends Handler {
    static final int CLICK = 40008;
    static final int LONG_CLICK = 40009;

    private final PhotoWallActivity activity;
    /**
     * A click removes the URL if present, else adds it; selectAll and restoreState replace the
     * list object instead of editing it.
     */
    private ArrayList<String> selected = new ArrayList<String>();

    PhotoWallHandler(PhotoWallActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 40007:
                activity.handleRefreshResult((ResponseBean<?>) msg.obj);
                break;
            case LONG_CLICK:
                // No break follows this case, so after selection mode is switched on the same
                // message falls into CLICK and toggles the long-pressed photo; msg.obj must then
                // be an Integer position, as for a click.
                PhotoWallActivity.selectionMode = true;
                activity.deleteLayout.setVisibility(View.VISIBLE);
                activity.setButtonVisibility(View.GONE, View.VISIBLE, View.VISIBLE);
                activity.updateTitle(1);
                // 长按的照片随即选中
            case CLICK:
                if (PhotoWallActivity.selectionMode) {
                    // msg.obj is the photo's position, turned into its URL; remove returns false
                    // when the URL was not selected, so add only runs for a new selection.
                    String url = activity.photoScrollView.getPicUrl((Integer) msg.obj);
                    if (!selected.remove(url)) {
                        selected.add(url);
                    }
                    showSelection();
                }
                break;
        }
    }

    private void showSelection() {
        // Walks the children of all three columns; each child's tag must be a PhotoViewHolder, and
        // its image carries its URL under the R.string.image_url key, matched against the list to
        // draw selected photos at half opacity.
        for (int id : new int[] { R.id.first_column, R.id.second_column, R.id.third_column }) {
            ViewGroup column = (ViewGroup) activity.photoScrollView.findViewById(id);
            for (int i = 0; i < column.getChildCount(); i++) {
                ImageView image = ((PhotoScrollView.PhotoViewHolder) column.getChildAt(i).getTag()).imageView;
                image.setAlpha(selected.contains(image.getTag(R.string.image_url)) ? 0.5f : 1f);
            }
        }
    }

    void selectAll() {
        // Copies the scroll view's full URL list into a new list, so later toggles change only
        // this copy.
        selected = new ArrayList<String>(activity.photoScrollView.getAllPics());
        showSelection();
    }

    void deselectAll() {
        selected.clear();
        showSelection();
    }

    void exitSelectionMode() {
        deselectAll();
        PhotoWallActivity.selectionMode = false;
        activity.deleteLayout.setVisibility(View.GONE);
        activity.setButtonVisibility(View.VISIBLE, View.GONE, View.GONE);
        activity.updateTitle(0);
    }

    /** 选中照片（已下载的）存入相册 */
    void saveToPhone() {
        // Starts false for an empty selection, so saving nothing reports failure; the
        // non-short-circuit &= still calls saveImageToGallery for later photos after one fails,
        // e.g. three photos with the second failing still try the third and show the failure text.
        boolean saved = !selected.isEmpty();
        for (String url : selected) {
            saved &= BitmapUtils.saveImageToGallery(activity, BitmapUtils.getCachedFile(url));
        }
        ToastUtil.show(saved ? R.string.save_photo_success_to_photowalldir : R.string.save_photo_failed);
        exitSelectionMode();
    }

    void deleteSelected() {
        for (String url : selected) {
            // Each URL must carry a numeric pid query parameter; without one Integer.parseInt
            // throws NumberFormatException.
            activity.deletePhoto(Integer.parseInt(ToastUtil.getUrlParams(url).get("pid")));
        }
        // Must follow the loop, because exiting clears the selected list.
        exitSelectionMode();
    }

    void saveState(Bundle outState) {
        outState.putStringArrayList("selected_photos", selected);
    }

    void restoreState(Bundle savedInstanceState) {
        // Only a Bundle holding the key replaces the list; otherwise the current empty list stays.
        if (savedInstanceState.getStringArrayList("selected_photos") != null) {
            selected = savedInstanceState.getStringArrayList("selected_photos");
        }
    }
}
