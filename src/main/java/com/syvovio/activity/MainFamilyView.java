/*
 * Renders the home-screen family module: when CurrentFamilyCache holds a family it shows the
 * family header, shortcut tiles and a paged photo wall, and otherwise the create/join panel.
 * attach must run first, because it stores the activity and image loader and registers with
 * MessageReceiver. refresh then reads the cached family and fetches the photo wall. Photo data
 * comes from the photo-wall server, or from a local source when the response is null or has a
 * negative state. Both paths convert SelectedPicsView entries to URLs that feed PhotoPagerAdapter,
 * and offline messages of type 603 or a changed photo selection trigger a reload.
 */
package com.syvovio.activity;

import com.syvovio.activity.anniversary.AnniversaryActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.message.MessageType;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.TaskRunner;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.SelectedPicsView;
import cn.syvovio.chcare.core.webapi.family.FamilyPhotoHandler;

import com.syvovio.activity.family.CreateFamilyActivity;
import com.syvovio.activity.family.FamilyMsgActivity;
import com.syvovio.activity.family.JoinFamilyActivity;
import com.syvovio.activity.photo.PhotoDetailsActivity;
import com.syvovio.activity.photo.PhotoSelectActivity;
import com.syvovio.activity.photo.ViewPagerFixed;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.chat.ChatFamilyCircleActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.other.photoview.PhotoViewHelper;
import com.syvovio.activity.widget.other.photoview.PhotoViewImpl;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.network.NetworkUtil;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.service.message.OfflineMessageHandler;
import com.syvovio.service.task.receiver.MessageReceiver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页家庭模块
 */
