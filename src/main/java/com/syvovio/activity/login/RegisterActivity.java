/*
 * Drives a phone-based sign-up or password reset as a chain of asynchronous account calls. A
 * session id is fetched on creation, and the number's registration state is checked when the phone
 * field loses focus. An SMS code is then requested, and finally the code and the password are
 * submitted. Every stage reads and writes one shared RegisterVerifyCodeParam, so each depends on
 * values stored by earlier ones. RegetTimer and the short error wait timers set the resend
 * button's enabled state and label, with codeSent choosing the label shown when a countdown ends.
 * Success hands username and password back through RESULT_OK.
 */
package com.syvovio.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.bean.CHCareFileInStream;
import cn.syvovio.chcare.core.webapi.bean.RegisterVerifyCodeParam;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class RegisterActivity extends DataLoadingActivity implements View.OnClickListener {

    @ViewInject(id = R.id.signup_phone)
    private IconEditText mEtPhone;

    @ViewInject(id = R.id.signup_verfiycode)
    private IconEditText mEtMMS;

    @ViewInject(id = R.id.signup_passwd)
    private IconEditText mEtPasswd;

    /**
     * Package-visible because ErrorWaitTimer, in the same package, disables and relabels it
     * directly. Its enabled state decides whether an SMS code can be requested.
     */
    @ViewInject(id = R.id.btn_signup_reget)
    Button mBtnReget;

    @ViewInject(id = R.id.btn_signup)
    private Button mBtnSignup;

    @ViewInject(id = R.id.ck_signup_agree)
    private CheckBox mCkAgree;

    @ViewInject(id = R.id.signup_pic_ly)
    private LinearLayout mLyPic;

    @ViewInject(id = R.id.signup_pic_edt)
    private IconEditText mEtPic;

    @ViewInject(id = R.id.signup_pic_iv)
    private ImageView mIvVerify;

    @ViewInject(id = R.id.signup_line)
    private View mViewLine;

    @ViewInject(id = R.id.tv_signup_agree)
    private TextView mTvAgree;

    @ViewInject(id = R.id.tv_signup_title)
    private TextView mTitle;

    @ViewInject(id = R.id.btn_signup_back)
    private ImageButton mBtnBack;

    private final String tag = "RegisterActivity";
    /**
     * Built once on first use by showProtocolDialog and reused afterwards.
     */
    private AlertDialog protocolDialog;

    /**
     * Created in initViews with a 120 s span and 1 s ticks, and started only after stage 3 reports
     * an SMS code sent. onDestroy cancels it, which relies on onCreate having run.
     */
    private RegetTimer regetTimer;

    /**
     * 是否已发送验证码到手机
     */
    private boolean codeSent;

    /**
     * 接口调用辅助类
     */
    private AccountAsyncApi accountApi = (AccountAsyncApi) ApiServerProvider.ApiClientFactory.getInstance()
            .getServer(ApiServerProvider.ServerType.CHCARE_ACCOUNT_SERVER);

    /**
     * 0：注册；1：找回密码
     */
    private int actType = 0;

    /**
     * Shared by every stage. It holds the type, session id, phone (userName), picture code, reqId
     * and SMS code. It is replaced whole on state restore, and the callbacks read the field at the
     * moment they run.
     */
    private RegisterVerifyCodeParam verifyParam;

    /**
     * initViews must run before requestSessionId because the session callback writes into the
     * verifyParam that initViews creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        initViews();
        requestSessionId();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_signup_back:
                onBackPressed();
                break;

            case R.id.btn_signup:

                // A stored userName exists only after checkPhoneRegistered accepted the number, or
                // after requestVerifyCode adopted an edited one. A null here stops submission.
                String userName = verifyParam.getUserName();
                if (userName == null || userName.length() < 0) {
                    ToastUtil.show("\u8bf7\u68c0\u67e5\u624b\u673a\u53f7\u7801");
                    break;
                }

                // Registration also requires the agreement box, while reset skips it. Any other
                // actType value does nothing on this button.
                if (actType == 0) {
                    if (mCkAgree.isChecked()) {
                        // Clearing codeSent makes a later RegetTimer finish use the
                        // R.string.login_s5 label. The inputs stay disabled until a failure path
                        // re-enables them or the activity finishes.
                        codeSent = false;
                        setInputsEnabled(false);
                        submitVerifyCode();

                    } else {
                        ToastUtil.show(R.string.signup_agree);
                    }
                } else if (actType == 1) {
                    codeSent = false;
                    setInputsEnabled(false);
                    submitVerifyCode();
                }
                break;

            case R.id.tv_signup_agree:
                showProtocolDialog();
                break;

            case R.id.btn_signup_reget:
                requestVerifyCode();
                break;

            case R.id.signup_pic_iv:
                // Tapping the picture requests a fresh picture code.
                loadPicVerify();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Every back exit, including the layout's back button, reports RESULT_CANCELED without
        // extras.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super stops pending ticks from touching the resend button after
        // destruction.
        regetTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected boolean isRequireLogin() {
        return false;
    }

    /**
     * 根据调用的类型实始化页面
     */
    private void initViews() {

        Intent intent = getIntent();
        // The caller chooses the mode with the ActType extra, and an absent extra means 0
        // (register). Any non-zero value gets the reset-style layout with the agreement controls
        // hidden.
        actType = intent.getIntExtra("ActType", 0);
        verifyParam = new RegisterVerifyCodeParam();
        verifyParam.setType(actType);

        if (actType == 0) {
            setAgreeVisibility(View.VISIBLE);

        } else {
            setAgreeVisibility(View.INVISIBLE);
            mEtPasswd.setHint("\u65b0" + getString(R.string.password));
        }

        mTvAgree.setText("\u300a" + getString(R.string.potocol_name) + "\u300b");
        // The agreement starts accepted. The resend button starts unusable until
        // checkPhoneRegistered accepts a number.
        mCkAgree.setChecked(true);
        mBtnReget.setClickable(false);

        Drawable agreeDrawable = getResources().getDrawable(
                R.drawable.reg_agree_selector);
        int padding = agreeDrawable.getIntrinsicWidth();
        mCkAgree.setPadding(padding, 0, 0, 0);

        // 120 s with 1 s ticks: the label counts down from about 120 in whole seconds, and the
        // button stays disabled until onFinish.
        regetTimer = new RegetTimer(120 * 1000, 1000);
        mBtnSignup.setOnClickListener(this);
        mBtnReget.setOnClickListener(this);
        mBtnReget.setEnabled(false);
        mTvAgree.setOnClickListener(this);
        mIvVerify.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        mTitle.setText(getResources().getText(
                actType == 0 ? R.string.signup : R.string.signup_forget)
                .toString());
        // The picture-code row stays hidden until loadPicVerify shows it. Once it is visible,
        // requestVerifyCode demands a picture code.
        mLyPic.setVisibility(View.GONE);
        mEtPhone.setOnTextFocusChangeListener(new IconEditText.OnTextFocusChangeListener() {

            @Override
            public void onTextFocusChange(View v, boolean hasFocus) {

                EditText edit = (EditText) v;

                // Gaining focus on a non-empty phone field clears the password field, so a
                // password typed for one number does not remain while the number is edited.
                if (hasFocus) {
                    // 如果有内容，则清掉输入密码框的数据
                    if (edit.getText() != null) {
                        String text = edit.getText().toString();

                        if (text != null) {
                            if (text.length() > 0) {
                                mEtPasswd.clearText();
                            }
                        }
                    }

                } else {
                    // 当前为失焦状态

                    String phone = edit.getText().toString().trim();
                    // Leaving the field runs the registration check with the trimmed number. This
                    // is the usual way the resend button first becomes enabled.
                    checkPhoneRegistered(phone);
                }

            }
        });
    }

    /**
     * 控制同意"用户协议"的控件的显示
     */
    private void setAgreeVisibility(int visibility) {
        mCkAgree.setVisibility(visibility);
        mTvAgree.setVisibility(visibility);
    }

    /**
     * 请求sessionId
     */
    private void requestSessionId() {

        // Stage 1 fetches the session id. Stages 2 and 4 pass it directly, and stages 3 and 5
        // receive it inside verifyParam.
        accountApi.registerStage1Async(new ResponseHandler<String>() {

            @Override
            public String parseResponse(ResponseBean<?> responseBean,
                                     ApiRequest request) {

                // 响应
                if (responseBean != null) {

                    int state = responseBean.getState();

                    if (state == 0) {

                        // 得到sessionId
                        LinkedTreeMap o = (LinkedTreeMap) responseBean.getData();
                        // The data is cast to Gson's LinkedTreeMap. If the sessionId key is
                        // missing, get returns null and toString throws a NullPointerException.
                        String sessId = o.get("sessionId").toString();

                        // A null response or any non-zero state instead opens the busy dialog,
                        // leaving the session id unset.
                        verifyParam.setSessionId(sessId);

                    } else {
                        // 服务器忙
                        showServerBusyDialog();
                    }
                } else {
                    // 服务器忙
                    showServerBusyDialog();
                }

                return null;
            }
        });
    }

    /**
     * 服务器繁忙对话框
     */
    private void showServerBusyDialog() {

        ConfirmDialog confirmDialog = new ConfirmDialog(RegisterActivity.this, R.style.appdialog);

        confirmDialog.setMessage("\u5f53\u524d\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u518d\u5c1d\u8bd5\u64cd\u4f5c").setPositiveButton(R.string.retry, new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry repeats stage 1. The other button closes the activity without setting a
                // result, so the caller sees the default canceled result.
                requestSessionId();
            }
        }).setNegativeButton(R.string.ok_queren, new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        }).show();
    }

    /**
     * 检测手机号码是否已经注册的接口调用 <br/>
     */
    private void checkPhoneRegistered(String phone) {

        // validatePhone has already shown a toast. Switching the button off blocks a resend while
        // the field holds an invalid number.
        if (!validatePhone(phone)) {
            mBtnReget.setEnabled(false);
            return;
        }

        // The handler captures the phone parameter, so the number stored on success is the one
        // that was checked, even if the field has changed since.
        accountApi.registerStage2Async(phone, verifyParam.getSessionId(),
                new ResponseHandler<String>() {

                    @Override
                    public String parseResponse(
                            ResponseBean<?> responseBean, final ApiRequest request) {

                        // 响应
                        if (responseBean != null) {

                            int state = responseBean.getState();

                            if (state == 0) {

                                // 服务器返回了号码的注册状态
                                Boolean rtn = (Boolean) responseBean.getData();

                                // rtn is unboxed into a boolean here, so null data would throw.
                                // For example, in register mode a server answer of false
                                // (unregistered) matches and is stored, while in reset mode the
                                // same answer shows the reset error.
                                if (isPhoneStateMatch(actType, rtn)) {
                                    verifyParam.setUserName(phone);
                                    mBtnReget.setEnabled(true);

                                } else {

                                    if (actType == 0) {
                                        ToastUtil.show(R.string.err_phone_isused);
                                    } else if (actType == 1) {
                                        ToastUtil.show(R.string.err_forget_phone);
                                    }

                                    mBtnReget.setEnabled(false);
                                }

                            }

                        }

                        // A null response or a non-zero state leaves the button and the stored
                        // number unchanged.
                        return null;
                    }
                });
    }

    /**
     * 找回密码时，手机号码需要在DB中已注册才能发送验证码信息。<br/>
     * 注册时，手机号码需要在DB中未注册才可发送验证码到手机上。 <br/>
     *
     * @param isRegistered ：false：手机号码在DB中未注册；true：手机号码在DB中已注册
     */
    private boolean isPhoneStateMatch(int type, boolean isRegistered) {
        // Example: type 1 with isRegistered true gives true. An actType other than 0 or 1 never
        // matches, so the check can never enable the resend button for it.
        return (type == 0 && !isRegistered)
                || (type == 1 && isRegistered);
    }

    /**
     * 请求短信验证码的接口
     */
    private void requestVerifyCode() {

        // Disabled up front against repeat taps. From here it is enabled again by the
        // missing-number and missing-picture-code branches, or when a timer finishes.
        mBtnReget.setEnabled(false);

        // oldPhone is the number accepted earlier; phone is the field's current text.
        final String oldPhone = verifyParam.getUserName();
        String phone = mEtPhone.getText();

        if (oldPhone == null || oldPhone.length() < 0) {
            ToastUtil.show(R.string.err_phone_isused);

            if (!mBtnReget.isEnabled()) {
                mBtnReget.setEnabled(true);
            }

            return;
        }

        // If the field was edited after the check, the new number is only format-checked and then
        // adopted, without a second registration check.
        if (!oldPhone.equals(phone)) {
            // 手机号验证
            mBtnReget.setEnabled(false);

            if (!validatePhone(phone)) {
                return;
            }

            verifyParam.setUserName(phone);
        }

        // 图形验证码
        if (mLyPic.getVisibility() == View.VISIBLE) {

            String pic = mEtPic.getText();

            if (pic == null || pic.length() <= 0) {

                if (!mBtnReget.isEnabled()) {
                    mBtnReget.setEnabled(true);
                }

                ToastUtil.show("\u8bf7\u8f93\u5165\u56fe\u5f62\u9a8c\u8bc1\u7801");
                return;
            }

            verifyParam.setGphCode(pic);
        }

        // Only a non-empty accepted number reaches stage 3, with verifyParam carrying the type,
        // session id, phone and any picture code.
        if (oldPhone != null && oldPhone.length() > 0) {

            accountApi.registerStage3Async(verifyParam,
                    new ResponseHandler<String>() {

                        @Override
                        public String parseResponse(
                                ResponseBean<?> responseBean, final ApiRequest request) {

                            // 响应
                            if (responseBean != null) {

                                int state = responseBean.getState();

                                if (state == 0) {
                                    // 发送验证码成功

                                    codeSent = true;
                                    // Starts the 120 s countdown. codeSent being true makes its
                                    // finish show R.string.requestverfiycode.
                                    regetTimer.start();

                                    // 得到reqId
                                    LinkedTreeMap o = (LinkedTreeMap) responseBean.getData();
                                    // reqId is kept in verifyParam for the later submission, using
                                    // the same LinkedTreeMap cast as the session id.
                                    String reqId = o.get("reqId").toString();

                                    verifyParam.setReqId(reqId);

                                } else {

                                    // The 6 s wait starts before the state is handled, so every
                                    // stage 3 failure keeps the button off for at least that long.
                                    startErrorWaitTimer();

                                    handleErrorCode(state);

                                }

                            }

                            return null;
                        }
                    });

        } else {

            ToastUtil.show("\u8bf7\u68c0\u67e5\u624b\u673a\u53f7\u7801");
        }
    }

    /**
     * Shared error handler for stages 3, 4 and 5 and for both password submits. It logs the state,
     * then shows one message per known code.
     */
    private void handleErrorCode(int state) {
        Logger.logError(tag, "VerfiyCodeErr ==>" + state);


        if (state == -16) {
            // 验证码过期
            ToastUtil.show(R.string.err_verfiycode_timeout);
            // setCodeSentAndCancel stops the 120 s countdown without running its onFinish and
            // flags codeSent. The next timer to finish, if any, then re-enables the button with
            // the R.string.requestverfiycode label.
            regetTimer.setCodeSentAndCancel(true);

        } else if (state == -3) {
            ToastUtil.show(R.string.err_forget_phone);

        } else if (state == -6) {
            // 获取短信验证码过于频繁
            ToastUtil.show("\u83b7\u53d6\u9a8c\u8bc1\u7801\u7684\u64cd\u4f5c\u592a\u8fc7\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");

        } else if (state == -8) {
            ToastUtil.show(R.string.err_verfiycode);

        } else if (state == -17) {
            // 手机号码已注册
            ToastUtil.show(R.string.err_phone_isused);

        } else if (state == -18) {
            // 验证码发送失败,请重试
            ToastUtil.show("\u53d1\u9001\u9a8c\u8bc1\u7801\u5931\u8d25");
            startErrorWaitTimer();
            regetTimer.setCodeSentAndCancel(true);

        } else if (state == -23) {
            // 获取验证码的次数过多，请稍后再试
            ToastUtil.show("\u83b7\u53d6\u9a8c\u8bc1\u7801\u7684\u6b21\u6570\u8fc7\u591a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");

        } else if (state == -24) {
            // 需要图形验证码
            ToastUtil.show("\u8bf7\u8f93\u5165\u56fe\u5f62\u9a8c\u8bc1\u7801");
            // The picture code is shown and loaded so that the next resend can include it.
            loadPicVerify();
            startErrorWaitTimer();
            regetTimer.setCodeSentAndCancel(true);

        } else if (state > -100) {
            ToastUtil.show(R.string.err_param);
            // These wait-timer starts give a wait to callers that start none themselves, namely
            // stages 4 and 5 and the password submits.
            startErrorWaitTimer();
            regetTimer.setCodeSentAndCancel(true);
        }
    }

    /**
     * 获取图形验证码
     */
    private void loadPicVerify() {

        String phone = verifyParam.getUserName();

        // The row is shown and disabled before the number check, so with no stored number it stays
        // visible but disabled.
        mLyPic.setVisibility(View.VISIBLE);
        mViewLine.setVisibility(View.VISIBLE);
        mLyPic.setEnabled(false);

        if (phone == null || phone.length() <= 0) {
            ToastUtil.show("\u8bf7\u68c0\u67e5\u624b\u673a\u53f7\u7801");
            return;
        }

        // Stage 4 returns the picture as bytes, which are copied out of the ByteArrayOutputStream
        // and decoded into a Bitmap.
        accountApi.registerStage4Async(phone, verifyParam.getSessionId(),
                new ResponseHandler<String>() {

                    @Override
                    public String parseResponse(
                            ResponseBean<?> responseBean, final ApiRequest request) {

                        // 响应
                        if (responseBean != null) {

                            int state = responseBean.getState();

                            if (state == 0) {
                                // 加载成功

                                CHCareFileInStream fileInStream = (CHCareFileInStream) responseBean
                                        .getData();
                                ByteArrayOutputStream os = fileInStream.getInputStream();

                                ByteArrayInputStream is = new ByteArrayInputStream(os
                                        .toByteArray());
                                // decodeStream returns null for bytes it cannot decode, and
                                // setImageBitmap then shows no picture.
                                Bitmap bitmap = BitmapFactory.decodeStream(is);
                                mIvVerify.setImageBitmap(bitmap);
                                mLyPic.setEnabled(true);

                            } else {

                                handleErrorCode(state);
                            }
                        }

                        return null;
                    }
                });
    }

    /**
     * 提交短信验证码的接口
     */
    private void submitVerifyCode() {

        final String verfiyCode = mEtMMS.getText();

        // An empty SMS code re-enables the inputs that onClick disabled and stops before any call.
        if (verfiyCode == null || verfiyCode.length() <= 0) {
            setInputsEnabled(true);
            ToastUtil.show("\u8bf7\u8f93\u5165\u77ed\u4fe1\u9a8c\u8bc1\u7801");
            return;
        }

        // Kept in verifyParam because both password submits send the code again.
        verifyParam.setVerifyCode(verfiyCode);

        accountApi.registerStage5Async(verifyParam,
                new ResponseHandler<String>() {

                    @Override
                    public String parseResponse(
                            ResponseBean<?> responseBean, final ApiRequest request) {

                        // 响应
                        if (responseBean != null) {

                            int state = responseBean.getState();

                            // The password is checked and sent only after the server accepts the
                            // code. An invalid password then re-enables the inputs without
                            // resubmitting the code.
                            if (state == 0) {
                                // 提交短信验证码正确

                                if (actType == 0) {
                                    // 注册时，提交实际密码
                                    submitRegisterPassword();

                                } else if (actType == 1) {
                                    // 找回密码时
                                    submitResetPassword();

                                }

                            } else {
                                // 提交短信验证码错误
                                setInputsEnabled(true);
                                handleErrorCode(state);

                            }
                        }

                        return null;
                    }
                });
    }

    /**
     * 注册时提交密码的接口
     */
    private void submitRegisterPassword() {

        final String passwd = mEtPasswd.getText();

        if (passwd == null || passwd.length() <= 0) {
            ToastUtil.show("\u8bf7\u8bbe\u7f6e\u5bc6\u7801");
            setInputsEnabled(true);
            return;
        }

        // Only the length is tested, inclusive: 6 and 16 characters pass, 5 and 17 fail. The
        // character mix named in the message is not checked.
        if (passwd.length() < 6 || passwd.length() > 16) {
            ToastUtil.show("\u8bf7\u786e\u8ba4\u4f60\u8f93\u5165\u7684\u5bc6\u7801\u4e3a6-16\u6570\u5b57\u6216\u8005\u5b57\u6bcd\u7684\u7ec4\u5408");
            setInputsEnabled(true);
            return;
        }

        // doRegisterAsync takes (userName, password, code), while setNewPasswordAsync takes
        // (userName, code, password). Keep each order when editing either call.
        accountApi.doRegisterAsync(verifyParam.getUserName(), passwd, verifyParam.getVerifyCode(),
                new ResponseHandler<String>() {

                    @Override
                    public String parseResponse(
                            ResponseBean<?> responseBean, final ApiRequest request) {

                        // 响应
                        if (responseBean != null) {

                            int state = responseBean.getState();

                            if (state == 0) {
                                // 提交注册密码正确

                                finishWithResult();

                            } else {

                                setInputsEnabled(true);
                                handleErrorCode(state);
                            }
                        }

                        return null;
                    }
                });
    }

    /**
     * 找回密码时提交密码的接口
     */
    private void submitResetPassword() {

        final String passwd = mEtPasswd.getText();

        if (passwd == null || passwd.length() <= 0) {
            ToastUtil.show("\u8bf7\u8bbe\u7f6e\u5bc6\u7801");
            setInputsEnabled(true);
            return;
        }

        if (passwd.length() < 6 || passwd.length() > 16) {
            ToastUtil.show("\u8bf7\u786e\u8ba4\u4f60\u8f93\u5165\u7684\u5bc6\u7801\u4e3a6-16\u6570\u5b57\u6216\u8005\u5b57\u6bcd\u7684\u7ec4\u5408");
            setInputsEnabled(true);
            return;
        }

        // Same input checks and request order as the registration path, but resets the password.
        accountApi.setNewPasswordAsync(verifyParam.getUserName(), verifyParam.getVerifyCode(), passwd,
                new ResponseHandler<String>() {

                    @Override
                    public String parseResponse(
                            ResponseBean<?> responseBean, final ApiRequest request) {

                        // 响应
                        if (responseBean != null) {

                            int state = responseBean.getState();

                            if (state == 0) {
                                // 重置密码成功

                                finishWithResult();

                            } else {

                                setInputsEnabled(true);
                                handleErrorCode(state);
                            }
                        }

                        return null;
                    }
                });
    }

    /**
     * 成功返回结果数据时，相应的操作
     */
    private void finishWithResult() {

        Intent intent = new Intent();
        // The username comes from verifyParam, the number the server flow used, not from the
        // field. A null password field is returned as an empty string.
        intent.putExtra("username", verifyParam.getUserName());
        intent.putExtra("password", mEtPasswd.getText() == null ? "" : mEtPasswd.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 将控件设置为启动或者不可用
     */
    private void setInputsEnabled(boolean enabled) {

        // Covers the four text fields only. The sign-up, resend and back buttons keep their own
        // state.
        if (enabled) {
            mEtPhone.setEnabled(true);
            mEtPasswd.setEnabled(true);
            mEtMMS.setEnabled(true);
            mEtPic.setEnabled(true);

        } else {
            mEtPhone.setEnabled(false);
            mEtPasswd.setEnabled(false);
            mEtMMS.setEnabled(false);
            mEtPic.setEnabled(false);
        }

    }

    /**
     * 出错后短暂禁用重新获取按钮并显示倒计时
     */
    private void startErrorWaitTimer() {

        // 6 s at 1 s ticks. The label shows whole seconds left, truncated (5,999 ms shows 5), and
        // then the inherited RegetTimer.onFinish re-enables the button.
        long timer = 6 * 1000;
        // Each call makes a new timer that nothing keeps, so calls in quick succession run side by
        // side.
        new ErrorWaitTimer(RegisterActivity.this, timer, 1000).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Field texts are saved with null mapped to an empty string. verifyParam is saved whole
        // through putSerializable, so the session id, reqId and stored number survive recreation.
        outState.putString("SETUP_PHONE", mEtPhone.getText() == null ? "" : mEtPhone.getText());
        outState.putString("SETUP_MMS", mEtMMS.getText() == null ? "" : mEtMMS.getText());
        outState.putString("SETUP_PASSWORD", mEtPasswd.getText() == null ? "" : mEtPasswd
                .getText());
        outState.putString("SETUP_PIC_VERIFY", mEtPic.getText() == null ? "" : mEtPic.getText());
        outState.putSerializable("SETUP_VARIFYPARAM", verifyParam);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so restored values replace the fresh ones from initViews. The
        // session request started in onCreate writes into whichever verifyParam the field holds
        // when its response arrives.
        mEtPhone.setText(savedInstanceState.getString("SETUP_PHONE"));
        mEtMMS.setText(savedInstanceState.getString("SETUP_MMS"));
        mEtPasswd.setText(savedInstanceState.getString("SETUP_PASSWORD"));
        mEtPic.setText(savedInstanceState.getString("SETUP_PIC_VERIFY"));

        // Restores the saved parameter object whenever one was saved.
        RegisterVerifyCodeParam savedParam = (RegisterVerifyCodeParam) savedInstanceState.getSerializable("SETUP_VARIFYPARAM");
        if (savedParam != null) {
            verifyParam = savedParam;
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 用户协议对话框
     */
    private void showProtocolDialog() {

        // Built lazily on the first tap, then reused on later taps.
        if (protocolDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    RegisterActivity.this);

            protocolDialog = builder
                    .setTitle(R.string.potocol_name)
                    .setMessage(R.string.syvovio_potocol)
                    .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            // Agreeing re-checks the box. This dialog has no button that unchecks
                            // it.
                            mCkAgree.setChecked(true);

                        }
                    }).create();
        }

        protocolDialog.show();
    }

    /**
     * Inner, non-static timer bound to its RegisterActivity, so ErrorWaitTimer must construct it
     * through an activity instance. Both timers share this onFinish, codeSent and mBtnReget.
     */
    class RegetTimer extends CountDownTimer {

        public RegetTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Always re-enables the button. codeSent then picks R.string.requestverfiycode or
            // R.string.login_s5 as the label.
            mBtnReget.setEnabled(true);

            if (codeSent) {
                mBtnReget.setText(R.string.requestverfiycode);

            } else {
                mBtnReget.setText(R.string.login_s5);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mBtnReget.setEnabled(false);
            // Every tick disables the button again, so while the timer runs an enable from
            // elsewhere lasts at most about one second.
            mBtnReget.setText(millisUntilFinished / 1000 + "\u79d2");
        }

        /**
         * cancel() does not call onFinish, so the button keeps its last countdown label until
         * another timer finishes.
         */
        private void setCodeSentAndCancel(boolean codeSent) {
            RegisterActivity.this.codeSent = codeSent;
            cancel();
        }
    }

    /**
     * 验证手机号码是否合法
     */
    private boolean validatePhone(String phone) {

        boolean rtn = false;

        // Only emptiness and length are checked. Exactly 11 characters pass, letters included, and
        // each failure shows its own toast before returning false.
        if (phone == null || phone.length() == 0) {
            ToastUtil.show(R.string.err_no_phone);

        } else if (phone.length() != 11) {
            ToastUtil.show(R.string.err_isnot_phone);

        } else {
            rtn = true;
        }

        return rtn;
    }
}
