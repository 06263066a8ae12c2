/*
 * Shows a swipeable full-screen gallery of the images passed in the launching intent, with a page
 * counter and a popup for saving or sharing the current image. When enabled, it also shows a
 * bottom bar with the support and comment counts of the diary each image belongs to. Each image
 * string carries a diaryId parameter. Diary data is read from the local store first; when it is
 * absent it is fetched asynchronously, and handleDiaryAction then completes the requested step.
 * Support changes made here or in the opened diary detail page are gathered in supportDiaryIds and
 * handed back as the activity result on finish.
 */
package com.syvovio.activity.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.bean.AppSupportView;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.DiaryApi;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.familydiary.FamilyDiaryDetailActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ShareHelper;
import com.syvovio.activity.widget.other.photoview.PhotoViewHelper;
import com.syvovio.activity.widget.other.photoview.PhotoViewImpl;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 图片详情页
 */
public class PhotoDetailsActivity extends com.syvovio.activity.DataLoadingActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    private PhotoPagerAdapter photoAdapter;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    @ViewInject(id = R.id.btn_back)
    private ImageButton mBackBtn;                     // 返回按钮
    @ViewInject(id = R.id.page_text)
    private TextView mPageText;                     // 页尾
    @ViewInject(id = R.id.setting_photo)
    private Button mSettingPhotoBtn;                // 更多
    private PopupWindow popupWindow;                // 弹出菜单
    @ViewInject(id = R.id.bottom_layout)
    private LinearLayout mBottomLayout;                // 底部菜单
    @ViewInject(id = R.id.btn_support)
    private TextView mSupportBtn;                    // 赞
    @ViewInject(id = R.id.btn_comment)
    private TextView mCommentBtn;                    // 评论

    /**
     * Index of the page on screen; set from the intent, then by onPageSelected, and read by every
     * action on the current image.
     */
    private int currentPosition;
    /**
     * Replaced in onInit by the intent list. Elements are either display URLs or image ids,
     * depending on useImageUrls; rows used for diary lookup must contain a diaryId query
     * parameter.
     */
    private List<String> imageUrls = new ArrayList<String>();
    private boolean useImageUrls = true;            // true - 使用ImageUrls; false - 使用ImageIds;

    private ShareHelper shareHelper;

    /**
     * Passed unchanged to the diary detail page; stays -1 when the intent has no personal_id.
     */
    private int personalId = -1;

    protected AppManagerApi appManagerApi = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().
            getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);        // 支持信息

    protected FamilyDiaryAsyncApi familyDiaryApi = (FamilyDiaryAsyncApi) ApiServerProvider.ApiClientFactory.getInstance().
            getServer(ApiServerProvider.ServerType.CHCARE_FAMILYDIARY_SERVER);        // 家庭日记接口

    /**
     * Local diary store that getDiaryInfo queries synchronously before falling back to the
     * network.
     */
    protected DiaryApi<String> requestHelper = new DiaryApi<>();

    private User currentUser = UserSession.CurrentFamilyCache.getCurrentUser();

    private boolean hasSupportComment = false;        // 是否支持评论和支持数据

    private int supportState = 0;        // 是否已点赞(0-未赞;1-已赞)

    /**
     * Merged with the map returned by the diary detail page and sent back on finish under the
     * support_diary_id extra.
     */
    private HashMap<Integer, String> supportDiaryIds = new HashMap<Integer, String>();    // 已修改的日记(key为日记编号,value为修改后的UserIds)

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        try {
            // All extras are read before the views are built, because initViews and initListeners
            // depend on the list and on hasSupportComment. Any exception here, including one from
            // view setup, is only printed and leaves the screen partly initialized.
            currentPosition = getIntent().getIntExtra("current_position", 0);
            imageUrls = getIntent().getStringArrayListExtra("image_urls");
            hasSupportComment = getIntent().getBooleanExtra("has_support_comment", false);
            personalId = getIntent().getIntExtra("personal_id", -1);

            // 没有ImageUrls时使用ImageIds
            if (EmptyUtils.isEmptyCollection(imageUrls)) {
                // Falls back to the image_ids extra. useImageUrls becomes false only when that
                // list is non-empty, and getImageUrl then turns each id into a file URL.
                imageUrls = getIntent().getStringArrayListExtra("image_ids");
                if (!EmptyUtils.isEmptyCollection(imageUrls)) {
                    useImageUrls = false;
                }
            }

            // 初始化元素
            initViews();

            // 初始化监听器
            initListeners();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 初始化元素
    private void initViews() {

        // 初始化ViewPager
        int imageSize = imageUrls != null ? imageUrls.size() : 0;
        // The pager is built only when the start position lies inside the list. For example, 3
        // images with current_position 3 leave the pager and page text unset. The counter is
        // one-based, so position 0 of 5 shows "1/5".
        if (imageSize > currentPosition) {
            viewPager = (ViewPagerFixed) findViewById(R.id.view_pager);
            photoAdapter = new PhotoPagerAdapter();
            viewPager.setAdapter(photoAdapter);
            viewPager.setCurrentItem(currentPosition);
            viewPager.setOnPageChangeListener(this);
            viewPager.setEnabled(false);
            mPageText.setText((currentPosition + 1) + "/" + imageSize);
        }

        // Counts are loaded only for a valid position. A null result means an async fetch is
        // pending, and handleDiaryAction with action 0 fills the buttons when it returns.
        if (hasSupportComment && imageSize > currentPosition) {
            DiaryInfo diary = getDiaryInfo(currentPosition, 0);        // 赞和评论数据
            if (diary != null) {
                updateDiaryInfo(diary);
            }
        }

    }

    // 初始化监听器
    private void initListeners() {

        // 返回
        mBackBtn.setOnClickListener(this);

        // 更多(保存照片、分享)
        mSettingPhotoBtn.setOnClickListener(this);
        mSettingPhotoBtn.setTextColor(getResources().getColorStateList(R.color.button_text));

        // 支持、评论
        mSupportBtn.setOnClickListener(this);
        mCommentBtn.setOnClickListener(this);

        // 初始化弹出菜单
        initPopupWindow();

        // 初始化加载器
        BitmapUtils.initImageLoader();
        displayOptions = BitmapUtils.buildDisplayOptions(R.drawable.empty_photo, false);

        // 设置底部菜单状态
        if (hasSupportComment) {
            mBottomLayout.setVisibility(View.VISIBLE);    // 显示
        } else {
            mBottomLayout.setVisibility(View.GONE);        // 隐藏
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Any scroll movement of the pager closes the save/share popup.
        dismissPopup();
    }

    @Override
    public void onPageSelected(int position) {
        try {
            // Updates the counter and, when the bottom bar is in use, the support and comment
            // values for the new page. Errors are logged rather than thrown.
            currentPosition = position;
            mPageText.setText((currentPosition + 1) + "/" + imageUrls.size());

            if (hasSupportComment) {
                DiaryInfo diary = getDiaryInfo(currentPosition, 0);            // 赞和评论数据
                if (diary != null) {
                    updateDiaryInfo(diary);
                }
            }

        } catch (Exception e) {
            Logger.logError(PhotoDetailsActivity.this, e);
        }
    }

    /**
     * Sets the comment and support counts, then picks the support icon by scanning the
     * pipe-separated user id list for the current user. For "3|7|12" with user 7, the scan marks
     * the diary supported at the second id and stops; with user 9 every id leaves it unsupported.
     * Empty segments, as in "3||7", are skipped, and a non-numeric segment throws
     * NumberFormatException.
     */
    private void updateDiaryInfo(DiaryInfo diary) {
        if (diary != null) {
            // 评论、赞的数量和状态
            mCommentBtn.setText(String.valueOf(diary.getCommentCnt()));                                        // 评论数
            mSupportBtn.setText(String.valueOf(diary.getSupportQua()));                                        // 点赞数
            String uids = diary.getUserIds();
            if (uids != null && uids.length() != 0) {
                String[] userIds = uids.split("\\|");
                for (String uid : userIds) {
                    if (uid.length() > 0 && Integer.parseInt(uid) == currentUser.getID()) {
                        setSupportState(true);        // 已点赞
                        break;
                    } else {
                        setSupportState(false);        // 未点赞
                    }
                }
            } else {
                setSupportState(false);        // 未点赞
            }
        }
    }

    // 设置点赞按钮状态
    private void setSupportState(boolean isSupport) {
        // supportState drives toggleSupport: 1 sends a cancel and 0 sends a support. Icon bounds
        // are set explicitly because setCompoundDrawables draws with the drawable's current
        // bounds.
        if (isSupport) {        // 已点赞
            supportState = 1;
            Drawable drawable = getResources().getDrawable(R.drawable.photo_support_p_icon);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mSupportBtn.setCompoundDrawables(drawable, null, null, null);
        } else {
            supportState = 0;        // 未点赞
            Drawable drawable = getResources().getDrawable(R.drawable.photo_support_d_icon);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mSupportBtn.setCompoundDrawables(drawable, null, null, null);
        }
    }

    // 获取对应的数据 - type: 0-点赞和评论数据; 1-详情; 2-赞
    private DiaryInfo getDiaryInfo(int position, int type) {
        // Parses the query parameters of the row at position; a row ending in ?diaryId=42 looks up
        // diary 42 locally. Local data is returned for immediate use. Otherwise the network fetch
        // starts with type, so the same action runs later, and null is returned so the caller does
        // nothing now. Rows without a diaryId yield null and start no fetch.
        String row = imageUrls.get(position);
        Map<?, ?> map = ToastUtil.getUrlParams(row);
        String diaryId = (String) map.get("diaryId");                            // 日记编号
        if (!EmptyUtils.isEmptyString(diaryId)) {
            DiaryInfo diary = (DiaryInfo) requestHelper.getDiary(Integer.valueOf(diaryId)).getData();
            if (diary != null) {
                return diary;
            } else {
                fetchDiaryInfo(Integer.valueOf(diaryId), type);
            }
        }
        return null;
    }

    // 获取异步数据
    private void fetchDiaryInfo(int diaryId, final int type) {
        // The callback stores the fetched diary locally after initUserIds, keyed by an ID where
        // clause, so later lookups of the same id hit the local store. It then runs the action
        // named by type. Responses with a negative state or no data are ignored.
        familyDiaryApi.getDiaryByIdAsync(diaryId, new ResponseHandler() {
            @Override
            public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                return saveResult(responseBean, request);
            }

            public String saveResult(ResponseBean<?> response, ApiRequest request) {
                if (response.getState() >= 0 && response.getData() != null) {
                    DiaryInfo diary = (DiaryInfo) response.getData();
                    diary.initUserIds();
                    getDbManager().update(diary, "ID=" + diary.getID());
                    handleDiaryAction(diary, type);        // 执行操作
                }
                return null;
            }
        });
    }

    // 日记操作 - action: 0-点赞和评论数据; 1-详情; 2-赞
    private void handleDiaryAction(DiaryInfo diary, int action) {
        // Dispatches the codes used by getDiaryInfo: 0 refreshes the bottom bar, 1 opens the
        // detail page and 2 toggles support. Any other value does nothing.
        if (action == 0) {
            updateDiaryInfo(diary);            // 点赞和评论数据
        } else if (action == 1) {
            openDiaryDetail(diary);            // 打开评论页
        } else if (action == 2) {
            toggleSupport(diary);            // 点赞
        }
    }

    // 获取图像路径
    private String getImageUrl(int position) {
        String image = imageUrls.get(position);
        // When ids were supplied, the id is converted to a file URL through BitmapUtils; URLs are
        // returned unchanged. Display, share and save all use this, so they address the same
        // cached image.
        return !useImageUrls ? BitmapUtils.buildFileUrl(image, false) : image;
    }

    @Override
    public void onClick(View v) {
        // The save and share entries are views in the popup layout, registered in initPopupWindow,
        // so they share this handler with the screen buttons.
        switch (v.getId()) {
            case R.id.btn_back:            // 返回
                finish();
                break;
            case R.id.btn_support:        // 赞
                // Null means the diary is still being fetched; the toggle then happens in
                // handleDiaryAction with action 2.
                DiaryInfo diaryS = getDiaryInfo(currentPosition, 2);            // 赞和评论数据
                if (diaryS != null) {
                    toggleSupport(diaryS);
                }
                break;
            case R.id.btn_comment:        // 评论
                DiaryInfo diaryC = getDiaryInfo(currentPosition, 1);            // 赞和评论数据
                if (diaryC != null) {
                    openDiaryDetail(diaryC);
                }
                break;
            case R.id.layout_view_save:        // 保存
                saveImage();
                break;
            case R.id.layout_share:            // 分享
                share();
                break;
            case R.id.setting_photo:        // 更多
                clickSettingPhotoBtn(v);
                break;

            default:
                break;
        }
    }

    // 打开日记详情页
    private void openDiaryDetail(DiaryInfo diary) {
        // Request code 221 is matched in onActivityResult, which merges the detail page's support
        // changes and closes this page as well.
        Intent intent = new Intent(PhotoDetailsActivity.this, FamilyDiaryDetailActivity.class);
        intent.putExtra("activity", this.getClass().getName());
        intent.putExtra("personal_id", personalId);
        intent.putExtra("select_diary", diary);
        startActivityForResult(intent, 221);
    }

    // 支持和取消支持
    private void toggleSupport(final DiaryInfo diary) {
        try {
            // Only states 0 and 1 are handled. On a response with state 0, the diary's user ids
            // are changed locally, saved, shown and recorded in supportDiaryIds so the caller can
            // refresh its list. Any other response leaves everything unchanged.
            if (supportState == 0) { // 用户未点赞
                AppSupportView supportView = buildSupportView(diary.getID(), (byte) 1);
                appManagerApi.doSupportAsync(supportView, new ResponseHandler() {
                    @Override
                    public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                        return saveResult(responseBean, request);
                    }

                    public String saveResult(ResponseBean<?> resp, ApiRequest request) {
                        if (resp != null && resp.getState() == 0) {
                            ToastUtil.show("点赞成功");

                            // 修改列表状态
                            diary.addUserId(currentUser.getID());
                            getDbManager().update(diary, "ID=" + diary.getID());
                            updateDiaryInfo(diary);
                            supportDiaryIds.put(diary.getID(), diary.getUserIds());        // 记录已更新的日志编号
                        }

                        return null;
                    }
                });
            } else if (supportState == 1) { // 用户已点赞，取消点赞
                AppSupportView supportView = buildSupportView(diary.getID(), (byte) 0);
                appManagerApi.doSupportAsync(supportView, new ResponseHandler() {
                    @Override
                    public Object parseResponse(ResponseBean responseBean, ApiRequest request) {
                        return saveResult(responseBean, request);
                    }

                    public String saveResult(ResponseBean<?> resp, ApiRequest request) {
                        if (resp != null && resp.getState() == 0) {
                            ToastUtil.show("取消成功");

                            // 修改列表状态
                            diary.deleteUserId(currentUser.getID());
                            getDbManager().update(diary, "ID=" + diary.getID());
                            updateDiaryInfo(diary);
                            supportDiaryIds.put(diary.getID(), diary.getUserIds());        // 记录已更新的日志编号
                        }

                        return null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 创建支持实体
    private AppSupportView buildSupportView(int diaryId, byte stateType) {
        // Type 1 marks a family diary target. The family id is set only when a current family
        // exists.
        AppSupportView supportView = new AppSupportView();
        supportView.setType(1);        // 1-家庭日记
        supportView.setTid(diaryId);        // 原内容编号
        supportView.setOp(stateType);    // 1：支持 0：取消
        if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
            supportView.setFid(UserSession.CurrentFamilyCache.getCurrentFamily().getID());
        }
        return supportView;
    }

    // 分享
    private void share() {
        shareHelper = new ShareHelper(this);    // 初始化分享帮助类
        // Holds a single path; when the image is not in the cache, the entry is null.
        ArrayList<String> imagePaths = new ArrayList<String>(1);
        File imageFile = BitmapUtils.getCachedFile(getImageUrl(currentPosition));
        imagePaths.add(imageFile == null ? null : imageFile.getPath());
        shareHelper.setImagePaths(imagePaths);
        shareHelper.showPopup();
        dismissPopup();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lifecycle callbacks reach the share helper only after share() has created it.
        if (shareHelper != null) {
            shareHelper.handleWeiboIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (shareHelper != null) {
            shareHelper.handleWeiboResponse(intent);
        }
    }

    // 保存图片
    private void saveImage() {
        try {
            saveToGallery();
            dismissPopup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存至图库
    public void saveToGallery() {
        // Reads the file that the image loader cached under the display URL. The toast reports the
        // boolean returned by BitmapUtils.saveImageToGallery.
        File file = ImageLoader.getInstance().getDiscCache().get(getImageUrl(currentPosition));
        if (BitmapUtils.saveImageToGallery(getApplicationContext(), file)) {
            ToastUtil.show(R.string.save_photo_success_to_photowalldir);
        } else {
            ToastUtil.show(R.string.save_photo_failed);
        }

    }

    // 显示更多
    private void clickSettingPhotoBtn(View parent) {
        // Toggles the popup. Showing it also dims the window, and the dismiss listener restores
        // full opacity, so every way of dismissing undoes the dimming.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
            dimBackground();
        } else {
            dismissPopup();
        }
    }

    // 背景变暗
    private void dimBackground() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.9f;
        getWindow().setAttributes(params);
    }

    // 背景恢复
    private void restoreBackground() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1f;
        getWindow().setAttributes(params);
    }

    // 隐藏更多
    public boolean dismissPopup() {
        // Returns whether a popup was actually closed; finish() uses this so that back first
        // closes the menu.
        boolean result = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            result = true;
        }
        return result;
    }

    // 初始化弹出窗口
    @SuppressLint("InflateParams")
    private void initPopupWindow() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // 引入窗口配置文件
        View view = inflater.inflate(R.layout.popup_photo_detail_new, null);
        view.findViewById(R.id.layout_view_save).setOnClickListener(this);     // 查看与保存
        view.findViewById(R.id.layout_share).setOnClickListener(this);      // 分享

        // 创建 PopupWindow 对象
        int screenW = DisplayUtil.getScreenWidth() / 3;
        int screenH = screenW / 3 * 2;
        popupWindow = new PopupWindow(view, screenW, screenH);

        // 关闭事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                restoreBackground();    // 恢复背景
            }
        });

    }

    // 图片适配器
    @SuppressLint("InflateParams")
    class PhotoPagerAdapter extends PagerAdapter {
        /**
         * Number of getItemPosition calls still to be answered with POSITION_NONE after a data
         * change.
         */
        private int pendingCount = 0;

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            final String imageUrl = getImageUrl(position);
            View imageLayout = LayoutInflater.from(PhotoDetailsActivity.this).inflate(R.layout.image_zoom_layout, null);
            final PhotoViewImpl zoomIv = (PhotoViewImpl) imageLayout.findViewById(R.id.zoom_image_view);
            imageLoader.displayImage(imageUrl, zoomIv, displayOptions);
            // 长按显示更多菜单
            zoomIv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickSettingPhotoBtn(v);
                    return false;
                }
            });
            zoomIv.setOnViewTapListener(new PhotoViewHelper.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    dismissPopup();
                }
            });

            view.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by the root view returned from instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Forces the pager to rebuild its pages. After notifyDataSetChanged, the next
            // getCount() calls to getItemPosition return POSITION_NONE; with 4 images, four pages
            // are dropped and re-instantiated. Later calls fall back to the default.
            pendingCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {

            int itemPosition = POSITION_UNCHANGED;

            if (pendingCount > 0) {
                pendingCount--;
                itemPosition = POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }

            return itemPosition;
        }
    }


    /* ==========================================
     *           其他
     * ==========================================*/


    @Override
    public void finish() {

        // 弹出菜单显示时仅关闭菜单
        if (!dismissPopup()) {

            // 返回页面
            Intent intent = new Intent();
            // Back is two-step. With the popup open, only the popup closes; otherwise the
            // accumulated support changes are returned with RESULT_OK.
            intent.putExtra("support_diary_id", supportDiaryIds);
            this.setResult(Activity.RESULT_OK, intent);

            super.finish();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Share results are forwarded whatever the request code.
        if (shareHelper != null) {
            shareHelper.onTencentResult(requestCode, resultCode, data);
        }

        // 返回
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 221:

                    // 点赞和评论编号
                    HashMap<Integer, String> sdMap = (HashMap<Integer, String>) data.getSerializableExtra("support_diary_id");
                    if (!EmptyUtils.isEmptyMap(sdMap)) {
                        Set<Integer> s = sdMap.keySet();
                        for (int diaryId : s) {
                            String userIds = sdMap.get(diaryId);
                            supportDiaryIds.put(diaryId, userIds);
                        }
                    }

                    // 返回页面
                    data.putExtra("support_diary_id", supportDiaryIds);
                    this.setResult(Activity.RESULT_OK, data);

                    super.finish();

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareHelper != null) {
            // The share helper exists only if share() ran.
            shareHelper.releaseResources();        // 释放资源
        }
    }

}