@Page(pageId = R.layout.main_family_view)
public class MainFamilyView extends LinearLayout
        implements View.OnClickListener, OfflineMessageHandler {

    /**
     * Static, so it is shared by every instance. Zero means there has been no successful server
     * load since the last reset. Each server response that passes the state check sets it to the
     * current time, and resetLoadTime, onDestroyView and the join_family update clear it.
     */
    private static long sLastLoadTime = 0;
    
    // 模块UI
    @ViewInject(value = R.id.layout_1)
    private LinearLayout mLayout1;
    @ViewInject(value = R.id.family_photo)
    private ImageView mFamilyPhotoImg;
    @ViewInject(value = R.id.family_name)
    private TextView mFamilyNameTxt;
    @ViewInject(value = R.id.family_sign)
    private TextView mFamilyDesTxt;
    @ViewInject(value = R.id.txt_family_msg_grade)
    private TextView mFamilyGradeTxt;

    @ViewInject(value = R.id.go_where_layout)
    private LinearLayout mGoWhereLayout;
    @ViewInject(value = R.id.family_circle_layout)
    private LinearLayout mFamilyCircleLayout;
    @ViewInject(value = R.id.diary_layout)
    private LinearLayout mDiaryLayout;
    @ViewInject(value = R.id.anniversary_layout)
    private LinearLayout mAnniversaryLayout;

    @ViewInject(value = R.id.layout_photo_wall)
    private RelativeLayout mPhotoWallLayout;
    @ViewInject(value = R.id.red_point_img)
    private ImageView mRedPointImg;
    /** 家庭邀请按钮 */
    @ViewInject(value = R.id.invite_member)
    private ImageButton mInviteMemberBtn;

    @ViewInject(value = R.id.curr_page)
    private TextView mCurPageTxt;
    @ViewInject(value = R.id.Photo_wall_view_pager)
    private ViewPagerFixed mViewPager;
    @ViewInject(value = R.id.no_photo_img)
    private ImageView mNoPhotoImg;

    @ViewInject(value = R.id.no_family_layout)
    private LinearLayout mNoFamilyLayout;
    @ViewInject(value = R.id.create_family_btn)
    private Button mCreateFamilyBtn;
    @ViewInject(value = R.id.join_family_btn)
    private Button mJoinFamilyBtn;
    @ViewInject(value = R.id.photo_wall_list_btn)
    private Button mPhotosListBtn;

    /**
     * Set by attach. Clicks, the network check and photo-wall pages all start screens or read
     * state through it, so it must be set before any of those run.
     */
    private MainActivity mActivity;
    /** 图片下载器 */
    private ImageLoader mImageLoader;
    /**
     * Replaced by a new adapter on every setupViewPager call.
     */
    private PhotoPagerAdapter mPhotoAdapter;
    /**
     * Snapshot of CurrentFamilyCache taken by updateFamilyInfo; loadPhotos sends no request while
     * it is null.
     */
    private Family mFamily = null;
    /**
     * Placeholder options for photo-wall pages, built once in initEmptyImage and passed to every
     * displayImage call in the adapter.
     */
    private DisplayImageOptions mEmptyImageOptions;
    /**
     * Index of the last selected page. It survives adapter rebuilds and is clamped in
     * setupViewPager, so a shorter list opens on its last page instead of past the end.
     */
    private int mCurrentPos = 0;
    /**
     * Latest photo-wall URL list, replaced after each load and sent to the photo-selection screen
     * under selected_list.
     */
    private ArrayList<String> mPhotoUrls = new ArrayList<String>();
    /**
     * Photo-wall server client, fetched from the shared factory when the view is created.
     */
    private TaskRunner mPhotoWallService = (TaskRunner) ApiServerProvider.ApiClientFactory.getInstance()
            .getServer(ApiServerProvider.ServerType.CHCARE_PHOTOWALL_SERVER);
    private String mTag = "MainFamilyViewNew";
    /**
     * Converts message 603, which handleMessages posts, into a loadPhotos call on this handler's
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 603:// 照片墙服务端有变更
                loadPhotos();
                break;
            }
        };

	};

    public MainFamilyView(Context context, AttributeSet attrs) {
        super(context, attrs);
		// Inflates the view through ViewInjector and adds it to this layout; later methods use the
		// @ViewInject fields without null checks.
		addView(ViewInjector.getInstance().inflateView(this, context, false));
    }

    /**
     * 绑定Activity的方法
     * 
     * @param activity
     */
    public void attach(MainActivity activity) {
        mActivity = activity;
        mImageLoader = ImageLoader.getInstance();
        // Listeners and registration come after mActivity and mImageLoader are set, because click
        // handling and photo display use both.
        initListeners();
    }

    private void initListeners() {
        mGoWhereLayout.setOnClickListener(this);
        mFamilyCircleLayout.setOnClickListener(this);
        mAnniversaryLayout.setOnClickListener(this);
        mDiaryLayout.setOnClickListener(this);
        mInviteMemberBtn.setOnClickListener(this);
        mCreateFamilyBtn.setOnClickListener(this);
        mJoinFamilyBtn.setOnClickListener(this);
        mPhotosListBtn.setOnClickListener(this);
        mLayout1.setOnClickListener(this);
        mPhotoWallLayout.setOnClickListener(this);
        mNoPhotoImg.setOnClickListener(this);
        // The red point starts hidden and is changed only through setRedPointVisible.
        mRedPointImg.setVisibility(GONE);
        // Registration routes photo-wall messages to handleMessages; onDestroyView removes it.
        MessageReceiver.getInstance().register(this);

        // Placeholder options must exist before any pager page is instantiated.
        initEmptyImage();
    }

    /**
     * 刷新UI(外部调用)
     */
    public void refresh() {
        // Family info is loaded first because getSelPhotosData ends in loadPhotos, which needs the
        // mFamily assigned here.
        updateFamilyInfo();
        getSelPhotosData();
    }

    /**
     * 重新加载照片
     */
    public void reloadPhotos() {
        getSelPhotosData();
	}
	
	/**
	 * Maps update events, keyed by string resource ids, to the matching refresh. join_family has
	 * no break, so it clears the shared load time and then falls into the removal and dissolve
	 * cases, which refresh everything and show the id as a toast.
	 */
	public void handleUpdate(int what) {
        switch (what) {
        case R.string.join_family:// 加入家庭
            resetLoadTime();
        case R.string.delete_by_host:// 房主移出家庭
        case R.string.family_dismiss:// 家庭解散
            refresh();
            ToastUtil.show(what);
            break;
        case R.string.update_family_info: // 配置家庭信息
        case R.string.main_activity_update_family_info:
            updateFamilyInfo();
            break;
        case R.string.main_activity_update_family_info_and_photowall:
            refresh();
            break;
        case R.string.main_activity_update_family_photowall:
            getSelPhotosData();
            break;
        }
    }

    private void updateFamilyInfo() {
        // A null family switches the module to the create/join panel. mFamily is then null, so
        // later photo loads send nothing.
        mFamily = CurrentFamilyCache.getCurrentFamily();
        if (mFamily != null) {
            setFamilyVisible(true);
            mFamilyNameTxt.setText(mFamily.getName());
            String familySign = getResources().getString(
                    R.string.set_family_describe);
            // A null or empty sign falls back to the set_family_describe text. For example, sign
            // "" shows the prompt, and sign "abc" shows abc.
            mFamilyDesTxt.setText((mFamily.getSign() == null
                    || mFamily.getSign().length() < 1) ? familySign : mFamily
                    .getSign());
            // The family level is formatted into the family_grade string.
            mFamilyGradeTxt.setText(getResources().getString(
                    R.string.family_grade, mFamily.getLevel()));
            loadFamilyPhoto();
        } else {
            setFamilyVisible(false);
        }
    }

    /**
     * 整个家庭模块是否可见
     * 
     * @param isVisible
     */
    private void setFamilyVisible(boolean isVisible) {
        // The header and photo wall are always toggled together, opposite to the no-family panel,
        // so only one of the two states is visible.
        if (isVisible) {
            mLayout1.setVisibility(VISIBLE);
            mPhotoWallLayout.setVisibility(VISIBLE);
            mNoFamilyLayout.setVisibility(GONE);
        } else {
            mLayout1.setVisibility(GONE);
            mPhotoWallLayout.setVisibility(GONE);
            mNoFamilyLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * 加载家庭照片
     */
    private void loadFamilyPhoto() {
        // A null URL sets the default drawable directly; otherwise the loader fetches the URL with
        // options built from that same drawable.
        if (mFamily.getPhotoUrl() != null) {
            DisplayImageOptions options = BitmapUtils.buildDisplayOptions(
                    R.drawable.default_family_bg, false);
            mImageLoader.displayImage(mFamily.getPhotoUrl(), mFamilyPhotoImg, options);
        } else {
            mFamilyPhotoImg.setImageResource(R.drawable.default_family_bg);
        }
    }

    @Override
    public void onClick(View v) {
        // Set by branches that refuse to open a screen, and shown once after the switch.
        String toast = null;
        switch (v.getId()) {
        case R.id.layout_1:
            mActivity.startActivity(new Intent(mActivity, FamilyMsgActivity.class));
            break;
        case R.id.create_family_btn:// 创建家庭
            mActivity.startActivity(new Intent(mActivity, CreateFamilyActivity.class));
            break;
        case R.id.join_family_btn:// 加入家庭
            mActivity.startActivity(new Intent(mActivity, JoinFamilyActivity.class));
            break;
        case R.id.invite_member:// 邀请家庭成员
            mActivity.openActivity(R.string.activity_id_invite_member);
            break;
        case R.id.layout_photo_wall:
        case R.id.no_photo_img:
            // Tapping the wall or the empty-photo image retries the load, subject to the network
            // check in getSelPhotosData.
            reloadPhotos();
            break;
        case R.id.photo_wall_list_btn: // 选择照片
            Intent photoSel = new Intent(mActivity,
                    PhotoSelectActivity.class);
            // The current URLs are passed under selected_list, with request code 10719 identifying
            // the result.
            photoSel.putStringArrayListExtra("selected_list", mPhotoUrls);
            mActivity.startActivityForResult(photoSel, 10719);
            break;
        case R.id.go_where_layout:
            mActivity.openActivity(R.string.activity_id_gowhere);
            break;
        case R.id.family_circle_layout:
            // Chat needs a family with a nonzero ID and at least two cached members. With a null
            // member list or only one member, the invite prompt is set instead.
            if (mFamily != null && mFamily.getID() != 0) {
                if (CurrentFamilyCache.getCurrentMembers() == null
                        || CurrentFamilyCache.getCurrentMembers().size() < 2) {
                    toast = "您还没有可交流的家人,快快去邀请吧！";
                } else {
                    mActivity.startActivity(new Intent(mActivity, ChatFamilyCircleActivity.class));
                }
            } else {
                toast = getResources().getString(
                        R.string.msg_after_create_family);
            }
            // The red point is cleared in every branch, even when the chat screen does not open.
            setRedPointVisible(INVISIBLE);
            break;
        case R.id.anniversary_layout:
            // Anniversary and diary use the same nonzero-ID family check as chat, and fall back to
            // the same msg_after_create_family toast.
            if (mFamily != null && mFamily.getID() != 0) {
                mActivity.startActivity(new Intent(mActivity,
                        AnniversaryActivity.class));
            } else {
                toast = getResources().getString(
                        R.string.msg_after_create_family);
            }
            break;
        case R.id.diary_layout:
            if (mFamily != null && mFamily.getID() != 0) {
                mActivity.openActivity(R.string.activity_id_familydirary);
            } else {
                toast = getResources().getString(
                        R.string.msg_after_create_family);
            }
            break;
        }
        if (toast != null) {
            Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void initEmptyImage() {
        // 显示照片墙之前先初始化图片加载器
        BitmapUtils.initImageLoader();
        // The options are built only once, so a repeated attach reuses them.
        if (mEmptyImageOptions == null)
            mEmptyImageOptions = BitmapUtils.buildDisplayOptions(
                    R.drawable.empty_photo, false);
    }

    @Override
    public void handleMessages(Map<MessageType, List<OfflineMessageBean<?>>> allMsg) {
        try {
            // Only FAMILY_PHOTOWALL_SERVICE_ROUTER messages are examined. The first message with
            // type 603 ends the scan and posts 603, so a batch with several changes causes a
            // single reload.
            List<OfflineMessageBean<?>> mOfflineMessage =
                    allMsg.get(MessageType.FAMILY_PHOTOWALL_SERVICE_ROUTER);

            if (!EmptyUtils.isEmptyCollection(mOfflineMessage)) {
                // 是否相册改变
                boolean hasChanged = false;
                for (OfflineMessageBean<?> offlineMsg : mOfflineMessage) {
                    switch (offlineMsg.getType()) {
                    case 603:
                        hasChanged = true;
                        break;
                    }
                    if (hasChanged) {
                        break;
                    }
                }
                if (hasChanged) {
                    mHandler.sendEmptyMessage(603);
        }


            }

        } catch (Exception e) {
            // Any exception, such as one from a null map, is printed and swallowed, leaving the
            // wall unchanged.
            e.printStackTrace();
        }
    }


    /**
     * 获得已选的照片数据
     */
    private void getSelPhotosData() {
        // When offline, only a toast is shown and the current wall stays as it is.
        if (NetworkUtil.isAvailable(mActivity)) {
            loadPhotos();
        } else {
            ToastUtil.show(R.string.err_net_connected);
        }
    }

    @Override
    public MessageType[] getMsgType() {
        // Declares the single message type this view subscribes to, which matches the key read in
        // handleMessages.
        return new MessageType[] {MessageType.FAMILY_PHOTOWALL_SERVICE_ROUTER};
    }
    
    public boolean hasLoaded() {
        // True once any instance has had a successful server load since the last reset.
        return sLastLoadTime != 0;
    }
    
    public void resetLoadTime() {
        sLastLoadTime = 0;
    }

	public void setRedPointVisible(int visibility) {
		// Skips the call when the visibility already matches.
		if (mRedPointImg.getVisibility() != visibility) {
			mRedPointImg.setVisibility(visibility);
        }
    }

    /**
     * 注销消息监听并重置加载时间
     */
    public void onDestroyView() {
        Logger.logInfo(mTag, "MainFamilyViewNew----onDestory---");
        MessageReceiver.getInstance().unregister(this);
        // The static load time is cleared together with unregistering, so hasLoaded reports false
        // for the next view.
        sLastLoadTime = 0;
    }
    /**
     * 加载照片墙
     */
    public void loadPhotos() {
        // Without a family no request is made, and the wall keeps its previous content.
        if (mFamily != null) {
            mPhotoWallService.requestSelectedPhotos(mFamily.getID(),
                    new FamilyPhotoHandler<Object>() {

                        @Override
                        public Object parseResponse(ResponseBean<?> response,
                                ApiRequest apiRequest) {
                            try {
                            // 先判断服务是否有数据,无数据则调用loadLocalPhotos
                            if (response == null || response.getState() < 0) {
                                loadLocalPhotos();
                            } else {
                                    // Null data becomes an empty list, which onPhotosLoaded turns
                                    // into the empty-photo image.
                                    List<SelectedPicsView> data = (List<SelectedPicsView>) response.getData();
                                    // The time is recorded before conversion, so hasLoaded becomes
                                    // true even if conversion or display then throws.
                                    sLastLoadTime = System.currentTimeMillis();
                                    // 加载到了值
                                    onPhotosLoaded(data == null ? new ArrayList<String>() : toPhotoUrls(data));
                            }
                            } catch (Exception e) {
                                // Any failure in parsing, conversion or display is reported to the
                                // activity, and the callback still returns null.
                                mActivity.handleLoadError();
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * 请求不到服务（或没有）时调用
     */
    private void loadLocalPhotos() {
        try {
            // A new handler is used as a local data source and queried with the family ID and
            // true.
            FamilyPhotoHandler<Object> localSource = new FamilyPhotoHandler<Object>();
            if (mFamily != null) {
                @SuppressWarnings("unchecked")
                List<SelectedPicsView> data = (List<SelectedPicsView>) localSource
                        .getFamilySelectPhotos(mFamily.getID(), true).getData();
                // data为空则隐藏照片墙
                if (data == null || data.isEmpty()) {
                    // An empty local result hides the wall but keeps the previous mPhotoUrls,
                    // unlike onPhotosLoaded.
                    setPhotoWallVisible(false);
                    return;
                }
                setPhotoWallVisible(true);
                ArrayList<String> urls = toPhotoUrls(data);
                setupViewPager(urls);
                mPhotoUrls = urls;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 相册加载完成
     * 
     * @param urls
     */
    private void onPhotosLoaded(ArrayList<String> urls) {
        // The list is stored even when empty, so an empty server result also clears what the
        // selector receives.
        mPhotoUrls = urls;
        if (urls == null || urls.size() == 0) {
            setPhotoWallVisible(false);
            return;
        }
        setPhotoWallVisible(true);
        setupViewPager(urls);
    }

    /**
     * 设置相册控件
     * 
     * @param urls
     */
    @SuppressWarnings("deprecation")
    private void setupViewPager(ArrayList<String> urls) {
        try {
            // Each load builds a fresh adapter over the new list, so all pages are rebuilt.
            mPhotoAdapter = new PhotoPagerAdapter(mActivity, urls);
            mViewPager.setAdapter(mPhotoAdapter);
            mViewPager.setEnabled(false);
            // The adapter also listens for page changes, keeping mCurrentPos and the counter in
            // step.
            mViewPager.setOnPageChangeListener(mPhotoAdapter);
            if (urls != null && !urls.isEmpty()) {
                int count = urls.size();
                // Clamp example: mCurrentPos 4 with 3 URLs becomes 2, and the counter reads 3/3.
                if (mCurrentPos >= count)
                    mCurrentPos = count - 1;

                mViewPager.setCurrentItem(mCurrentPos);
                // The counter is 1-based, so index 0 of 5 shows 1/5.
                mCurPageTxt.setText((mCurrentPos + 1) + "/" + count);
            }
        } catch (Exception e) {
            Logger.logError(this, e);
            e.printStackTrace();
        }
    }

    /**
     * 转换成图片地址
     * 
     * @param source
     */
    private ArrayList<String> toPhotoUrls(List<SelectedPicsView> source) {
        String realUrl = null;
        ArrayList<String> result = new ArrayList<String>();
        for (SelectedPicsView photo : source) {
            realUrl = photo.getPics();
            // Entries with a diary ID of at least 1 get &diaryId appended and are built against
            // File?. All others, including a null diary ID, are built against photo?. For example,
            // pics p with diary ID 7 becomes p&diaryId=7 before buildUrl. The output order matches
            // the input.
            if (photo.getDiaryID() != null && photo.getDiaryID() >= 1) {
                // 日记图片, API=File
                realUrl = realUrl + "&diaryId=" + photo.getDiaryID();
                realUrl = BitmapUtils.buildUrl("File?", realUrl, false);
            } else {
                // 家庭图片，API=photo
                realUrl = BitmapUtils.buildUrl("photo?", realUrl, false);
            }
            result.add(realUrl);
        }
        return result;
    }

    /**
     * 相册是否可见
     * 
     * @param isVisible
     */
    private void setPhotoWallVisible(boolean isVisible) {
        // The pager and counter are shown or hidden together, opposite to the empty-photo image.
        if (isVisible) {
            mViewPager.setVisibility(VISIBLE);
            mCurPageTxt.setVisibility(VISIBLE);
            mNoPhotoImg.setVisibility(GONE);
        } else {
            mViewPager.setVisibility(GONE);
            mCurPageTxt.setVisibility(GONE);
            mNoPhotoImg.setVisibility(VISIBLE);
        }

    }

    /**
     * 选择照片返回后，若有改变则重新加载照片墙
     * 
     * @param data
     */
    public void handleIntent(Intent data) {
        // Reloads only when has_change is true; a null intent or a missing extra does nothing.
        // Unlike reloadPhotos, it calls loadPhotos directly without the network check.
        if (data != null && data.getBooleanExtra("has_change", false)) {
            loadPhotos();
        }
    }


    /**
     * Pages over the URL list and also acts as the page-change listener, updating the counter and
     * mCurrentPos as the user swipes.
     */
    class PhotoPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private ArrayList<String> photoUrls = new ArrayList<String>();
        private Context context;

        public PhotoPagerAdapter(Context context, ArrayList<String> photoUrls) {
            this.context = context;
            // Keeps the caller's list reference, which is the same list stored in mPhotoUrls.
            this.photoUrls = photoUrls;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is inflated fresh and shown with CENTER_CROP.
            View view = LayoutInflater.from(context).inflate(R.layout.image_zoom_layout, null);
            PhotoViewImpl photoView = (PhotoViewImpl) view.findViewById(R.id.zoom_image_view);
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Tapping a page opens the detail screen at that position with the whole list and
            // comments turned off.
            photoView.setOnViewTapListener(new PhotoViewHelper.OnViewTapListener() {

                @Override
                public void onViewTap(View view, float x, float y) {
                    Intent intent = new Intent(getContext(),
                            PhotoDetailsActivity.class);
                    intent.putExtra("has_support_comment", false);
                    intent.putExtra("current_position", position);
                    intent.putStringArrayListExtra("image_urls", photoUrls);
                    getContext().startActivity(intent);

                }
            });
            // If the URL lookup or display throws, the page is still added to the container, just
            // without an image.
            try {
                String url = photoUrls.get(position);
                mImageLoader.displayImage(url, photoView, mEmptyImageOptions);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The view itself is the page key: isViewFromObject compares it by identity and
            // destroyItem removes it.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Example: selecting index 1 of 4 photos shows 2/4.
            mCurrentPos = arg0;
            mCurPageTxt.setText((mCurrentPos + 1) + "/"
                    + (photoUrls.size()));
            Logger.logInfo(mTag, "mCurrPos=[" + mCurrentPos
                    + "]mPhotoViewList.size()=[" + photoUrls.size()
                    + "]");
        }

    }

}
