/*
 * Drives the app's entry screen: a ViewFlipper whose child 0 is the phone/password form, with a
 * splash view inserted at index 1 and, when the version code changes, three guide pages at indices
 * 2 to 4 that are swiped through and then removed. On each launch or new intent, handleIntent
 * chooses between going straight to the main screen for a cached user, repeating a saved phone or
 * QQ login, or leaving the form for manual entry. Both login paths call an async account API, read
 * the resulting user from UserSession.CurrentFamilyCache, and on success save credentials and
 * route through enterMain. enterMain opens either the main activity or, for users whose status is
 * below 1, the profile-setup screen. In parallel, checkVersion fetches the latest version info,
 * which feeds the splash image cache and a one-time upgrade prompt.
 */
package com.syvovio.activity.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.AppVersion;
import cn.syvovio.chcare.core.webapi.bean.LoadPicInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;
import cn.syvovio.chcare.core.webapi.util.ApiConfig;

import com.syvovio.CHApplication;
import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.me.UserInfoSettingActivity;
import com.syvovio.activity.me.UpdateManager;
import com.syvovio.activity.util.BitmapUtils;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.input.utils.EmoticonLoader;
import com.syvovio.task.BackgroundTask;
import com.syvovio.chat.ChatSessionManager;
import com.syvovio.common.EmptyUtils;
import com.syvovio.common.Logger;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.config.PrefStore;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.channel.StatsHelper;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.service.task.AvatarCacheTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends DataLoadingActivity implements View.OnClickListener {
    @ViewInject(id = R.id.button)
    private Button mSkipButton;
    @ViewInject(id = R.id.login_vf)
    private ViewFlipper mViewFlipper;
    @ViewInject(id = R.id.btn_login)
    private Button mBtnLogin;
    @ViewInject(id = R.id.btn_register)
    private Button mBtnRegister;
    @ViewInject(id = R.id.btn_forget_passwd)
    private Button mBtnForget;
    @ViewInject(id = R.id.login_username)
    private IconEditText mEtPhone;
    @ViewInject(id = R.id.login_passwd)
    private IconEditText mEtPasswd;

    /**
     * Bound to the same view id as mBtnRegister, so both fields refer to one button and both route
     * to the register case in onClick.
     */
    @ViewInject(id = R.id.btn_register)
    private Button fstBtnRegister;
    private String action;
    private String familyId;

    private boolean isUserLoggedIn;

    private Tencent tencent;
    private IUiListener qqListener;
    private final int defaultLoginType = 1;
    private final String qqScope = "get_simple_userinfo";
    /**
     * Request code for BindThirdAccountActivity, checked in onActivityResult to retry the
     * third-party login after binding.
     */
    private final int thirdBindRequestCode = 31110;

    /**
     * Set when a login shows an unfinished registration (status below 1) or the register screen
     * returns OK; enterMain then goes to profile setup instead of the main screen and clears the
     * flag.
     */
    private boolean needRegisterRoute = false;
    /**
     * Mirrors the "lg_user_state" preference: true after a successful login was saved, which
     * enables automatic re-login on the next launch.
     */
    private boolean hasSavedLogin = false;
    private boolean hasEnteredMain = false;
    /**
     * True while the splash is on screen; login calls then skip the loading dialog so it does not
     * cover the splash.
     */
    private boolean splashShowing = false;

    private boolean updateChecked = false;
    /**
     * Installed version code, filled by checkVersion; -1 until then.
     */
    private int appVersionCode = -1;
    private AppVersion appVersion;
    /**
     * ID of a splash picture that was wanted but not found in the disk cache; loadSplashPic uses
     * it to force a download and to avoid re-saving the same ID.
     */
    private int loadImageId = -1;

    /**
     * Channel of the pending third-party login; 1 is QQ, -1 means none.
     */
    private int thirdLoginChannel = -1;
    private String thirdOpenId = null;
    private String thirdNickname = null;
    private String thirdGender = null;
    private String thirdPortraitPath = null;

    private AccountAsyncApi accountApi = (AccountAsyncApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_ACCOUNT_SERVER);
    private Handler handler = new Handler();

    private GestureDetector gestureDetector = null;
    /**
     * Set by checkVersion when the version code differs from the stored one; makes the splash end
     * in guide pages instead of the form.
     */
    private boolean versionChanged = false;
    // 引导页相关资源
    private int[] guideImages = new int[]{R.drawable.guide_1,
            R.drawable.guide_2, R.drawable.guide_3};
    /**
     * Only flings are handled: a horizontal travel of more than 80 pixels pages through the guide
     * views at flipper indices 2 to 4.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent arg0) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // Right-to-left swipe: pages 2 and 3 advance; on the last page (4) the form is
                // shown and index 1 is removed four times, each removal shifting the next view
                // into index 1, which clears the splash and all three guide pages.
                if (e1.getX() - e2.getX() > 80) {
                    switch (mViewFlipper.getDisplayedChild()) {
                        case 2:
                        case 3:
                            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.push_left_in));
                            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.push_left_out));
                            mViewFlipper.showNext();
                            break;
                        case 4:
                            mViewFlipper.setDisplayedChild(0);
                            mSkipButton.setVisibility(View.GONE);
                            mViewFlipper.setInAnimation(null);
                            mViewFlipper.setOutAnimation(null);
                            mViewFlipper.removeViewAt(1);
                            mViewFlipper.removeViewAt(1);
                            mViewFlipper.removeViewAt(1);
                            mViewFlipper.removeViewAt(1);
                            break;
                    }
                }

                // Left-to-right swipe goes back, allowed only from pages 3 and 4 so the splash at
                // index 1 is never shown again this way.
                if (e2.getX() - e1.getX() > 80) {
                    switch (mViewFlipper.getDisplayedChild()) {
                        case 3:
                        case 4:
                            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.push_right_in));
                            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.push_right_out));
                            mViewFlipper.showPrevious();
                            break;
                    }
                }
            } catch (Exception e) {
                // Failures are logged and the fling reported as not consumed.
                Logger.logError(this, e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected void onInit(Bundle b) {
        super.onInit(b);
        handleIntent(true);
    }

    /**
     * Shared by creation (isCreate true) and onNewIntent (false); only creation shows the splash,
     * checks the version and wires the views, so initViews has filled the form before any
     * automatic login below reads it.
     */
    private void handleIntent(boolean isCreate) {
        // An intent that only brought an existing instance forward, and that the navigator reports
        // as a duplicate, is ignored.
        if (((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
                && getApp().getNavigator().isDuplicate(this)) {
            return;
        }

        // "AppExit" marks a logout-style entry: the saved login state is cleared below and the
        // form shown instead of logging in again.
        boolean exit = getIntent().getBooleanExtra("AppExit", false);

        User user = UserSession.CurrentFamilyCache.getCurrentUser();
        // A user counts as logged in only with a non-zero ID in the cache and a configured base
        // URL.
        isUserLoggedIn = user != null && user.getID() != 0 && ApiConfig.getBaseUrl() != null;

        PrefStore ps = getApp().getStorage();

        hasSavedLogin = ps.get("lg_user_state", false);

        if (isCreate) {
            // The splash and version check run only for a fresh start that is neither an exit nor
            // an already logged-in session.
            if (!exit && !isUserLoggedIn) {
                showSplash(ps.get("lg_load_img_id", -1));
                checkVersion();
            }
            initViews();
        }

        action = getIntent().getAction();
        familyId = getIntent().getStringExtra("familyId");

        if (exit) {
            if (hasSavedLogin) {
                ps.put("lg_user_state", false);
            }

            mViewFlipper.setDisplayedChild(0);
            if (mSkipButton.getVisibility() == View.VISIBLE) {
                mSkipButton.setVisibility(View.GONE);
            }
        } else {
            if (isUserLoggedIn) {
                enterMain();
            } else if (hasSavedLogin) {
                // Saved third-party credentials take priority; otherwise the phone and password
                // that initViews restored from preferences are submitted.
                if (restoreThirdLogin()) {
                    loginThird(thirdOpenId, thirdLoginChannel);
                } else {
                    loginNormal();
                }
            } else if (!isCreate && mViewFlipper.getDisplayedChild() == 1) {
                mViewFlipper.setDisplayedChild(0);
            }
        }

        findViewById(R.id.btn_qq).setOnClickListener(this);
    }

    private void initViews() {
        // The detector is built once and reused by onTouchEvent for every touch.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(this, gestureListener);
        }

        mBtnRegister.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mBtnForget.setOnClickListener(this);
        fstBtnRegister.setOnClickListener(this);

        PrefStore storage = getApp().getStorage();
        String phoneNum = storage.get(AppConfig.getInstance().phoneKey(), "");
        mEtPhone.setText(phoneNum);
        mEtPasswd.setText(storage.get(AppConfig.getInstance().passwordKey(), ""));
        // When a phone number was remembered, any edit of it clears the password field, so the
        // saved password is not submitted with a different number.
        if (phoneNum != null && !"".equals(phoneNum.trim())) {
            mEtPhone.setOnTextCountListener(new IconEditText.OnTextCountListener() {
                @Override
                public void onTextCount(int start, int before, int count, int afterCount) {
                    mEtPasswd.setText("");
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Register and forget-password open the same RegisterActivity with request codes 1 and 2;
        // the skip button (R.id.button) leaves guide mode, hides itself and removes the view at
        // flipper index 1.
        switch (v.getId()) {
            case R.id.btn_register:
                openRegister(1);
                break;
            case R.id.btn_forget_passwd:
                openRegister(2);
                break;
            case R.id.btn_login:
                loginNormal();
                break;
            case R.id.btn_qq:
                startQqLogin();
                break;
            case R.id.button:
                mViewFlipper.setDisplayedChild(0);
                mViewFlipper.setInAnimation(null);
                mViewFlipper.setOutAnimation(null);
                mViewFlipper.removeViewAt(1);
                mSkipButton.setVisibility(View.GONE);
                break;

        }
    }

    // -------------------------------------------------------------
    // QQ登录

    private void startQqLogin() {
        // A new SDK instance and listener are made on each tap, asking only for the simple
        // user-info scope; onActivityResult later passes the SDK's result back to this same
        // listener.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", LoginActivity.this);
        qqListener = new QQLoginListener();
        tencent.login(LoginActivity.this, qqScope, qqListener);
        showLoadingDialog();
    }

    /**
     * Pulls the token, its lifetime and the openid from the SDK's login JSON; thirdOpenId is set
     * even if the others are empty, while the SDK instance is only updated when all three are
     * non-empty. A missing key throws JSONException, which is printed and skipped.
     */
    private void saveQqToken(JSONObject values) {
        try {
            String accessToken = values.getString("access_token");
            String expiresIn = values.getString("expires_in");
            String openID = thirdOpenId = values.getString("openid");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn)
                    && !TextUtils.isEmpty(openID)) {
                tencent.setAccessToken(accessToken, expiresIn);
                tencent.setOpenId(openID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loginThird(final String thirdOpenId, final int thirdLoginChannel) {
        // Kept in the field because the callback and a later bind retry read the fields, not the
        // parameters.
        this.thirdLoginChannel = thirdLoginChannel;
        // The cache is emptied before the request so the callback does not pick up a user left
        // from before it.
        UserSession.CurrentFamilyCache.clear();
        if (!splashShowing) {
            showLoadingDialog();
        }
        accountApi.thirdLoginAsync(thirdOpenId, thirdLoginChannel, new UserDataSync<String>() {
            @Override
            public String parseResponse(ResponseBean<?> rsp, ApiRequest tag) {
                User user = UserSession.CurrentFamilyCache.getCurrentUser();
                // Success needs both a non-negative state and a user in the cache; the stats label
                // is "QQ" for channel 1.
                if (rsp.getState() >= 0 && user != null) {
                    StatsHelper.setUser(LoginActivity.this,
                            LoginActivity.this.thirdLoginChannel == 1 ? "QQ" : "thirdLogin");
                    onLoginSuccess(user);
                } else if (rsp.getState() == -3) {// 首次使用第三方登录
                    // The bind screen receives the open ID and channel, and its RESULT_OK comes
                    // back under thirdBindRequestCode to retry this login.
                    Intent i = new Intent(LoginActivity.this, BindThirdAccountActivity.class);
                    i.putExtra("thirdOpenID", LoginActivity.this.thirdOpenId);
                    i.putExtra("thirdLoginChannel", LoginActivity.this.thirdLoginChannel);
                    startActivityForResult(i, thirdBindRequestCode);
                } else {
                    onLoginError(rsp);
                }
                return null;
            }
        });

    }

    private void onLoginSuccess(User user) {
        // Status below 1 means registration is unfinished, so enterMain routes to profile setup;
        // chat login, default emoticons and the family reload are started before entering.
        if (user.getStatus() < 1) {
            needRegisterRoute = true;
        }
        ChatSessionManager.getInstance().login(user, null);
        EmoticonLoader.importDefaultEmoticons(LoginActivity.this);
        loadFamily();
        enterMain();
    }
    // QQ登录
    //-------------------------------------------------------------

    private boolean restoreThirdLogin() {
        // Loads the saved open ID and channel into the fields; returns true only when an ID exists
        // and the channel is 0 or more, so a stored -1 falls back to phone login.
        PrefStore ps = getApp().getStorage();
        thirdOpenId = ps.get(AppConfig.getInstance().thirdOpenIdKey(), (String) null);
        if (thirdOpenId != null) {
            thirdLoginChannel = ps.get(AppConfig.getInstance().thirdLoginChannelKey(), -1);
            return thirdLoginChannel >= 0;
        }
        return false;
    }

    private void clearThirdLogin() {
        // Wipes both the fields and the stored values; called after a successful phone login so
        // the next automatic login uses phone and password.
        thirdOpenId = null;
        thirdLoginChannel = -1;
        PrefStore ps = getApp().getStorage();
        ps.put(AppConfig.getInstance().thirdOpenIdKey(), (String) null);
        ps.put(AppConfig.getInstance().thirdLoginChannelKey(), -1);
    }


    @Override
    public void onBackPressed() {
        // With the splash (index 1) showing, Back only reveals the form; otherwise the activity
        // finishes and the app exits.
        if (mViewFlipper.getDisplayedChild() == 1) {
            mViewFlipper.setDisplayedChild(0);
        } else {
            finish();
            exitApp(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The loading dialog is closed around recreation, and the typed phone and password travel
        // through the bundle under the same keys used in preferences.
        dismissLoadingDialog();
        outState.putString(AppConfig.getInstance().phoneKey(), mEtPhone.getText());
        outState.putString(AppConfig.getInstance().passwordKey(), mEtPasswd.getText());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        dismissLoadingDialog();
        mEtPhone.setText(savedInstanceState.getString(AppConfig.getInstance().phoneKey()));
        mEtPasswd.setText(savedInstanceState.getString(AppConfig.getInstance().passwordKey()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is registration (see openRegister); a successful return means the new
        // account still needs profile setup.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            needRegisterRoute = true;
        }

        // Both register and password reset return credentials; the fields are filled and locked,
        // then submitted. Input is unlocked again by validation failure, enterMain or
        // onLoginError.
        if (resultCode == RESULT_OK
                && (requestCode == 1 || requestCode == 2)) {
            // 记录原有用户名和密码
            String originUserName = data.getStringExtra("username");
            String originPwd = data.getStringExtra("password");
            mEtPhone.setText(originUserName);
            mEtPasswd.setText(originPwd);
            mEtPhone.setEnabled(false);
            mEtPasswd.setEnabled(false);

            loginNormal();
        }

        // QQ登录的请求码
        if (requestCode == 11101) {
            // The SDK's login result arrives under this request code and is forwarded to the
            // qqListener made in startQqLogin.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            super.onActivityResult(requestCode, resultCode, data);
        }

        // After binding, the username and verification code from the bind screen fill the fields
        // and the third-party login is retried with the kept open ID and channel.
        if (requestCode == thirdBindRequestCode && resultCode == RESULT_OK) {
            String username = data.getStringExtra("username");
            String passwd = data.getStringExtra("verifyCode");
            mEtPhone.setText(username);
            mEtPasswd.setText(passwd);
            loginThird(thirdOpenId, thirdLoginChannel);
        }
    }

    private void openRegister(int tag) {
        Intent i = new Intent(this, RegisterActivity.class);
        // ActType is the tag minus one, so register sends 0 and forget-password 1; the tag itself
        // is the request code.
        i.putExtra("ActType", tag - 1);
        launchForResult(i, tag);
    }

    private void loginNormal() {
        // Inputs stay locked while the request runs and are unlocked on validation failure, on
        // error or on entering main.
        setInputEnabled(false);
        UserSession.CurrentFamilyCache.clear();
        String phone = mEtPhone.getText();
        String passwd = mEtPasswd.getText();
        if (!checkPhone(phone) || !checkPassword(passwd)) {
            setInputEnabled(true);
            return;
        }

        if (!splashShowing) {
            showLoadingDialog();
        }
        accountApi.newLoginAsync(mEtPhone.getText(), mEtPasswd.getText(), new UserDataSync<String>() {

            @Override
            public String parseResponse(ResponseBean<?> rsp, ApiRequest tag) {
                User user = UserSession.CurrentFamilyCache.getCurrentUser();
                if (rsp.getState() >= 0 && user != null) {
                    // A phone login replaces any saved third-party identity.
                    clearThirdLogin();
                    StatsHelper.setUser(LoginActivity.this, "normal");
                    onLoginSuccess(user);
                } else {
                    onLoginError(rsp);
                }
                return null;
            }
        });
    }

    private void completeRegistration(User user) {
        // Marks the user as registered (status 1) on the server, then opens the profile screen in
        // register mode, passing the QQ nickname, gender and avatar path when this was a
        // third-party login. A synchronous exception only closes the loading dialog.
        try {
            user.setStatus(1);
            accountApi.updateUserInfoAsync(user, new ResponseHandler<String>() {
                @Override
                public String parseResponse(ResponseBean<?> rsp, ApiRequest tag) {
                    if (rsp.getState() >= 0) {
                        Intent i = new Intent(LoginActivity.this, UserInfoSettingActivity.class);
                        i.putExtra("isRegister", true);
                        if (thirdOpenId != null) {
                            i.putExtra("thirdGender", thirdGender);
                            i.putExtra("thirdNickname", thirdNickname);
                            i.putExtra("thirdPortraitPath", thirdPortraitPath);
                        }
                        startActivity(i);
                    } else {
                        onLoginError(rsp);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            dismissLoadingDialog();
            e.printStackTrace();
        }
    }

    private void setInputEnabled(boolean enable) {
        mEtPhone.setEnabled(enable);
        mEtPasswd.setEnabled(enable);
    }

    private void enterMain() {
        hasEnteredMain = true;
        // Credentials are saved only for a fresh login; an already cached session has nothing new
        // to store.
        if (!isUserLoggedIn) {
            saveLoginState();
        }
        setInputEnabled(true);
        reserved();

        // Either the profile-setup flow or the main activity, which receives the launching
        // intent's action and familyId.
        if (needRegisterRoute) {
            completeRegistration(UserSession.CurrentFamilyCache.getCurrentUser().clone());
        } else {
            Bundle param = new Bundle();
            param.putString("action", action);
            param.putString("familyId", familyId);
            openActivity(R.string.activity_id_main, param);
        }
        // Reset so a later entry goes to the main screen.
        needRegisterRoute = false;
    }

    private void saveLoginState() {
        PrefStore storage = getApp().getStorage();
        if (thirdOpenId != null) {
            storage.put(AppConfig.getInstance().thirdOpenIdKey(), thirdOpenId);
            storage.put(AppConfig.getInstance().thirdLoginChannelKey(), thirdLoginChannel);
        }
        // Phone and password are stored trimmed; the access token is stored under both TOKEN and
        // FILETOKEN, and lg_user_state enables automatic login on the next launch.
        storage.put(AppConfig.getInstance().passwordKey(), mEtPasswd.getText().trim());
        storage.put(AppConfig.getInstance().phoneKey(), mEtPhone.getText().trim());
        storage.put("TOKEN", ApiConfig.getAccessToken());
        storage.put("FILETOKEN", ApiConfig.getAccessToken());
        storage.put("lg_user_state", true);
        // The stored dev version is the server's build if it is ahead of this install, else 0:
        // installed 20 with server dev 22 stores 22, server dev 20 stores 0. Without fetched
        // version info the previously stored value is compared instead.
        int devVerCode;
        if (appVersion != null) {
            devVerCode = appVersion.getDevVer();
        } else {
            devVerCode = storage.get(AppConfig.getInstance().devVerKey(), 0);
        }
        if (appVersionCode < devVerCode) {
            storage.put(AppConfig.getInstance().devVerKey(), devVerCode);
        } else {
            storage.put(AppConfig.getInstance().devVerKey(), 0);
        }
    }

    private void onLoginError(ResponseBean<?> response) {
        // Resets routing, gives the pending upgrade prompt a chance, unlocks input and returns to
        // the form. Only states from -99 to -3 show the login error toast: -3 shows it, -2 and
        // -100 do not. Exceptions are logged so a failing callback does not crash.
        try {
            needRegisterRoute = false;
            showUpdatePrompt();
            setInputEnabled(true);
            if (response.getState() > -100 && response.getState() <= -3) {
                ToastUtil.show(R.string.err_login);
            }
            mViewFlipper.setDisplayedChild(0);
            dismissLoadingDialog();
        } catch (Exception e) {
            Logger.logError(this, e.getMessage());
        }
    }

    private void showSplash(int imgID) {
        splashShowing = true;
        View view = getLayoutInflater().inflate(R.layout.welcom_splash,
                mViewFlipper, false);
        boolean isImgSetting = false;
        ImageView imageView = (ImageView) view.findViewById(R.id.load_img);
        // An ID above -1 names a server splash image expected as "<id>.tmp" in the image loader's
        // disk cache, decoded scaled to the screen. If the file is absent the ID is kept in
        // loadImageId for loadSplashPic, and decoding errors fall through to the bundled image.
        if (imgID > -1) {
            try {
                File file = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), String.valueOf(imgID) + ".tmp");
                if (file != null && file.exists()) {
                    imageView.setImageBitmap(BitmapUtils.decodeFileScaled(file.getPath(), DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight()));
                    isImgSetting = true;
                } else {
                    loadImageId = imgID;
                }
            } catch (Exception ex) {

            }
        }

        if (!isImgSetting && imageView != null) {
            imageView.setImageResource(R.drawable.welcom);
        }
        // Inserted at index 1 behind the form at 0; the rest of the activity treats index 1 as the
        // splash slot.
        mViewFlipper.addView(view, 1);
        mViewFlipper.setDisplayedChild(1);
        int delay;
        // A first run with no saved login gets 3 seconds; otherwise the splash stays 7 seconds,
        // covering the automatic login request.
        if (!hasSavedLogin && !hasEnteredMain) {
            delay = 3000;
        } else {
            delay = 7000;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // After the delay the splash either leads into the guide pages (at indices 2 to 4,
                // with the splash still at 1) or is removed, leaving only the form.
                splashShowing = false;

                if (versionChanged) {
                    showGuidePages();
                } else {
                    finishSplash();
                    if (mViewFlipper.getDisplayedChild() == 1) {
                        mViewFlipper.setDisplayedChild(0);
                    }
                    mViewFlipper.removeViewAt(1);
                }
            }
        };
        handler.postDelayed(runnable, delay);
    }

    private void finishSplash() {
        // Only acts when login has not already moved on to the main screen: the upgrade prompt is
        // given and the form shown. splashShowing is already false when called from the splash
        // runnable.
        if (!hasEnteredMain) {
            showUpdatePrompt();
            if (!splashShowing) {
                mViewFlipper.setDisplayedChild(0);
            }
        }
    }

    private void reserved() {
    }

    private void checkVersion() {
        appVersionCode = getVersionCode();

        PrefStore store = getApp().getStorage();
        int lstCode = store.get("ThAppCode", 0);
        // Guide pages are due when the stored code is lower than the installed one or the
        // installed code is below 1 (getVersionCode gives 0 if the lookup fails); e.g. stored 19
        // and installed 20 marks a change and stores 20.
        if (lstCode < appVersionCode || appVersionCode < 1) {
            versionChanged = true;
            store.put("ThAppCode", appVersionCode);
        }

        AppManagerApi api = (AppManagerApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
        // The latest version info is fetched asynchronously; when it carries data it is kept for
        // showUpdatePrompt and saveLoginState and used to refresh the splash picture.
        api.getAppVersionInfoLatestAsync(new ResponseHandler<String>() {
            @Override
            public String parseResponse(ResponseBean<?> rsp, ApiRequest tag) {
                try {
                    if (rsp.getData() != null) {
                        appVersion = (AppVersion) rsp.getData();
                        loadSplashPic();
                    }
                } catch (Exception ex) {
                    Logger.logError("LoginActivity", ex.getMessage());
                }
                return null;
            }
        });
    }

    private int getVersionCode() {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void loadSplashPic() {
        try {
            if (appVersion != null) {
                CHApplication app = CHApplication.getInstance();
                PrefStore ps = app.getStorage();
                int imgID = -1;
                if (!EmptyUtils.isEmptyCollection(appVersion.getPics())) {
                    // Only the first picture in the list is used.
                    imgID = ((LoadPicInfo) appVersion.getPics().get(0)).getID();
                    int preID = ps.get("lg_load_img_id", -1);
                    // A cache task gets the new and previous IDs when the server's picture differs
                    // from the stored one or the splash found its file missing.
                    if (preID != imgID || loadImageId != -1) {
                        new AvatarCacheTask(imgID, preID).executeOnExecutor(BackgroundTask.executor, new Integer[] {});
                    }
                }
                // The new ID is saved unless it equals the one the splash already asked for:
                // stored 5, server 5 and file present means no task and 5 is rewritten; file
                // missing means the task runs and nothing is written.
                if (loadImageId != imgID) {
                    ps.put("lg_load_img_id", imgID);
                }
            }
        } catch (Exception ex) {
            Logger.logException(this, ex);
        }
    }

    /**
     * 升级检测、提示
     */
    private void showUpdatePrompt() {
        // Runs at most once per activity and only after version info has arrived.
        if (appVersion != null && !updateChecked) {
            // Below the minimum version the update manager handles the result; past only the dev
            // version a toast suggests an update. Afterwards minVer holds 2, 1 or 0 by branch
            // taken, e.g. minVer 21 with installed 20 ends as 2.
            if (appVersion.getMinVer() > appVersionCode) {
                UpdateManager manager = new UpdateManager(this);
                // 强制升级
                manager.handleVersionResult(appVersion);
                appVersion.setMinVer(2);
            } else if (appVersion.getDevVer() > appVersionCode) {
                ToastUtil.show(R.string.has_version_update);
                appVersion.setMinVer(1);
            } else {
                appVersion.setMinVer(0);
            }
            updateChecked = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one so handleIntent reads its flags and extras, with
        // isCreate false so views are not rebuilt.
        setIntent(intent);
        handleIntent(false);
    }

    /**
     * Receives the SDK's login outcome; cancel and error only close the loading dialog.
     */
    private class QQLoginListener implements IUiListener {
        @Override
        public void onComplete(Object obj) {
            JSONObject jsonObject = (JSONObject) obj;
            // 保存tocken
            saveQqToken(jsonObject);
            // 获取用户信息
            QQToken mQQToken = tencent.getQQToken();
            UserInfo info = new UserInfo(getApplicationContext(), mQQToken);
            // The profile request is asynchronous: nickname, gender and avatar fields are filled
            // whenever it answers, while the third-party login below starts at once on channel 1
            // without waiting.
            info.getUserInfo(new IUiListener() {
                @Override
                public void onComplete(Object arg0) {
                    JSONObject jsonObject = (JSONObject) arg0;
                    System.out.println(jsonObject.toString());
                    try {
                        thirdNickname = jsonObject
                                .getString("nickname");
                        thirdGender = jsonObject
                                .getString("gender");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        // The avatar URL is read only when the response has "figureurl", and is
                        // handed to an avatar cache task.
                        if (jsonObject.has("figureurl")) {
                            thirdPortraitPath = jsonObject
                                    .getString("figureurl_qq_2");
                            new AvatarCacheTask(thirdPortraitPath).executeOnExecutor(BackgroundTask.executor, new Integer[] {});
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(UiError arg0) {
                }
            });

            // 使用第三方登录
            loginThird(tencent.getOpenId(), 1);
        }

        @Override
        public void onCancel() {
            dismissLoadingDialog();
        }

        @Override
        public void onError(UiError arg0) {
            dismissLoadingDialog();
        }

    }

    private void loadFamily () {
        // Reloads the cached current family by its ID, only when one is cached.
        if (UserSession.CurrentFamilyCache.getCurrentFamily() != null) {
            int familyId = UserSession.CurrentFamilyCache.getCurrentFamily().getID();
            FamilyApi api = (FamilyApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);
            api.loadFamilyAsync(familyId, new FamilySaveHandler<String>(false) {});
        }
    }

    private boolean checkPhone(final String phone) {
        // Accepts exactly 11 characters with no digit check; null or empty and wrong length show
        // different toasts.
        if (phone == null || phone.length() == 0) {
            ToastUtil.show(R.string.err_no_phone);
        } else if (phone.length() != 11) {
            ToastUtil.show(R.string.err_isnot_phone);
        } else {
            return true;
        }
        return false;
    }

    private boolean checkPassword(final String password) {
        // Accepts 6 to 16 characters: lengths 5 and 17 are rejected, 6 and 16 pass.
        if (password == null || password.length() == 0) {
            ToastUtil.show(R.string.err_no_passwd);
        } else {
            int length = password.length();
            if (length <= 5 || length >= 17) {
                ToastUtil.show(R.string.err_passwd_length);
            } else {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------------------------------
    // 引导页

    private void showGuidePages() {
        // The skip button becomes visible and routes through onClick.
        mSkipButton.setVisibility(View.VISIBLE);
        mSkipButton.setOnClickListener(this);
        LayoutInflater inflater = getLayoutInflater();
        // Each guide image gets its own splash-layout view at index i + 2, so the three pages sit
        // at 2, 3 and 4 after the splash at 1, matching the indices onFling pages through.
        for (int i = 0; i < guideImages.length; i++) {
            View view = inflater.inflate(R.layout.welcom_splash,
                    mViewFlipper, false);
            mViewFlipper.addView(view, i + 1 + 1);
            view.findViewById(R.id.welcom).setBackgroundResource(guideImages[i]);
        }
        mViewFlipper.setDisplayedChild(2);
    }

    // ------------------------------------------------------------------------------------------------------------------
    // 处理手势滑动

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector built in initViews, which acts only on flings.
        return gestureDetector.onTouchEvent(event);
    }

}
