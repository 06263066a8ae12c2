/*
 * Shows and edits one family circle's details: its name, signature, photo, the user's card name
 * within it, and two per-user on/off settings. It also lets the user leave the circle. The host
 * activity calls loadRange once to read the family, members, user and config from
 * UserSession.CurrentFamilyCache. Click handlers then open the text-input screen, the photo picker
 * or the quit dialog, and the results return through handleActivityResult. Each successful server
 * update is written to the database and the session cache and recorded in updateFlag, which the
 * activity reads through getupdateData.
 */
package com.syvovio.activity.liferange;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.AppSetting;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.PhotoSelectPopupView;
import com.syvovio.activity.widget.TextInputBean;
import com.syvovio.activity.widget.activity.TextInputActivity;
import com.syvovio.common.Logger;
import com.syvovio.common.ViewInjector;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description:我的圈子信息
 * </p>
 */

@Page(pageId = R.layout.current_range_info_view)
public class CurrentRangeInfoView extends LinearLayout implements View.OnClickListener {

    /**
     * Request codes compared in handleActivityResult. Only the three text codes are passed from
     * this class (through openTextInput); the picture codes only match results whose request code
     * equals these numbers.
     */
    private static final int INTENT_FAMILY_MEMBER_NAME = 9901;
    private static final int INTENT_FAMILY_NAME = 9902;
    private static final int INTENT_FAMILY_SIGN = 9903;
    private static final int INTENT_PICK_PIC = 19001;
    private static final int INTENT_PICK_CAMERA = 19002;
    private static final int INTENT_PICK_CROP = 19003;

    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout mTitleLayout;

    @ViewInject(id = R.id.range_head_layout)
    private LinearLayout mBackGround;

    @ViewInject(id = R.id.range_head_img)
    private ImageView mRangePhotoImg;

    @ViewInject(id = R.id.range_name_txt)
    private TextView mRangeNameTxt;

    @ViewInject(id = R.id.range_desc_layout)
    private LinearLayout mRangeDescLayout;

    @ViewInject(id = R.id.range_desc_msg)
    private TextView mRangeDescTxt;

    @ViewInject(id = R.id.my_range_cardname_layout)
    private RelativeLayout mRangeCardnameLayout;

    @ViewInject(id = R.id.my_range_name)
    private TextView mRangeCardnameTxt;

    @ViewInject(id = R.id.checkbox_dynamic)
    private CheckBox mDynamicSwitchBtn;

    @ViewInject(id = R.id.chat_prompt_checkbox)
    private CheckBox mChatSwitchBtn;

    @ViewInject(id = R.id.quit_range_btn)
    private Button mQuitBtn;

    /**
     * Host activity, set on the first loadRange call; a null value means the view has not been
     * loaded yet.
     */
    private LifeRangeActivity activity;

    /**
     * The circle being shown; replaced by saveFamily after each successful update, so later clones
     * start from the saved state.
     */
    private Family family;

    private User user;
    private UserAppConfig appConfig;
    /**
     * Last change kind: 1 photo, 2 name, 3 quit, 4 card name, 5 signature. Quit and photo set it
     * only on success; name, signature and card name set it before the request is sent.
     */
    private int updateFlag = 0;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions imageOptions;

    private PhotoSelectPopupView photoPicker;

    private List<FamilyMemberInfo> members = new ArrayList<FamilyMemberInfo>();

