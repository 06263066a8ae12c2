/*
 * Runs the settings screen: a single onClick dispatcher handles the header back button, the menu
 * rows and the unbind and quit buttons, and two checkboxes save the notification and sound
 * preferences in app storage and pass them to the chat and message singletons. The QQ and WeChat
 * unbind rows and their divider start as laid out and are shown or hidden from an async account
 * query, then hidden again after a successful unbind. onInit must run initViews before
 * setupSwitchListeners, because the checkboxes are only looked up there. Logout is confirmed in a
 * dialog and then sent through the same account service.
 */
package com.syvovio.activity.me;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.chat.ChatSessionManager;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.config.PrefStore;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.service.task.receiver.MessageReceiver;

/**
 * One OnClickListener, the activity itself, serves every clickable view, so onClick tells them
 * apart by view id alone.
 */
public class MySettingActivity extends DataLoadingActivity implements
        View.OnClickListener {

    /**
     * These injected views are dereferenced in onInit without null checks, so they must already be
     * bound when onInit runs.
     */
    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout titleLayout;
    @ViewInject(id = R.id.about_us_linearlayout)
    private LinearLayout mAboutUsLayout;// 关于我们
    @ViewInject(id = R.id.feedback_linearlayout)
    private LinearLayout mFeedbackLayout;// 意见反馈
    @ViewInject(id = R.id.help_center_linearlayout)
    private LinearLayout mHelpCenterLayout;// 帮助中心
    @ViewInject(id = R.id.change_passw_linearlayout)
    private LinearLayout mChangePwLayout;// 修改密码
    @ViewInject(id = R.id.update_check_linearlayout)
    private LinearLayout mCheckUpdateLayout;// 检查更新
    @ViewInject(id = R.id.quit)
    private Button mExitBtn;// 退出
    /**
     * 更新提示点
     */
    @ViewInject(id = R.id.img_update_point)
    private ImageView mImgPoint;

    @ViewInject(id = R.id.btn_update_check)
    private TextView mCheckUpdateBtn;

    /**
     * Divider above the unbind rows; it is shown whenever either the QQ or the WeChat row is
     * visible, and hidden after an unbind only once both rows are gone.
     */
    @ViewInject(id = R.id.relation_top_line)
    ImageView mTopLineImg;

    /**
     * 微信解除绑定
     */
    @ViewInject(id = R.id.remove_layout_wx)
    LinearLayout mWXRemoveRelationLayout;

    @ViewInject(id = R.id.wx_remove_relation)
    private Button mWXRemoveRelationBtn;

    /**
     * qq解除绑定
     */
    @ViewInject(id = R.id.remove_layout_qq)
    LinearLayout mQQRemoveRelationLayout;

    @ViewInject(id = R.id.qq_remove_relation)
    private Button mQQRemoveRelationBtn;

    /**
     * Not injected: looked up in initViews, so they stay null until it runs, and
     * setupSwitchListeners depends on that.
     */
    private CheckBox receiveNotifyCheckBox;
    private CheckBox soundRemindCheckBox;

    /**
     * Storage keys taken from AppConfig in initViews; both the initial checkbox state and the
     * listeners read and write under these same keys.
     */
    private String receiveNotifyKey;
    private String soundRemindKey;

    /**
     * Created when the field is initialised and shared by the bind query, both unbind requests and
     * logout.
     */
    AccountAsyncApi accountService = (AccountAsyncApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(ApiServerProvider.ServerType.CHCARE_ACCOUNT_SERVER);
    private final String logTag = "MySettingActivity";

    @Override
    protected void onInit(Bundle savedInstanceState) {

        super.onInit(savedInstanceState);
        // Only touches the injected update dot, so it can run before initViews.
        refreshUpdatePoint();
        initViews();
        // Listeners are attached after initViews has restored the checkbox states, so that restore
        // does not write storage again, show toasts or notify ChatSessionManager.
        setupSwitchListeners();
        // 加载：是否已经绑定的标示
        loadRelationStatus();
    }

    private void initViews() {
        titleLayout.getmTitleView().setText(R.string.setting);
        titleLayout.getmBtnBack().setOnClickListener(this);
        mExitBtn.setOnClickListener(this);
        mChangePwLayout.setOnClickListener(this);
        mCheckUpdateLayout.setOnClickListener(this);
        mHelpCenterLayout.setOnClickListener(this);
        mFeedbackLayout.setOnClickListener(this);
        mAboutUsLayout.setOnClickListener(this);
        mWXRemoveRelationBtn.setOnClickListener(this);
        mQQRemoveRelationBtn.setOnClickListener(this);

        receiveNotifyKey = AppConfig.getInstance().getReceiveNotifyKey();
        soundRemindKey = AppConfig.getInstance().getSoundRemindKey();

        receiveNotifyCheckBox = (CheckBox) findViewById(R.id.receive_notify_switchBtn);
        soundRemindCheckBox = (CheckBox) findViewById(R.id.sound_remind_switchBtn);
        // A key that is absent defaults to true, so both switches start on for a user who never
        // changed them.
        receiveNotifyCheckBox.setChecked(getApp().getStorage().get(receiveNotifyKey, Boolean.valueOf(true)));
        soundRemindCheckBox.setChecked(getApp().getStorage().get(soundRemindKey, Boolean.valueOf(true)));
    }

    private void loadRelationStatus() {
        // The reply reaches parseResponse, which hands it to saveResult; only that method changes
        // the views.
        accountService.getBindThirdLoginAsync(new ResponseHandler<String>() {
            @Override
            public String parseResponse(ResponseBean response, ApiRequest request) {
                return this.saveResult(response, request);
            }

            public String saveResult(ResponseBean<?> data, ApiRequest request) {
                // A negative state or null data leaves every row and the divider as the layout
                // defined them.
                if (data.getState() >= 0 && data.getData() != null) {
                    // Each byte is a bound channel code, 1 for QQ and 2 for WeChat, the same
                    // numbers the unbind dialogs send. Example: {1, 2} shows the divider and both
                    // rows; {2} shows the divider and only the WeChat row; other values are
                    // ignored. The loop only makes rows visible and never hides them.
                    byte[] bindStatus = (byte[]) data.getData();
                    if (bindStatus != null && bindStatus.length != 0) {
                        for (int i = 0; i < bindStatus.length; i++) {
                            if (bindStatus[i] == 1) {
                                mTopLineImg.setVisibility(View.VISIBLE);
                                mQQRemoveRelationLayout.setVisibility(View.VISIBLE);
                            }
                            if (bindStatus[i] == 2) {
                                mTopLineImg.setVisibility(View.VISIBLE);
                                mWXRemoveRelationLayout.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        // An empty array means nothing is bound, so the divider and both rows are
                        // hidden together.
                        setRelationVisibility(View.GONE, View.GONE, View.GONE);
                    }
                }

                // The caller never uses the returned value; all the work is done on the views.
                return null;
            }
        });
    }

    /**
     * Arguments are in the order divider, WeChat row, QQ row.
     */
    private void setRelationVisibility(int topLineVisibility, int wxVisibility, int qqVisibility) {
        mTopLineImg.setVisibility(topLineVisibility);
        mWXRemoveRelationLayout.setVisibility(wxVisibility);
        mQQRemoveRelationLayout.setVisibility(qqVisibility);
    }

    private void setupSwitchListeners() {
        receiveNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                // The new value is saved first, then a toast is shown and the same flag goes to
                // ChatSessionManager.onNetworkChanged and to MessageReceiver.setNotifyEnabled, so
                // the stored preference and both singletons are set to the same value.
                if (isCheck) {
                    getApp().getStorage().put(receiveNotifyKey, Boolean.valueOf(true));

                    showToast(getResources().getString(R.string.open_apply_sound));

                    ChatSessionManager.getInstance().onNetworkChanged(true);
                    MessageReceiver.getInstance().setNotifyEnabled(true);

                } else {
                    getApp().getStorage().put(receiveNotifyKey,  Boolean.valueOf(false));
                    showToast(getResources().getString(R.string.close_apply_sound));
                    ChatSessionManager.getInstance().onNetworkChanged(false);
                    MessageReceiver.getInstance().setNotifyEnabled(false);
                }
            }
        });

        // The sound switch writes its own key and reaches only
        // ChatSessionManager.onSyncStateChanged; MessageReceiver is not told.
        soundRemindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (isCheck) {
                    getApp().getStorage().put(soundRemindKey,  Boolean.valueOf(true));
                    showToast(getResources().getString(R.string.open_notify_sound));
                    ChatSessionManager.getInstance().onSyncStateChanged(true);
                } else {
                    getApp().getStorage().put(soundRemindKey,  Boolean.valueOf(false));
                    showToast(getResources().getString(R.string.close_notify_sound));
                    ChatSessionManager.getInstance().onSyncStateChanged(false);
                }
            }
        });

    }

    /**
     * Nothing of this screen's own is released; the override only delegates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The header back button, registered in initViews through getmBtnBack, is matched here by
        // R.id.header_btnback; any id without a case falls to default and does nothing.
        int id = v.getId();
        switch (id) {
            case R.id.quit:// 退出
                showQuitDialog();
                break;
            case R.id.header_btnback:// 返回
                finish();
                break;
            case R.id.change_passw_linearlayout:// 修改密码
                openActivity(R.string.change_password_activity);
                break;
            case R.id.update_check_linearlayout:
                // A new UpdateManager is built on each click, bound to this activity, and asked to
                // check at once.
                UpdateManager manager = new UpdateManager(this);
                manager.checkUpdate();

                break;
            case R.id.help_center_linearlayout:// 帮助中心
                openActivity(R.string.help_center_activity);
                break;
            case R.id.feedback_linearlayout:// 意见反馈
                openActivity(R.string.feed_back_activity);
                break;
            case R.id.wx_remove_relation:
                showWxRemoveDialog();
                break;
            case R.id.qq_remove_relation:
                showQqRemoveDialog();
                break;
            case R.id.about_us_linearlayout:// 关于我们
                openActivity(R.string.about_us_activity);
                break;
            default:
                break;
        }
    }

    /**
     * 解除QQ关联
     */
    private void showQqRemoveDialog() {
        // Declared final so the async reply handler below can dismiss the same dialog once the
        // server answers.
        final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
        dialog.setTitleRes(R.string.prompt)
                .setMessage(R.string.qq_remove_relation_msg)
                .setPositiveButton(R.string.remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Channel 1 is QQ, the same code loadRelationStatus reads for the QQ row.
                        accountService.unbindThirdLoginAsync(1, new ResponseHandler<String>() {
                            @Override
                            public String parseResponse(ResponseBean response, ApiRequest request) {
                                return this.saveResult(response, request);
                            }

                            public String saveResult(ResponseBean<?> data, ApiRequest request) {
                                // On success the stored third-party open id is cleared and the
                                // login channel key is set to -1; the WeChat path writes the same
                                // two keys in the same way.
                                if (data.getState() >= 0) {
                                    PrefStore ps = getApp().getStorage();
                                    ps.put(AppConfig.getInstance().thirdOpenIdKey(), (String) null);
                                    ps.put(
                                            AppConfig.getInstance().thirdLoginChannelKey(), -1
                                    );
                                    ToastUtil.show(R.string.remove_relation_success);
                                    mQQRemoveRelationLayout.setVisibility(View.GONE);

                                    // The divider is hidden only when the other row is also gone.
                                    // Example: with both rows shown, unbinding QQ keeps the
                                    // divider for WeChat.
                                    if (mWXRemoveRelationLayout.getVisibility() == View.GONE) {
                                        mTopLineImg.setVisibility(View.GONE);
                                    }


                                } else {
                                    ToastUtil.show(R.string.remove_relation_failed);
                                }

                                // Runs after both success and failure, so the dialog closes either
                                // way; the isShowing check skips a dialog that is already closed.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                return null;
                            }
                        });

                    }
                }).setNegativeButton(R.string.cancel_quxiao).show();
    }

    /**
     * 解除绑定弹出提示
     */
    private void showWxRemoveDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
        dialog.setTitleRes(R.string.prompt)
                .setMessage(R.string.wx_remove_relation_msg)
                .setPositiveButton(R.string.remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Channel 2 is WeChat, matching the byte code 2 read in
                        // loadRelationStatus.
                        accountService.unbindThirdLoginAsync(2, new ResponseHandler<String>() {
                            @Override
                            public String parseResponse(ResponseBean response, ApiRequest request) {
                                return this.saveResult(response, request);
                            }

                            public String saveResult(ResponseBean<?> data, ApiRequest request) {
                                // Same handling as the QQ path, with the roles of the two rows
                                // swapped.
                                if (data.getState() >= 0) {
                                    PrefStore ps = getApp().getStorage();
                                    ps.put(AppConfig.getInstance().thirdOpenIdKey(), (String) null);
                                    ps.put(
                                            AppConfig.getInstance().thirdLoginChannelKey(), -1
                                    );
                                    ToastUtil.show(R.string.remove_relation_success);
                                    mWXRemoveRelationLayout.setVisibility(View.GONE);

                                    // The divider stays while the QQ row is still visible.
                                    if (mQQRemoveRelationLayout.getVisibility() == View.GONE) {
                                        mTopLineImg.setVisibility(View.GONE);
                                    }


                                } else {
                                    ToastUtil.show(R.string.remove_relation_failed);
                                }

                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                return null;
                            }
                        });

                    }
                }).setNegativeButton(R.string.cancel_quxiao).show();
    }

    private void showQuitDialog() {

        // The positive button starts logout and closes the dialog at once, without waiting for the
        // server.
        final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
        dialog.setTitleRes(R.string.quit).setMessage(R.string.quit_msg)
                .setPositiveButton(R.string.ok_queren, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // R.id.quit is passed because logout acts only when given that id.
                        logout(R.id.quit);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel_quxiao).show();

    }

    /**
     * Short toast used only by the two switch listeners; the unbind and logout paths use ToastUtil
     * instead.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 请求注销
     */
    private void logout(int viewId) {
        // Any other id makes this a no-op: no loading dialog and no request.
        if (viewId == R.id.quit) {
            showLoadingDialog();
            setInProgress(true);
            accountService.logoutAsync(new ResponseHandler<String>() {
                @Override
                public String parseResponse(ResponseBean response, ApiRequest request) {
                    return this.saveResult(response, request);
                }

                public String saveResult(ResponseBean<?> data, ApiRequest request) {
                    // saveResult ignores the response state, and onError makes the same two calls,
                    // so this screen does the same thing whether the server accepts the logout or
                    // the request fails.
                    ToastUtil.onLogout(true);
                    dismissLoadingDialog();
                    return null;
                }

                @Override
                public void onError(HttpRequestException he, ApiRequest request) {
                    ToastUtil.onLogout(true);
                    dismissLoadingDialog();
                }
            });
        }
    }

    /**
     * 刷新更新提示点
     */
    private void refreshUpdatePoint() {
        // Reads from selectStorage(0) rather than getStorage; an absent key counts as 0. Example:
        // a stored 1, or any other nonzero value, shows the dot, and 0 hides it.
        int hasNew = getApp().selectStorage(0).get(AppConfig.getInstance().devVerKey(), 0);
        if (hasNew != 0) {
            mImgPoint.setVisibility(View.VISIBLE);
        } else {
            mImgPoint.setVisibility(View.GONE);
        }
    }

}
