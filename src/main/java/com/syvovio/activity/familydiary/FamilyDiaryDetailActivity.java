/*
 * Shows one family or personal diary entry: author, text with emoticons, photos, weather and mood
 * icons, likers and comments. It lets the user like or unlike the entry, reply, delete their own
 * entry and step to neighbouring entries. onInit prepares the image loader and views, then
 * initData picks the entry from the intent or the server and hands it to bindDiary. bindDiary
 * fills every view, reloads the comments and, when navigation is enabled, starts the checks that
 * reveal the previous and next buttons. The IDs of entries deleted, liked or replied to here are
 * collected and returned to the caller in the result intent when the screen is left.
 */
package com.syvovio.activity.familydiary;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.FamilyDiaryAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.AppSupportView;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBeanWithRange;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.DiaryApi;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.input.KeyBoardEditText;
import com.syvovio.activity.widget.input.KeyBoardEmoBar;
import com.syvovio.activity.widget.input.SmileUtils;
import com.syvovio.activity.widget.input.utils.EmoticonLoader;
import com.syvovio.activity.widget.input.utils.KeyboardUtils;
import com.syvovio.activity.notify.DiaryCommentNotifyFragment;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FamilyDiaryDetailActivity extends DataLoadingActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this screen. Holds "startId-endId-size" keys of
     * loadDiaryPage requests still in flight, so an identical page request is not sent twice. Each
     * key is removed when its response is parsed.
     */
    private static volatile Set<String> pendingRequestKeys = new HashSet<String>();

    @ViewInject(value = R.id.title_layt)
    protected ActivityHeaderLayout titleLayout;

    /**
     * 表情栏对象
     */
    private KeyBoardEmoBar emoBar;

    @ViewInject(value = R.id.dairy_detail_photo_gv)
    private NineGridlayout mDiaryPhotoGrid;
    @ViewInject(value = R.id.diary_detail_reply_list)
    private ReviewList mDiaryReplyList;

    /** 被回复人的用户 ID，-1 表示直接回复日志 */
    private int replyToUid;
    /**
     * Supplies the comment rows. The click listener treats a row whose ID is -2 as "reply to the
     * entry" and a row whose ID is -1 as "load more".
     */
    private DiaryReplyAdapter replyAdapter;

    /** 用户基本信息 */
    @ViewInject(value = R.id.diary_detail_user_head)
    private ImageView mUserHead;
    @ViewInject(value = R.id.diary_detail_user_name)
    private TextView mUserName;
    /**
     * Read from the session once, in the constructor. Its ID decides whether the like button
     * starts pressed and which avatar a like or unlike adds or removes.
     */
    private User currentUser;

    /** 日志信息 */
    @ViewInject(value = R.id.diary_detail_permission)
    private ImageView mDiaryPermission;
    @ViewInject(value = R.id.diary_detail_weather)
    private ImageView mDiaryWeather;
    @ViewInject(value = R.id.diary_detail_mood)
    private ImageView mDiaryMood;
    @ViewInject(value = R.id.diary_detail_content_tv)
    private TextView mDiaryContent;
    @ViewInject(value = R.id.diary_detail_diary_time)
    private TextView mDiaryDate;
    @ViewInject(value = R.id.diary_detail_location_tv)
    private TextView mLocation;
    @ViewInject(value = R.id.diary_detail_delete_btn)
    private Button mDiaryDelete;
    @ViewInject(value = R.id.diary_detail_prev_btn)
    protected Button mDiaryPrev;
    @ViewInject(value = R.id.diary_detail_next_btn)
    protected Button mDiaryNext;

    /** 点赞信息 */
    @ViewInject(value = R.id.diary_detail_like_btn)
    protected ImageView mLikeBtn;
    @ViewInject(value = R.id.diary_detail_like)
    protected DiaryLikeLayout mDiaryLikeLayout;

    /**
     * Sends the like and unlike requests built by buildSupportView.
     */
    protected AppManagerApi appManagerApi;
    /**
     * Played on the like button, and the like request is sent only when it ends.
     */
    private Animation likeAnimation;
    /**
     * Attached to the liker avatar row, so avatars added or removed by toggleLike change with a
     * layout transition.
     */
    private LayoutTransition layoutTransition;
    /**
     * The comment being sent. It is cleared after a successful send, or when the input panel hides
     * while the text box is empty.
     */
    private DiaryComment pendingComment;
    private FamilyDiaryDetailLayout detailLayout;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Applied to the reply box in initViews as its maximum input length.
     */
    private final int maxReplyLength = 100;
    /**
     * Maps a diary ID to its "|"-separated liker IDs after each successful like or unlike. It is
     * returned to the caller as the "support_diary_id" extra.
     */
    private HashMap<Integer, String> likedUserIds;

    /**
     * Callback-based API used for fetching, deleting, paging and commenting on diary entries.
     */
    protected FamilyDiaryAsyncApi diaryService = (FamilyDiaryAsyncApi) ApiClientFactory.getInstance()
            .getServer(ServerType.CHCARE_FAMILYDIARY_SERVER);
    /**
     * IDs of entries deleted here, returned as the "del_diary_id" extra.
     */
    ArrayList<Integer> deletedDiaryIds = new ArrayList<Integer>();
    /**
     * IDs of entries that received a new comment here, returned as the "reply_diary_id" extra.
     */
    private ArrayList<Integer> repliedDiaryIds = new ArrayList<Integer>();
    /** 日志实体 */
    protected DiaryInfo diary;

    /**
     * -1 means family mode. Any other value comes from the "personal_id" extra and switches paging
     * to the personal-diary requests. The delete handler also closes the screen when it is -2.
     */
    protected int personalId = -1;
    /**
     * Filled from the current family in initData. It stays -1 when there is no current family.
     */
    protected int familyId = -1;

    /**
     * Its getFamilyDiary and getPersonalDiary calls return the response directly instead of
     * through a callback.
     */
    protected DiaryApi<String> diaryRequestApi = new DiaryApi<String>();
    /**
     * Created with no Looper argument, so its runnables run on the thread that constructed the
     * activity.
     */
    protected Handler handler = new Handler();

    /**
     * Sets defaults before onInit. replyToUid -1 means the next reply goes to the entry itself.
     */
    public FamilyDiaryDetailActivity() {
        replyToUid = -1;
        likedUserIds = new HashMap<Integer, String>();
        currentUser = UserSession.CurrentFamilyCache.getCurrentUser();
        appManagerApi = (AppManagerApi) ApiClientFactory.getInstance()
                .getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
    }

    /**
     * The order matters: bindDiary, reached through initData, uses imageLoader and displayOptions
     * from initImageLoader, and the adapter and layout transition from initViews.
     */
    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        // initData replaces this title with the personal-diary title when a personal_id extra is
        // present.
        titleLayout.getmTitleView().setText(R.string.family_diary_detail);
        titleLayout.getmBtnBack().setOnClickListener(this);
        initImageLoader();
        initViews();
        initData();
    }

    private void initViews() {
        detailLayout = (FamilyDiaryDetailLayout) findViewById(R.id.diary_detail_ly);
        likeAnimation = AnimationUtils.loadAnimation(FamilyDiaryDetailActivity.this, R.anim.support_anim);
        replyAdapter = new DiaryReplyAdapter(this);
        mDiaryReplyList.setAdapter(replyAdapter);
        // Picks a reply target from the tapped row. A -1 row only loads more comments and returns
        // before the keyboard code.
        mDiaryReplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiaryComment comment = (DiaryComment) parent.getAdapter().getItem(position);
                // The -2 row sets the target back to the entry itself and restores the default
                // hint.
                if (comment.getID().intValue() == -2) {
                    replyToUid = -1;
                    emoBar.setHintText("回复是一种鼓励");
                } else if (comment.getID().intValue() == -1) {
                    replyAdapter.loadMore();
                    return;
                } else {
                    // Any other row replies to that comment's author, and the hint shows the
                    // author's name.
                    replyToUid = comment.getUID();
                    emoBar.setHintText("回复" + comment.getUName());
                }
                KeyBoardEditText et_chat = emoBar.getEt_chat();

                // Focusability is forced on before requestFocus, so the box can take focus and the
                // soft keyboard can attach to it.
                et_chat.setFocusable(true);
                et_chat.setFocusableInTouchMode(true);
                et_chat.requestFocus();
                KeyboardUtils.showKeyboard(et_chat);
            }
        });

        mUserHead.setOnClickListener(this);
        mDiaryDelete.setOnClickListener(this);
        mLikeBtn.setOnClickListener(this);
        mDiaryNext.setOnClickListener(this);
        mDiaryPrev.setOnClickListener(this);

        // The emoticon bar is looked up after the list listener is set. That works because emoBar
        // is read only when a row is clicked.
        emoBar = (KeyBoardEmoBar) findViewById(R.id.diary_detail_keyboard);
        emoBar.setMultimediaVisibility(false);
        emoBar.setVideoVisibility(false);
        emoBar.setBuilder(EmoticonLoader.loadEmoticonSets(this));
        emoBar.setHintText("回复是一种鼓励");
        emoBar.getEt_chat().setMaxLength(maxReplyLength);
        // Only an empty input drops the reply target, so a half-written reply keeps the target it
        // was started for.
        emoBar.setAutoViewHideListener(new KeyBoardEmoBar.AutoViewHideListener() {

            @Override
            public void onAutoViewHide() {
                if (EmptyUtils.isEmptyString(emoBar.getEt_chat().getEditableText().toString())) {
                    pendingComment = null;
                    replyToUid = -1;
                }
            }
        });
        emoBar.setOnKeyBoardBarViewListener(new KeyBoardEmoBar.OnKeyBoardBarViewListener() {

            @Override
            public void onSendBtnClick(final String text) {
                // The send runs 100 ms later. diary and replyToUid are read when the runnable
                // runs, not at click time, and nothing is sent if diary is still null.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (diary != null) {
                            sendComment(diary.getID(), replyToUid, text);
                        }
                    }
                }, 100);
            }

            // Keyboard state, video and multimedia events need no handling here. The video and
            // multimedia buttons are hidden above.
            @Override
            public void onKeyBoardStateChange(int state, int height) {

            }

            @Override
            public void onVideoBtnClick() {

            }

            @Override
            public void onMultimediaBtnClick() {

            }
        });
        // Gives the detail layout the bar it manages as the keyboard area.
        detailLayout.setKeyboardLayout(emoBar);

        layoutTransition = new LayoutTransition();
        mDiaryLikeLayout.setLayoutTransition(layoutTransition);
    }

    /**
     * Dispatches the header back button, avatar, delete, previous, next and like clicks by view
     * ID.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Returns the three collected ID lists to the caller, like the back-key path in onKeyDown,
        // then closes.
        case R.id.header_btnback:
            Intent intent = new Intent();
            intent.putIntegerArrayListExtra("del_diary_id", deletedDiaryIds);
            intent.putExtra("support_diary_id", likedUserIds);
            intent.putIntegerArrayListExtra("reply_diary_id", repliedDiaryIds);
            setResult(RESULT_OK, intent);
            finish();
            break;
        /** 头像点击事件 */
        case R.id.diary_detail_user_head: {
            if (diary != null) {
                Intent i = new Intent(this, com.syvovio.activity.familydiary.PersonalDiaryActivity.class);
                i.putExtra("UID", diary.getUID());
                startActivity(i);
                finish();
            }
        }

            break;
        case R.id.diary_detail_delete_btn: {
            // Asks for confirmation before the server delete. The button is visible only when the
            // current user is the author and navigation is shown.
            confirmDelete(diary.getID());
        }
            break;
        case R.id.diary_detail_next_btn: {
            goToNextDiary();
        }
            break;
        case R.id.diary_detail_prev_btn: {
            goToPrevDiary();
        }
            break;
        // The plain tag holds the like state: 0 for not liked, 1 for liked. The tag keyed by the
        // button's ID holds the bound DiaryInfo. Both are set in bindDiary, and a click before any
        // Integer tag exists is ignored.
        case R.id.diary_detail_like_btn: {
            final ImageView likeButton = (ImageView) v;
            if (!(v.getTag() instanceof Integer)) {
                break;
            }
            final int likeState = (Integer) v.getTag();
            final DiaryInfo likedDiary = (DiaryInfo) v.getTag(R.id.diary_detail_like_btn);

            // The shared animation gets a new listener on each click, so its end acts on this
            // click's state and entry. The button is disabled from the start of the animation
            // until a response handler turns it back on.
            likeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    likeButton.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toggleLike(likeButton, likeState, likedDiary);
                }
            });
            v.startAnimation(likeAnimation);
        }
            break;
        }
    }

    /**
     * Sends a like when likeState is 0 and an unlike when it is 1. On a server state of 0 it flips
     * the button, updates the liker avatars and the entry's user ID list, records the list in
     * likedUserIds and saves the entry locally.
     */
    private void toggleLike(final ImageView likeView, int likeState, final DiaryInfo diaryInfo) {
        try {
            if (likeState == 0) {
                // op 1 asks the server to add the current user's like on this entry.
                AppSupportView support = buildSupportView(diaryInfo.getID(), (byte) 1);
                appManagerApi.doSupportAsync(support, new ResponseHandler<String>() {

                    @Override
                    public String parseResponse(final ResponseBean<?> responseBean,
                            final ApiRequest request) {
                        // Only a state of 0 changes the UI. The button is turned back on whether
                        // or not the call succeeded.
                        if (responseBean != null && responseBean.getState() == 0) {
                            likeView.setTag(1);
                            likeView.setImageResource(R.drawable.diary_like_p_icon);
                            int uid = currentUser.getID();
                            mDiaryLikeLayout.addImage(Integer.toString(uid));
                            diaryInfo.addUserId(uid);
                            likedUserIds.put(diaryInfo.getID(), diaryInfo.getUserIds());
                            getDbManager().saveOrUpdate(diaryInfo, "ID=" + diaryInfo.getID());
                        }
                        likeView.setEnabled(true);
                        return null;
                    }

                    @Override
                    public void onError(final HttpRequestException error, final ApiRequest request) {
                        super.onError(error, request);
                        likeView.setEnabled(true);
                    }
                });

            } else if (likeState == 1) {
                // op 0 asks the server to remove the current user's like.
                AppSupportView support = buildSupportView(diaryInfo.getID(), (byte) 0);
                appManagerApi.doSupportAsync(support, new ResponseHandler<String>() {

                    @Override
                    public String parseResponse(final ResponseBean<?> responseBean,
                            final ApiRequest request) {
                        if (responseBean != null && responseBean.getState() == 0) {
                            likeView.setTag(0);
                            likeView.setImageResource(R.drawable.diary_like_d_icon);
                            int uid = currentUser.getID();
                            String userIds = diaryInfo.getUserIds();
                            if (userIds != null && userIds.length() != 0) {
                                // The avatar index matches the user's position in the list. For
                                // "7|12|30" and user 12, the match is at i = 1, so the second
                                // avatar is removed.
                                String[] ids = userIds.split("\\|");
                                for (int i = 0; i < ids.length; i++) {
                                    if (uid == Integer.parseInt(ids[i])) {
                                        mDiaryLikeLayout.removeImage(i);
                                        break;
                                    }
                                }
                            }
                            // The ID list is updated after the avatar search, because the search
                            // needs the list as it was before the removal.
                            diaryInfo.deleteUserId(uid);
                            likedUserIds.put(diaryInfo.getID(), diaryInfo.getUserIds());
                            getDbManager().saveOrUpdate(diaryInfo, "ID=" + diaryInfo.getID());

                        }
                        likeView.setEnabled(true);
                        return null;
                    }

                    @Override
                    public void onError(final HttpRequestException error, final ApiRequest request) {
                        super.onError(error, request);
                        likeView.setEnabled(true);
                    }
                });
            }
        } catch (Exception e) {
            // If building or sending the request throws, the button is turned back on here, since
            // no response handler will run.
            likeView.setEnabled(true);
            e.printStackTrace();
        }
    }

    /**
     * Builds the support request: type 1, the target entry ID, the operation (1 to like, 0 to
     * unlike) and the family ID, which is added only when a current family exists.
     */
    private AppSupportView buildSupportView(int tid, byte op) {
        AppSupportView support = new AppSupportView();
        support.setType(1);
        if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
            support.setFid(UserSession.CurrentFamilyCache.getCurrentFamily().getID());
        }
        support.setTid(tid);
        support.setOp(op);
        return support;
    }

    /**
     * With the emoticon or function panel open, Back only closes the panel and consumes the key.
     * Otherwise the result intent is set first and the key goes on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 表情栏还是显示的
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (emoBar.getFootFuncLayout() != null && emoBar.getFootFuncLayout().isShown()) {
                emoBar.hideAutoView("");
                return true;
            } else {
                Intent intent = new Intent();
                intent.putIntegerArrayListExtra("del_diary_id", deletedDiaryIds);
                intent.putExtra("support_diary_id", likedUserIds);
                intent.putIntegerArrayListExtra("reply_diary_id", repliedDiaryIds);
                setResult(RESULT_OK, intent);
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chooses the entry source. When opened from the comment notification list, it fetches by the
     * "ID" extra and binds without navigation. Otherwise it binds the serialized "select_diary"
     * extra with navigation.
     */
    private void initData() {
        if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
            familyId = UserSession.CurrentFamilyCache.getCurrentFamily().getID();
        }

        // 从通知界面点击进来
        Intent intent = getIntent();
        String activityName = intent.getStringExtra("activity");
        if (EmptyUtils.isEmptyString(activityName)) {
            // With no "activity" extra, the screen's own class name is used, so the check below
            // falls through to the intent-supplied entry.
            activityName = this.getClass().getName();
        }
        // A personal_id extra switches the title and all paging to personal mode.
        personalId = intent.getIntExtra("personal_id", -1);
        if (personalId != -1) {
            titleLayout.getmTitleView().setText(R.string.personal_diary);
        }

        if (activityName.equals(DiaryCommentNotifyFragment.class.getName())) {
            int diaryId = intent.getIntExtra("ID", 0);
            diaryService.getDiaryByIdAsync(diaryId, new ResponseHandler<String>() {
                @Override
                public String parseResponse(final ResponseBean<?> responseBean,
                        final ApiRequest request) {
                    // A negative state or a missing entry closes the screen, because there is
                    // nothing to show.
                    if (responseBean.getState() >= 0 && responseBean.getData() != null) {
                        diary = (DiaryInfo) responseBean.getData();
                        // The liker ID list is prepared before binding, which reads it to set the
                        // like button and the avatars.
                        diary.initUserIds();
                        bindDiary(diary, false);
                    } else {
                        finish();
                    }
                    return null;
                }
            });
        } else {
            diary = (DiaryInfo) getIntent().getSerializableExtra("select_diary");
            if (diary != null) {
                bindDiary(diary, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills all views from one entry. The author comes from the family member info, or from the
     * current user when the user wrote it. If neither matches, the name stays empty, the boy
     * avatar is shown and the author ID stays -1, which hides delete. showNav decides whether the
     * previous and next buttons are looked up or hidden.
     */
    private void bindDiary(DiaryInfo diaryInfo, boolean showNav) {
        String userName = "";
        String userHeadUrl = "";
        boolean gender = true;
        int diaryAuthorId = -1;

        FamilyMemberInfo memberInfo = UserSession.CurrentFamilyCache.getMemberInfo(familyId, diaryInfo
                .getUID());
        User user = UserSession.CurrentFamilyCache.getCurrentUser();
        if (memberInfo != null) {
            gender = memberInfo.getUserInfo().isGender();
            diaryAuthorId = memberInfo.getUserInfo().getID();
            userName = memberInfo.getMemberName();
            userHeadUrl = BitmapUtils.buildAvatarUrl(memberInfo.getUserInfo());
        } else if (user.getID() == diaryInfo.getUID()) {
            gender = user.isGender();
            diaryAuthorId = user.getID();
            // The nickname is used when it has at least one character. Otherwise the account name
            // is used.
            userName = user.getNickName() != null && user.getNickName().length() >= 1 ? user
                    .getNickName() : user.getName();
            userHeadUrl = BitmapUtils.buildAvatarUrl(user);
        }

        // The gender placeholder is set first. The network avatar replaces it only when the URL is
        // longer than two characters.
        int defaultHeadRes = gender ? R.drawable.boy : R.drawable.girl;
        mUserHead.setImageResource(defaultHeadRes);

        if (userHeadUrl != null && userHeadUrl.length() > 2) {
            imageLoader.displayImage(userHeadUrl, mUserHead, displayOptions);
        }
        // In personal mode the avatar is not clickable, since it would open a personal diary view
        // again.
        if (personalId != -1) {
            mUserHead.setEnabled(false);
        } else {
            mUserHead.setEnabled(true);
        }

        mUserName.setText(userName);

        mDiaryDate.setText(DateUtils2.formatDate(diaryInfo.getTime(), "yyyy-MM-dd HH:mm"));
        // A privacy value of 0 shows the lock icon and 1 the unlock icon. Any other value leaves
        // the previous icon in place.
        int priv = diaryInfo.getPriv();
        if (priv == 0) {
            mDiaryPermission.setImageResource(R.drawable.icon_lock_img);
        } else if (priv == 1) {
            mDiaryPermission.setImageResource(R.drawable.icon_unlock_img);
        }

        String text = diaryInfo.getText();
        if (text != null) {
            // Turns emoticon codes in the text into image spans sized against the content view.
            Spannable span = SmileUtils.getSmiledText(FamilyDiaryDetailActivity.this, text, true,
                    mDiaryContent);
            mDiaryContent.setText(span, TextView.BufferType.SPANNABLE);
        } else {
            mDiaryContent.setText("");
        }

        String address = diaryInfo.getAddress();
        if (address != null && !address.equals("")) {
            mLocation.setVisibility(View.VISIBLE);
            mLocation.setText(address);
        } else {
            mLocation.setVisibility(View.GONE);
        }

        /** 当前用户和日志发布人一致 可删除 */
        if (user.getID() == diaryAuthorId) {
            mDiaryDelete.setVisibility(View.VISIBLE);
        } else {
            mDiaryDelete.setVisibility(View.GONE);
        }

        try {
            String pics = diaryInfo.getPics();
            if (pics != null && pics.length() >= 1) {
                // Photo URLs are "|"-separated, so "a.jpg|b.jpg" gives a two-image grid. An empty
                // or null string hides the grid.
                String[] urls = pics.split("\\|");
                mDiaryPhotoGrid.setVisibility(View.VISIBLE);
                mDiaryPhotoGrid.setImagesData(urls);
            } else {
                mDiaryPhotoGrid.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With these three animators removed, avatars appear, disappear and shift without those
        // animations.
        layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
        layoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
        String ids = diaryInfo.getUserIds();
        if (ids != null && ids.length() != 0) {
            String[] pids = ids.split("\\|");
            // Each non-matching ID sets the unliked state, and the first match sets the liked
            // state and stops. For "5|9" with current user 9, the 5 sets state 0, then the 9 sets
            // state 1.
            for (String id : pids) {
                if (id.length() > 0 && Integer.parseInt(id) == currentUser.getID()) {
                    // 该用户赞过该日志
                    mLikeBtn.setImageResource(R.drawable.diary_like_p_icon);
                    mLikeBtn.setTag(1);
                    break;
                } else {
                    mLikeBtn.setImageResource(R.drawable.diary_like_d_icon);
                    mLikeBtn.setTag(0);
                }
            }
            mDiaryLikeLayout.setImagesData(pids);

        } else {
            mLikeBtn.setImageResource(R.drawable.diary_like_d_icon);
            mLikeBtn.setTag(0);
            mDiaryLikeLayout.setImagesData((String[]) null);
        }
        // Stores the entry itself, so a like click acts on the entry bound at that moment.
        mLikeBtn.setTag(R.id.diary_detail_like_btn, diaryInfo);
        // Collapses the comment list back to its short form, then loads the comments for this
        // entry.
        replyAdapter.setShowAll(false);
        replyAdapter.loadComments(diaryInfo.getID());

        // 天气和心情图标的资源 ID 是连续的
        if (diaryInfo.getWeather() != null && diaryInfo.getWeather() > 0) {
            mDiaryWeather
                    .setImageResource(2130837666 + diaryInfo.getWeather() - 1);
        }
        // The mood icon uses the same offset scheme from its own base ID.
        if (diaryInfo.getMood() != null && diaryInfo.getMood() > 0) {
            mDiaryMood.setImageResource(2130837655 + diaryInfo.getMood() - 1);
        }

        if (showNav) {
            loadPrevDiary();
            loadNextDiary();
        } else {
            // Entries opened from a notification get no navigation and no delete button.
            mDiaryNext.setVisibility(View.GONE);
            mDiaryPrev.setVisibility(View.GONE);
            mDiaryDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the next button, keeping its space, until a lookup finds a newer entry. Personal mode
     * and entries marked with saved pages make a 15-entry page request ending at this entry. Other
     * family entries run a one-entry lookup on the handler's thread.
     */
    private void loadNextDiary() {
        mDiaryNext.setVisibility(View.INVISIBLE);
        if (personalId != -1) {
            loadDiaryPageWithRange(-1, diary.getID(), 15, -1, true, true);
        } else if (diary.getHavePage() > 0) {
            loadDiaryPage(-1, diary.getID(), 15, -1, true);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<?> data;
                    if (personalId != -1) {
                        data = (List<?>) diaryRequestApi.getPersonalDiary(-1, diary.getID(), 1,
                                personalId).getData();

                    } else {
                        data = (List<?>) diaryRequestApi.getFamilyDiary(familyId, -1, diary.getID(),
                                1, -1).getData();
                    }
                    if (data != null && !data.isEmpty()) {
                        // The button is shown only if it is still INVISIBLE, so a GONE set by a
                        // later bindDiary without navigation is not undone.
                        if (mDiaryNext.getVisibility() == View.INVISIBLE) {
                            mDiaryNext.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors loadNextDiary in the other direction. The current ID becomes the start ID and the
     * size is -15, or -1 for the single lookup.
     */
    private void loadPrevDiary() {
        mDiaryPrev.setVisibility(View.INVISIBLE);
        if (personalId != -1) {
            loadDiaryPageWithRange(diary.getID(), -1, -15, -1, false, true);
        } else if (diary.getHavePage() > 0) {
            loadDiaryPage(diary.getID(), -1, -15, -1, false);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<?> data;
                    if (personalId != -1) {
                        data = (List<?>) diaryRequestApi
                                .getPersonalDiary(diary.getID(), -1, -1, personalId).getData();

                    } else {
                        data = (List<?>) diaryRequestApi.getFamilyDiary(familyId,
                                diary.getID(), -1, -1, -1).getData();
                    }
                    if (data != null && !data.isEmpty()) {
                        // Shows the previous button only if it is still INVISIBLE, for the same
                        // reason as the next button.
                        if (mDiaryPrev.getVisibility() == View.INVISIBLE) {
                            mDiaryPrev.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Moves to the neighbouring entry on the end-ID side and reports whether it did. In personal
     * mode the move is asynchronous and true is returned at once. In family mode the result comes
     * straight back, and the method rebinds and returns true only when an entry came back.
     */
    final boolean goToNextDiary() {
        boolean firstDiary;
        if (personalId != -1) {
            // The forward argument is false here, but with onlyChangeImage false the response
            // handler never reads it. It just replaces and rebinds the entry.
            loadPrevDiaryPage(-1, diary.getID(), 1, -1, false);
            firstDiary = true;
        } else {
            List<DiaryInfo> data = (List<DiaryInfo>) diaryRequestApi
                    .getFamilyDiary(familyId, -1, diary.getID(), 1, -1).getData();
            if (data != null && !data.isEmpty()) {
                diary = data.get(0);
                bindDiary(diary, true);
                firstDiary = true;
            } else {
                firstDiary = false;
            }
        }
        return firstDiary;
    }

    /**
     * Same as goToNextDiary, but on the start-ID side, with a size of -1.
     */
    final boolean goToPrevDiary() {
        boolean firstDiary;
        if (personalId != -1) {
            loadPrevDiaryPage(diary.getID(), -1, -1, -1, false);
            firstDiary = true;
        } else {
            List<DiaryInfo> data = (List<DiaryInfo>) diaryRequestApi.getFamilyDiary(familyId,
                    diary.getID(), -1, -1, -1).getData();
            if (data != null && !data.isEmpty()) {
                diary = data.get(0);
                bindDiary(diary, true);
                firstDiary = true;
            } else {
                firstDiary = false;
            }
        }
        return firstDiary;
    }

    /**
     * After confirmation, deletes on the server. On a non-negative state it removes the local
     * copy, records the ID and moves to a neighbouring entry. If no neighbour is found, it returns
     * the deleted IDs and closes. The dialog is dismissed whatever the outcome.
     */
    private void confirmDelete(final int diaryId) {
        final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
        dialog.setTitleRes(R.string.delete_diary)
                .setMessage(R.string.delete_diary_dialog_msg)
                .setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diaryService.deletePersonalDiaryAsync(diaryId, new DiaryApi<String>() {
                            @Override
                            public String parseResponse(final ResponseBean<?> responseBean,
                                    final ApiRequest request) {
                                if (responseBean.getState() >= 0) {
                                    try {
                                        deleteLocalDiary(diaryId);
                                        // A personalId of -2 closes the screen straight after the
                                        // local delete. The code below still runs.
                                        if (personalId == -2) {
                                            finish();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    deletedDiaryIds.add(diaryId);
                                    // The short-circuit tries the next entry first, and the
                                    // previous one only if that found nothing.
                                    if (!(goToNextDiary() || goToPrevDiary())) {
                                        Intent intent = new Intent();
                                        intent.putIntegerArrayListExtra("del_diary_id",
                                                deletedDiaryIds);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                }
                                dialog.dismiss();
                                return null;
                            }
                        });
                    }
                }).setNegativeButton(R.string.cancel_quxiao);

        dialog.show();
    }

    /*
     * 请求数据
     */
    public void loadDiaryPage(final int startId, final int endId, final int size,
            final long startMillis, final boolean forward) {
        if (UserSession.CurrentFamilyCache.getCurrentFamily() == null) {
            return;
        }
        this.showLoadingDialog();
        // startMillis and forward are not part of the key. For example, startId -1, endId 42 and
        // size 15 give "-1-42-15".
        final String key = startId + "-" + endId + "-" + size;
        if (!pendingRequestKeys.contains(key)) {
            pendingRequestKeys.add(key);
            diaryService.getFamilyDiaryAsync(familyId, startId, endId, size, startMillis, false,
                    new DiaryApi<String>(true) {
                        @Override
                        public String parseResponse(final ResponseBean<?> responseBean,
                                final ApiRequest request) {
                            try {
                                pendingRequestKeys.remove(key);
                                // Locally cached responses change neither the buttons nor the
                                // saved page markers. Only a server answer with a non-negative
                                // state does.
                                if (!responseBean.isLocData() && responseBean.getState() >= 0) {
                                    saveRangeResult((ResponseBeanWithRange<?>) responseBean);
                                    if (responseBean.getData() != null) {
                                        if (forward)
                                            mDiaryNext.setVisibility(View.VISIBLE);
                                        else
                                            mDiaryPrev.setVisibility(View.VISIBLE);

                                    } else {
                                        if (forward)
                                            mDiaryNext.setVisibility(View.INVISIBLE);
                                        else
                                            mDiaryPrev.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dismissLoadingDialog();
                            return null;
                        }
                    });
        }
    }

    /**
     * Updates the local "has more pages" markers after a server page. The current entry's marker
     * is cleared. So is the marker of every stored entry with an ID above the page's first item.
     * When the state is 1, the page's last item is marked. For example, a page of IDs 50, 48, 45
     * with state 1 clears markers above 50 and marks 45.
     */
    private void saveRangeResult(ResponseBeanWithRange<?> responseBean) {
        try {
            if (responseBean.isLocData() || responseBean.getState() < 0 || responseBean.getData() == null) {
                return;
            }
            if (diary != null) {
                diary.setHavePage(0);
                getDbManager().saveOrUpdate(diary, "ID=" + diary.getID());
            }

            List<DiaryInfo> data = (List<DiaryInfo>) responseBean.getData();
            if (responseBean.getState() >= 0) {
                DiaryInfo litteDiary = data.get(0);
                List<DiaryInfo> questionableData = getDbManager().findAll(DiaryInfo.class, true, "ID > "
                        + litteDiary.getID() + " and HavePage > 0", null, null, null, null);
                for (DiaryInfo item : questionableData) {
                    item.setHavePage(0);
                    getDbManager().saveOrUpdate(item, "ID=" + item.getID());
                }
            }

            if (responseBean.getState() == 1 && !data.isEmpty()) {
                DiaryInfo litteDiary = data.get(data.size() - 1);
                litteDiary.setHavePage(1);
                getDbManager().saveOrUpdate(litteDiary, "ID=" + litteDiary.getID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadDiaryPageWithRange with forward set to false.
     */
    public void loadPrevDiaryPage(int startId, int endId, int size, long startMillis,
            boolean onlyChangeImage) {
        loadDiaryPageWithRange(startId, endId, size, startMillis, false, onlyChangeImage);
    }

    /**
     * Requests a personal diary page. Viewing your own diary sends -1 for both the user and the
     * family; anyone else's sends personalId and the current family's ID. With onlyChangeImage, a
     * server result only shows or hides a nav button. Without it, the first returned entry
     * replaces the current one and is rebound with navigation.
     */
    public void loadDiaryPageWithRange(int startId, int endId, int size, long startMillis,
            final boolean forward, final boolean onlyChangeImage) {
        int uid = -1;
        int fid = -1;
        if (personalId != UserSession.CurrentFamilyCache.getCurrentUser().getID()) {
            uid = personalId;
            fid = UserSession.CurrentFamilyCache.getCurrentFamily().getID();
        }
        showLoadingDialog();
        diaryService.getPersonalDiaryAsync(startId, endId, size, fid, uid, new DiaryApi<String>(true) {
            @Override
            public String parseResponse(final ResponseBean<?> responseBean, final ApiRequest request) {
                if (!responseBean.isLocData() && responseBean.getState() >= 0) {
                    if (responseBean.getData() != null) {
                        if (onlyChangeImage) {
                            if (forward)
                                mDiaryNext.setVisibility(View.VISIBLE);
                            else
                                mDiaryPrev.setVisibility(View.VISIBLE);
                        } else {
                            List<DiaryInfo> dataList = (List<DiaryInfo>) responseBean.getData();
                            if (dataList != null && !dataList.isEmpty()) {
                                diary = dataList.get(0);
                                bindDiary(diary, true);
                            }
                        }
                    } else {
                        if (onlyChangeImage) {
                            if (forward)
                                mDiaryNext.setVisibility(View.INVISIBLE);
                            else
                                mDiaryPrev.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                dismissLoadingDialog();
                return null;
            }
        });
    }

    /**
     * Builds the comment even before the text check, so blank or whitespace-only input sends
     * nothing but leaves pendingComment set. A replyId of -1 becomes a null reply, meaning a reply
     * to the entry itself.
     */
    public void sendComment(final int attachId, int replyId, String content) {
        pendingComment = new DiaryComment();
        pendingComment.setDiaryID(attachId);
        pendingComment.setReplyID(replyId == -1 ? null : replyId);
        if (content != null && content.trim().length() > 0) {
            showLoadingDialog();
            pendingComment.setUID(UserSession.CurrentFamilyCache.getCurrentUser().getID());
            pendingComment.setText(content.trim());
            diaryService.addDiaryCommentAsync(pendingComment, new ResponseHandler<String>() {
                @Override
                public String parseResponse(final ResponseBean<?> responseBean,
                        final ApiRequest request) {
                    try {
                        if (responseBean.getState() >= 0 && responseBean.getData() != null) {
                            // The response data is the new comment's ID. The local copy takes that
                            // ID and is marked as having a page before it is stored.
                            int replyId = (Integer) responseBean.getData();
                            DiaryComment replyItem = pendingComment;
                            replyItem.setHavePage(1);
                            replyItem.setID(replyId);
                            FamilyMemberInfo memberInfo = UserSession.CurrentFamilyCache
                                    .getMemberInfo(familyId, replyItem.getUID());

                            // The comment author's name is the family member name, or the current
                            // user's nickname when there is no member info.
                            replyItem.setUName(memberInfo == null ? UserSession.CurrentFamilyCache
                                    .getCurrentUser().getNickName() : memberInfo.getMemberName());

                            // The replied-to name is filled only for a non-negative reply ID found
                            // among the family members. Otherwise it stays null.
                            if (replyItem.getReplyID() != null
                                    && replyItem.getReplyID().intValue() >= 0) {
                                memberInfo = UserSession.CurrentFamilyCache.getMemberInfo(familyId, replyItem
                                        .getReplyID());
                            } else {
                                memberInfo = null;
                            }

                            replyItem.setReplyUName(memberInfo == null ? null : memberInfo
                                    .getMemberName());
                            saveOrUpdate(replyItem, "ID =" + replyId);

                            // The count is raised on the currently bound entry. It is stored under
                            // attachId, and that ID is recorded for the result intent.
                            diary.setCommentCnt(diary.getCommentCnt() + 1);
                            saveOrUpdate(diary, "ID= " + attachId);
                            repliedDiaryIds.add(attachId);

                            // Resets the reply state and the input bar after a successful send, so
                            // the next reply goes to the entry with the default hint.
                            pendingComment = null;
                            replyToUid = -1;
                            replyAdapter.loadComments(diary.getID());
                            emoBar.clearInput();
                            emoBar.hideAutoView("");
                            emoBar.setHintText("回复是一种鼓励");
                        }
                    } catch (Exception e) {
                    }
                    // Any exception above is swallowed, and the loading dialog is dismissed in
                    // every case.
                    dismissLoadingDialog();
                    return null;
                }
            });
        }
    }

    /**
     * Gets the shared image loader and the avatar display options. If this fails, the error is
     * logged and both fields stay null.
     */
    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
            displayOptions = BitmapUtils.buildDisplayOptions(-1, true);
        } catch (Exception e) {
            Logger.logError(this, e);
        }
    }
}