    /**
     * Obtained from the shared factory by server type and cast, so a mismatched server type fails
     * with ClassCastException when the view is constructed.
     */
    private AppManagerApi managerApi = AppManagerApi.class
            .cast(ApiServerProvider.ApiClientFactory.getInstance()
                    .getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER));

    private FamilyApi familyApi = FamilyApi.class
            .cast(ApiServerProvider.ApiClientFactory.getInstance()
                    .getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER));

    public CurrentRangeInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewInjector injector = ViewInjector.getInstance();
        // Adds the view returned by the injector as a child of this LinearLayout.
        addView(injector.inflateView(this, context, false));
    }

    private void bindListeners() {
        mTitleLayout.getmBtnRt().setVisibility(View.GONE);
        mTitleLayout.getmBtnBack().setOnClickListener(this);
        mRangePhotoImg.setOnClickListener(this);
        mRangeCardnameLayout.setOnClickListener(this);
        mRangeNameTxt.setOnClickListener(this);
        mRangeDescLayout.setOnClickListener(this);
        mQuitBtn.setOnClickListener(this);
    }

    /**
     * Only the first call does any work, because this.activity is non-null afterwards; later calls
     * with another rangeId are ignored. Exceptions, such as a missing cache entry, are printed and
     * leave the view partly bound.
     */
    public void loadRange(LifeRangeActivity activity, int rangeId) {
        try {
            if (this.activity == null) {
                bindListeners();
                setSwitchListeners();
                this.activity = activity;
                // The cache keys families and members by the range ID as a string, so rangeId 12
                // is looked up as "12".
                family = (Family) UserSession.CurrentFamilyCache.getFamilies()
                        .get(String.valueOf(rangeId));
                members = UserSession.CurrentFamilyCache.getFamilyMembers(String.valueOf(rangeId));
                if (family != null) {
                    mTitleLayout.getmTitleView().setText(family.getName());
                }
                bindData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills every widget from the cached user, config and family, and enables editing only for the
     * circle creator.
     */
    private void bindData() {
        try {

            user = UserSession.CurrentFamilyCache.getCurrentUser();
            appConfig = UserSession.CurrentFamilyCache.getAppConfig();

            // Each setting object is stored as its checkbox's tag so that saveSwitchSetting can
            // recover and update the same instance.
            AppSetting modelSetting = getAppSetting(R.string.appset_lf_chat);
            AppSetting dynamicSetting = getAppSetting(R.string.appset_lf_dynamic);

            mChatSwitchBtn.setChecked(modelSetting.getBooleanValue());
            mChatSwitchBtn.setTag(modelSetting);

            mDynamicSwitchBtn.setChecked(dynamicSetting.getBooleanValue());
            mDynamicSwitchBtn.setTag(dynamicSetting);

            mRangeNameTxt.setText(family.getName());
            mRangeDescTxt.setText(family.getSign());

            // If several members match the user ID, the last match's name is shown.
            for (FamilyMemberInfo member : members) {
                if (member.getUserInfo().getID() == user.getID()) {
                    mRangeCardnameTxt.setText(member.getMemberName());
                }
            }

            // Only the creator may change the photo, name or signature; card name and quit remain
            // available to all members.
            if (family.getCreatorID() != user.getID()) {// 非圈主不可修改
                mRangePhotoImg.setClickable(false);
                mRangeNameTxt.setClickable(false);
                mRangeDescLayout.setClickable(false);
            } else {
                mRangePhotoImg.setClickable(true);
                mRangeNameTxt.setClickable(true);
                mRangeDescLayout.setClickable(true);
            }

            if (imageOptions == null) {
                imageOptions = BitmapUtils.buildDisplayOptions(-1, false);
            }

            loadPhoto();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * displayImage fills the header image, and the blurred header background is built separately
     * from the loader's file cache. If the photo is not cached yet, no blur is applied on this
     * pass.
     */
    private void loadPhoto() {
        if (family.getPhotoUrl() != null) {
            imageLoader.displayImage(family.getPhotoUrl(), mRangePhotoImg, imageOptions);
            File cacheFile = BitmapUtils.getCachedFile(family.getPhotoUrl());
            Bitmap bitmap = null;
            if (cacheFile == null) {
                bitmap = null;
            } else {
                // Decodes at a 200-pixel width so the blur works on a small bitmap.
                bitmap = BitmapUtils.decodeFileByWidth(cacheFile.getPath(), 200);
            }
            if (bitmap != null)
                blurBackground(bitmap, 25);
        }
    }

    private void setSwitchListeners() {
        mChatSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CurrentRangeInfoView.this.saveSwitchSetting(buttonView, isChecked);
            }
        });

        mDynamicSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CurrentRangeInfoView.this.saveSwitchSetting(buttonView, isChecked);
            }
        });

    }

    /**
     * The button's tag holds the AppSetting built in getAppSetting. Its value is updated and
     * re-added to the in-memory config; it is written to the database only when both family and
     * user IDs are positive. Errors are logged, not rethrown.
     */
    private void saveSwitchSetting(CompoundButton button, boolean isChecked) {
        try {
            AppSetting mAppSetting = (AppSetting) button.getTag();
            mAppSetting.setBooleanValue(isChecked);
            appConfig.addAppSettings(mAppSetting);

            if (mAppSetting.getFamilyID() > 0 && mAppSetting.getUserID() > 0) {
                // Looks up an existing row by UUID with limit "1", to choose between update and
                // insert.
                List<AppSetting> settings = activity.getDbManager().query(AppSetting.class,
                        true, "UUID='" + mAppSetting.getUUID() + "'", null, null,
                        null, "1");
                if (settings != null && !settings.isEmpty()) {
                    activity.getDbManager().update(mAppSetting);
                } else {
                    activity.getDbManager().save(mAppSetting);
                }
            }

        } catch (Exception e) {
            Logger.logError(this, e);
        }
    }

    @Override
    public void onClick(View v) {
        // A range ID below 1 closes the activity on any click, before the clicked view is checked.
        if (activity.getRangeId() < 1) {
            activity.finish();
            return;
        }
        switch (v.getId()) {
            case R.id.header_btnback:
                activity.finish();
                break;
            case R.id.range_head_img:
                if (photoPicker == null) {
                    photoPicker = new PhotoSelectPopupView(activity);
                }
                photoPicker.setCheckbox(false);
                photoPicker.setMaxNum(1);
                photoPicker.setNextPage(0);
                photoPicker.showPopup();
                break;
            case R.id.range_name_txt:
                this.openTextInput(R.string.range_name, -1, mRangeNameTxt.getText().toString(), -1,
                        INTENT_FAMILY_NAME, 20, 0, false);
                break;
            case R.id.range_desc_layout:
                this.openTextInput(R.string.range_desc, -1, mRangeDescTxt.getText().toString(), -1,
                        INTENT_FAMILY_SIGN, 100, 0, true);
                break;
            case R.id.my_range_cardname_layout:
                this.openTextInput(R.string.modify_range_cardname, -1, mRangeCardnameTxt.getText().toString(), -1,
                        INTENT_FAMILY_MEMBER_NAME, 20, 0, false);
                break;
            case R.id.quit_range_btn:
                // Creators and ordinary members see different warning texts.
                if (family.getCreatorID() == user.getID()) {
                    showQuitDialog(R.string.range_host_quit_prompt_msg);
                } else {
                    showQuitDialog(R.string.quit_prompt_msg);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The message shown is re-derived from the creator check, while code is passed through to
     * quitRange when the user confirms.
     */
    private void showQuitDialog(final int code) {
        final ConfirmDialog dialog = new ConfirmDialog(activity, R.style.appdialog);
        dialog.setTitleRes(R.string.quit)
                .setMessage(family.getCreatorID() == user.getID() ? R.string.range_host_quit_prompt_msg :
                        R.string.quit_prompt_msg)
                .setPositiveButton(R.string.ok_queren, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        quitRange(code);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel_quxiao).show();
    }

    /**
     * Asks the server to remove the current user from the family. On a non-negative state, the
     * family row and cache entry are deleted, updateFlag becomes 3 and the activity closes. The
     * loading dialog is dismissed on both outcomes.
     */
    protected void quitRange(int code) {
        activity.showLoadingDialog();
        familyApi.quitFamily(UserSession.CurrentFamilyCache.getCurrentUser().getID(), family.getID(),
                new ResponseHandler() {

                    @Override
                    public Object parseResponse(ResponseBean response, ApiRequest request) {
                        return saveResult(response, request);
                    }

                    public String saveResult(ResponseBean<?> response, ApiRequest request) {
                        if (response != null && response.getState() >= 0) {
                            activity.getDbManager().delete(Family.class,
                                    "ID=" + family.getID());
                            UserSession.CurrentFamilyCache.removeFamily(family.getID());
                            updateFlag = 3;
                            ToastUtil.show(R.string.quit_range_success_prompt_msg);
                            activity.finish();
                        } else {
                            ToastUtil.show(R.string.quit_range_failed_prompt_msg);
                        }
                        activity.dismissLoadingDialog();
                        return null;
                    }

                });

    }

    /**
     * Returns true for every request code this view owns, and false so the activity can handle
     * other codes. An exception, for example a null data intent, is printed and still reported as
     * handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                // 昵称
                case INTENT_FAMILY_MEMBER_NAME:
                    // The text-input screen returns the edited text under the "content" extra.
                    String cardnameTxt = String.valueOf(data.getCharSequenceExtra("content"));
                    updateFlag = 4;
                    updateCardName(cardnameTxt);
                    return true;
                // 圈子 名称
                case INTENT_FAMILY_NAME:
                    String nameTxt = String.valueOf(data.getCharSequenceExtra("content"));
                    updateFlag = 2;
                    updateFamilyField(nameTxt, updateFlag);
                    return true;
                // 圈子 签名
                case INTENT_FAMILY_SIGN:
                    String descTxt = String.valueOf(data.getCharSequenceExtra("content"));
                    updateFlag = 5;
                    updateFamilyField(descTxt, updateFlag);
                    return true;
                case INTENT_PICK_PIC: {
                    List<String> photos = data.getStringArrayListExtra("select_pic_list");
                    if (photos != null) {
                        // Only the first selected path is used, matching setMaxNum(1), and it is
                        // cropped to 180 by 180.
                        String photo = photos.get(0);
                        Uri uri = Uri.fromFile(new File(photo));
                        photoPicker.cropImage(uri, 180, 180);
                    }
                    return true;
                }
                case INTENT_PICK_CAMERA: {
                    // The camera and crop branches act only on RESULT_OK, so a cancel is consumed
                    // without changes.
                    if (activity.RESULT_OK == resultCode) {
                        Uri uri = photoPicker.getCameraUri();
                        photoPicker.cropImage(uri, 180, 180);
                    }
                    return true;
                }
                case INTENT_PICK_CROP: {
                    if (activity.RESULT_OK == resultCode) {
                        // The cropped image is read back from the picker's camera URI, and
                        // uploading starts only if that path is an existing regular file.
                        photoUri = photoPicker.getCameraUri();
                        if (photoUri != null && photoUri.getPath() != null) {
                            File file2 = new File(photoUri.getPath());
                            if (file2.exists() && file2.isFile()) {
                                uploadPhoto(photoUri.getPath());
                            }
                        }
                    }
                    return true;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Sends the new card name for the member entry matching the current user. On success the entry
     * is removed, renamed and re-added through updateMember, so it moves to the end of the list
     * before the list is pushed to the cache.
     */
    private void updateCardName(final String memberName) {
        User user = UserSession.CurrentFamilyCache.getCurrentUser();
        for (final FamilyMemberInfo m : members) {
            if (m.getUserInfo().getID() == user.getID()) {
                familyApi.updateMemberRemark(family.getID(), user.getID(), memberName,
                        new FamilySaveHandler(m) {

                            @Override
                            public Object parseResponse(ResponseBean response, ApiRequest request) {
                                return handleResponse(response, request);
                            }

                            public String handleResponse(ResponseBean<?> response,
                                                         ApiRequest request) {
                                if (response != null && response.getState() >= 0) {
                                    members.remove(m);
                                    m.setMemberName(memberName);
                                    updateMember(m);
                                    mRangeCardnameTxt.setText(memberName);
                                }
                                return null;
                            }
                        });

            }

        }
    }

    private Uri photoUri;

    /**
     * Writes the whole members list back to the session cache under the family ID.
     */
    private void updateMember(FamilyMemberInfo m) {
        members.add(m);
        UserSession.CurrentFamilyCache.putFamilyMembers(family.getID(), members);
    }

    /**
     * Edits a clone, so family is unchanged if the request fails. field 2 sets the name and field
     * 5 the signature; other values send an unchanged copy. On success saveFamily persists the
     * clone and the matching text view is updated.
     */
    private void updateFamilyField(final String fieldValue, final int field) {
        final Family updateFamily = family.clone();
        if (field == 2) {
            updateFamily.setName(fieldValue);
        } else if (field == 5) {
            updateFamily.setSign(fieldValue);
        }
        familyApi.updateFamilyInfo(updateFamily, new FamilySaveHandler(updateFamily) {

            @Override
            public Object parseResponse(ResponseBean response, ApiRequest request) {
                return handleResponse(response, request);
            }

            public String handleResponse(ResponseBean<?> response, ApiRequest request) {
                if (response != null && response.getState() >= 0) {
                    saveFamily(updateFamily);
                    if (field == 2) {
                        mRangeNameTxt.setText(fieldValue);
                    } else if (field == 5) {
                        mRangeDescTxt.setText(fieldValue);
                    }

                }
                return null;
            }
        });
    }

    /**
     * Uploads the local file. A non-negative response with data gives the new photo URL as the
     * data's toString, and updateFamilyPhoto then saves it to the family. Every failing path
     * dismisses the loading dialog here; the success path leaves that to updateFamilyPhoto.
     */
    private void uploadPhoto(final String photo) {
        activity.showLoadingDialog();
        managerApi.uploadFileAsync(photo, "xx", true, new ResponseHandler() {

            @Override
            public Object parseResponse(ResponseBean response, ApiRequest request) {
                return saveResult(response, request);
            }

            public String saveResult(ResponseBean<?> response, ApiRequest request) {
                if (response != null && response.getState() >= 0 && response.getData() != null) {
                    try {
                        Family update = family.clone();
                        Logger.logInfo("devtag", "----" + photo + "------old====" + update.getPhotoUrl() + "new ====" + response.getData().toString());
                        update.setPhotoUrl(response.getData().toString());
                        updateFamilyPhoto(update, photo);
                    } catch (Exception e) {
                        activity.dismissLoadingDialog();
                        e.printStackTrace();
                    }
                } else {
                    activity.dismissLoadingDialog();
                }
                return null;
            }
        });
    }

    /**
     * Sends the family with the new URL. On success it shows the local file scaled to the image
     * view's current size, saves the family and sets updateFlag to 1.
     */
    private void updateFamilyPhoto(final Family update, final String photo) {
        if (photo != null) {// 上传服务器
            activity.showLoadingDialog();
            familyApi.updateFamilyInfo(update, new FamilySaveHandler(update) {

                @Override
                public Object parseResponse(ResponseBean response,
                                            ApiRequest request) {
                    return handleResponse(response, request);
                }

                public String handleResponse(ResponseBean<?> response,
                                             ApiRequest request) {
                    if (response != null && response.getState() >= 0) {
                        if (photo != null) {
                            mRangePhotoImg.setImageBitmap(BitmapUtils.decodeFileScaled(
                                    photo, mRangePhotoImg.getWidth(),
                                    mRangePhotoImg.getHeight()));
                        }
                        saveFamily(update);
                        updateFlag = 1;
                    }
                    activity.dismissLoadingDialog();
                    return null;
                }
            });

        }
    }

    /**
     * Keeps the database, the session cache and this view's family reference in step, in that
     * order.
     */
    private void saveFamily(final Family update) {
        activity.getDbManager().update(update, "ID = " + update.getID());
        // 内存中更新
        UserSession.CurrentFamilyCache.putFamily(update.getID(), update);

        family = update;
    }

    /**
     * Returns the last change kind recorded in updateFlag, or 0 if nothing was changed.
     */
    public int getupdateData() {
        return updateFlag;
    }

    /**
     * 弹出文字输入界面
     *
     * @param titleId         标题
     * @param hintId          hint
     * @param content         内容
     */
    private void openTextInput(int titleId, int hintId, String content, int inputType, int requestCode,
                               int max, int min, boolean isSingleSymbols) {
        // For example, the name edit passes title range_name, no hint (-1), the current text,
        // input type -1, max 20, min 0 and isSingleSymbols false. isSingleSymbols feeds
        // setAllowEmpty, so the signature (true) may be cleared and the name may not.
        Intent i1 = new Intent(activity, TextInputActivity.class);
        TextInputBean textInputBean = new TextInputBean();
        textInputBean.setText(content);
        textInputBean.setTitleRes(titleId);
        textInputBean.setTipRes(hintId);
        textInputBean.setMaxLength(max);
        textInputBean.setMinLength(min);
        textInputBean.setInputType(inputType);
        textInputBean.setAllowEmpty(isSingleSymbols);
        i1.putExtra("TextInputBean", textInputBean);
        activity.launchForResult(i1, requestCode);

    }

    /**
     * Blurs bmp into a new ARGB_8888 bitmap of the same size and sets it as the header background.
     * bmp is recycled, so callers must not use it afterwards; the RenderScript context is
     * destroyed after each call.
     */
    @SuppressLint("NewApi")
    private void blurBackground(Bitmap bmp, float radius) {
        try {
            Bitmap overlay = Bitmap.createBitmap(
                    bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

            RenderScript rs = RenderScript.create(getContext());
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation allIn = Allocation.createFromBitmap(rs, bmp);
            Allocation allOut = Allocation.createFromBitmap(rs, overlay);

            blurScript.setRadius(radius);
            blurScript.setInput(allIn);
            blurScript.forEach(allOut);

            allOut.copyTo(overlay);
            bmp.recycle();
            mBackGround.setBackground(new BitmapDrawable(getResources(), overlay));
            rs.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the settings key from family ID, user ID and the string resource's text, and returns
     * the stored setting. On a miss it returns a new setting filled with that key, IDs, user name
     * and model type; the new setting is added to appConfig only when saveSwitchSetting runs.
     */
    private AppSetting getAppSetting(int id_str) {
        String model_name = activity.getString(id_str);
        String appSetId = ToastUtil.getSettingKey(String.valueOf(family.getID()), String.valueOf(user.getID()), model_name);
        AppSetting appSetting = appConfig.getAppSettings(appSetId);

        if (appSetting == null) {
            appSetting = new AppSetting();
            appSetting.setUUID(appSetId);
            appSetting.setFamilyID(family.getID());
            appSetting.setUserID(user.getID());
            appSetting.setUserName(user.getName());
            appSetting.setModelType(model_name);
        }
        return appSetting;
    }

}
