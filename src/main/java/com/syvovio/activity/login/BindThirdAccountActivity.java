/*
 * Binds a third-party login identity to an account that is verified by phone number and SMS code,
 * then returns the phone and code to the launching activity. onInit reads the open id and channel
 * from the Intent and requests a session id, which is kept in the shared verifyCodeParam. The
 * get-code button sends a code request with that session. Error states can show a picture captcha
 * and start a 6-second cooldown. The done button validates the input, logs in by SMS and, on
 * success, calls bindThirdAccount, which ends in finishWithResult.
 */
package com.syvovio.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.bean.CHCareFileInStream;
import cn.syvovio.chcare.core.webapi.bean.RegisterVerifyCodeParam;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.family.UserDataSync;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession.CurrentFamilyCache;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Screen state lives in the view fields and verifyCodeParam, and every server reply arrives
 * through ResponseHandler callbacks.
 */
public class BindThirdAccountActivity extends DataLoadingActivity {


    private final String logTag = "BindThirdAccountActivity";

    @ViewInject(id = R.id.signup_phone)
    private IconEditText mPhone;

    @ViewInject(id = R.id.signup_verfiycode)
    private IconEditText mVerifyCode;
    @ViewInject(id = R.id.btn_signup_reget)
    Button mBtnGetVerifycode;
    @ViewInject(id = R.id.signup_pic_ly)
    private LinearLayout mLyPic;
    @ViewInject(id = R.id.signup_pic_iv)
    private ImageView mIvVerify;
    @ViewInject(id = R.id.signup_pic_edt)
    private IconEditText mEtPic;
    @ViewInject(id = R.id.signup_passwd)
    private IconEditText mEtPasswd;

    @ViewInject(id = R.id.title_layt)
    private ActivityHeaderLayout mTitleLayout;
    @ViewInject(id = R.id.signup_line)
    private View mViewLine;

    /**
     * Read from the inputs when done is pressed, then handed back in the result Intent by
     * finishWithResult.
     */
    private String phone, verifyCode;
    /**
     * True once the server accepted a code request; VerifyCodeTimer.onFinish picks the button
     * label from it, and each done click resets it.
     */
    private boolean codeSent;

    /**
     * countDownTimer runs 120 s after a successful send and cooldownTimer runs 6 s after a failed
     * one; onDestroy cancels both so no tick touches the button after teardown.
     */
    private VerifyCodeTimer countDownTimer;
    private CountDownTimer cooldownTimer;

    private AccountAsyncApi accountApi;
    private RegisterVerifyCodeParam verifyCodeParam;
    private String thirdOpenId;
    /**
     * Stays -1 when the Intent lacks the extra; bindThirdAccount only gives a label to channels 1
     * and 2.
     */
    private int loginChannel;

    public BindThirdAccountActivity() {
        codeSent = false;
        // The account API client is fetched at construction, so it is ready before onInit issues
        // the first request.
        accountApi = (AccountAsyncApi) ApiServerProvider.ApiClientFactory.getInstance()
                .getServer(ApiServerProvider.ServerType.CHCARE_ACCOUNT_SERVER);
    }

    @Override
    protected boolean showsHeader() {
        return false;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        setContentView(R.layout.bind_third_account_activity);
        thirdOpenId = getIntent().getStringExtra("thirdOpenID");
        loginChannel = getIntent().getIntExtra("thirdLoginChannel", -1);
        initViews();
        // Runs after initViews; the session id is filled in later by the async reply, not when
        // this call returns.
        requestSession();
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
        }
        super.onDestroy();
    }


    private void initViews() {
        //设置标题
        mTitleLayout.getmTitleView().setText(R.string.login_s2);
        mEtPasswd.setVisibility(View.GONE);

        // Ticks every second, showing whole seconds left, e.g. 45300 ms remaining shows "45秒".
        countDownTimer = new VerifyCodeTimer(120000L, 1000L);

        //隐藏图形验证码
        mLyPic.setVisibility(View.GONE);

        mTitleLayout.getmBtnBack().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnGetVerifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneString = mPhone.getText();
                // isValidPhone shows its own toast on failure, so nothing else is needed here.
                if (isValidPhone(phoneString)) {
                    verifyCodeParam.setUserName(phoneString);
                    sendVerifyCode();
                }
            }
        });

        mIvVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });

        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeSent = false;
                // The fields are refreshed only when verifyCodeParam exists; otherwise any earlier
                // values are validated.
                if (null != verifyCodeParam) {
                    phone = mPhone.getText();
                    verifyCode = mVerifyCode.getText();
                }
                if (!isValidPhone(phone)) {
                    showMessage(R.string.login_s18);
                    return;
                }

                // IconEditText.getText yields null below its minimum length, and the code must be
                // exactly 6 characters.
                if (verifyCode == null || verifyCode.length() != 6) {
                    showMessage(R.string.login_s10);
                    return;
                }
                //登录
                checkVerifyCode(phone, verifyCode);
            }
        });

    }


    /**
     * 获取请求session
     */
    private void requestSession() {
        this.verifyCodeParam = new RegisterVerifyCodeParam();
        // Type 2 is stored in the parameter object that every later code request reuses.
        this.verifyCodeParam.setType(2);
        accountApi.registerStage1Async(new ResponseHandler<String>() {
            @Override
            public String parseResponse(ResponseBean<?> returnData, ApiRequest apiRequest) {
                if (returnData != null) {
                    int state = returnData.getState();
                    if (state == 0) {
                        LinkedTreeMap<String, Object> data = (LinkedTreeMap) returnData.getData();
                        // The session id is kept in verifyCodeParam, where loadCaptcha reads it
                        // and the code request receives it.
                        verifyCodeParam.setSessionId(data.get("sessionId").toString());
                    } else {
                        return null;
                    }
                }
                return null;
            }
        });
    }

    /**
     * 获取验证码
     */
    private void sendVerifyCode() {
        String phoneno = verifyCodeParam.getUserName();

        //向服务器获取验证码
        if (phoneno == null || phoneno.length() < 0) {
            ToastUtil.show(R.string.err_phone_isused);
            if (!mBtnGetVerifycode.isEnabled()) {
                mBtnGetVerifycode.setEnabled(true);
            }
        } else {
            // A picture code is demanded only while the captcha row is visible, which only
            // loadCaptcha makes it.
            if (mLyPic.getVisibility() == View.VISIBLE) {
                //图形验证码
                String gphCode = mEtPic.getText();
                if (gphCode == null || gphCode.length() <= 0) {

                    if (!mBtnGetVerifycode.isEnabled()) {
                        mBtnGetVerifycode.setEnabled(true);
                    }

                    ToastUtil.show("请输入图形验证码");
                    return;
                } else {
                    verifyCodeParam.setGphCode(gphCode);
                }
            }
            if (phoneno != null && phoneno.length() > 0) {
                accountApi.registerStage3Async(verifyCodeParam, new ResponseHandler<String>() {
                    @Override
                    public String parseResponse(ResponseBean<?> returnData, ApiRequest apiRequest) {
                        if (returnData != null) {
                            int state = returnData.getState();
                            if (state == 0) {
                                // On success the 120 s timer locks the button, and the returned
                                // reqId is stored in the shared parameter object.
                                codeSent = true;
                                countDownTimer.start();
                                LinkedTreeMap<String, Object> data = (LinkedTreeMap) returnData.getData();
                                verifyCodeParam.setReqId(data.get("reqId").toString());
                            } else {
                                // On failure the 6 s cooldown locks the button first, then
                                // showErrorForState may restart it and cancel the main timer.
                                startCountdown();
                                showErrorForState(state);
                                return null;
                            }
                        }
                        return null;
                    }
                });
            } else {
                ToastUtil.show("请检查手机号码");
            }
        }
    }

    private void loadCaptcha() {
        String phoneno = verifyCodeParam.getUserName();
        mLyPic.setVisibility(View.VISIBLE);
        mViewLine.setVisibility(View.VISIBLE);
        // The row stays disabled until the image arrives and is decoded.
        mLyPic.setEnabled(false);
        if (null != phoneno && phoneno.length() > 0) {
            accountApi.registerStage4Async(phoneno, verifyCodeParam.getSessionId(), new ResponseHandler<String>() {
                @Override
                public String parseResponse(ResponseBean<?> returnData, ApiRequest apiRequest) {
                    if (returnData != null) {
                        int state = returnData.getState();
                        if (state == 0) {
                            CHCareFileInStream data = (CHCareFileInStream) returnData.getData();
                            ByteArrayOutputStream inputStream = data.getInputStream();
                            // The buffered bytes are copied into a fresh input stream, because
                            // BitmapFactory reads a stream.
                            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(inputStream.toByteArray()));
                            mIvVerify.setImageBitmap(bitmap);
                            mLyPic.setEnabled(true);
                        } else {
                            showErrorForState(state);
                        }
                    }
                    return null;
                }
            });
        } else {
            ToastUtil.show("请检查手机号码");
        }
    }


    /**
     * Cancels any running cooldown so only one drives the button. The subclass changes only the
     * tick label and keeps VerifyCodeTimer.onFinish, which re-enables the button after 6 s.
     */
    private void startCountdown() {
        long millisInFuture = 6000L;
        long countDownInterval = 1000L;

        if (cooldownTimer != null) {
            cooldownTimer.cancel();
        }
        cooldownTimer = new VerifyCodeTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                mBtnGetVerifycode.setEnabled(false);
                mBtnGetVerifycode.setText("重新获取(" + (millisUntilFinished / 1000) + ")");
            }
        }.start();
    }

    private void checkVerifyCode(final String phone, String verifyCode) {

        // 清除缓存
        CurrentFamilyCache.clear();

        showLoadingDialog();
        accountApi.smsLoginAsync(phone, verifyCode, new UserDataSync<String>() {
            @Override
            public String parseResponse(ResponseBean<?> returnData, ApiRequest apiRequest) {
                User user = CurrentFamilyCache.getCurrentUser();
                // Success needs a non-negative state and a cached user; otherwise the dialog
                // closes and state -8 gets its own message.
                if (returnData.getState() >= 0 && user != null) {
                    //用户信息刷新后，绑定账号
                    bindThirdAccount();
                } else {
                    dismissLoadingDialog();
                    if (returnData.getState() == -8) {
                        ToastUtil.show(R.string.login_s16);
                    } else {
                        ToastUtil.show(R.string.login_s17);
                    }
                    return null;
                }
                return null;
            }
        });
    }

    /**
     * The loading dialog opened by checkVerifyCode stays up until this reply. The label comes from
     * the channel: 2 gives login_s14, 1 gives login_s15, and anything else is empty. The message
     * is login_s13 by default, login_s11 on success (which also finishes), and login_s12 for -6,
     * each formatted with the label.
     */
    private void bindThirdAccount() {
        accountApi.bindThirdLoginAsync(thirdOpenId, loginChannel, new ResponseHandler<String>() {
            @Override
            public String parseResponse(ResponseBean<?> returnData, ApiRequest apiRequest) {
                dismissLoadingDialog();
                int msgRes = R.string.login_s13;
                String bindType = "";
                if (loginChannel == 2) {
                    bindType = getString(R.string.login_s14);
                } else if (loginChannel == 1) {
                    bindType = getString(R.string.login_s15);
                }
                if (returnData.getState() >= 0) {
                    msgRes = R.string.login_s11;
                    finishWithResult();
                } else if (returnData.getState() == -6) {
                    msgRes = R.string.login_s12;
                }

                String msg = getString(msgRes, bindType);
                ToastUtil.show(msg);
                return null;
            }
        });
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // The caller receives the phone under "username" and the SMS code under "verifyCode".
        intent.putExtra("username", phone);
        intent.putExtra("verifyCode", verifyCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Locks the code button and shows the seconds left; on finish it re-enables the button with a
     * label chosen by codeSent.
     */
    class VerifyCodeTimer extends CountDownTimer {

        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            mBtnGetVerifycode.setEnabled(true);
            if (codeSent) {
                mBtnGetVerifycode.setText(R.string.requestverfiycode);
            } else {
                mBtnGetVerifycode.setText(R.string.login_s5);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mBtnGetVerifycode.setEnabled(false);
            mBtnGetVerifycode.setText(millisUntilFinished / 1000 + "秒");
        }

        /**
         * CountDownTimer.cancel does not call onFinish, so the button stays as the ticks left it
         * until another timer finishes; the flag only affects a later onFinish.
         */
        private void cancelWithFlag(boolean flag) {
            codeSent = flag;
            this.cancel();
        }
    }

    /**
     * Logs the state and maps it to a toast. States -16, -18, -24 and any unmatched state above
     * -100 also cancel the main timer with codeSent true. -18, -24 and the fallback restart the
     * cooldown, and -24 loads a captcha. States at or below -100 show nothing.
     */
    private void showErrorForState(int state) {
        Logger.logError(logTag, "VerfiyCodeErr ==>" + state);
        if (state == -16) {

            ToastUtil.show(R.string.err_verfiycode_timeout);
            countDownTimer.cancelWithFlag(true);
        } else if (state == -3) {

            ToastUtil.show(R.string.err_forget_phone);
        } else if (state == -6) {
            ToastUtil.show("获取验证码的操作太过频繁，请稍后再试");
        } else if (state == -8) {
            ToastUtil.show(R.string.err_verfiycode);
        } else if (state == -17) {
            ToastUtil.show(R.string.err_phone_isused);
        } else if (state == -18) {

            ToastUtil.show("发送验证码失败");
            startCountdown();
            countDownTimer.cancelWithFlag(true);
        } else if (state == -23) {
            ToastUtil.show("获取验证码的次数过多，请稍后再试");
        } else if (state == -24) {
            ToastUtil.show("请输入图形验证码");
            //获取图形验证码
            loadCaptcha();
            startCountdown();
            countDownTimer.cancelWithFlag(true);
        } else if (state > -100) {

            ToastUtil.show(R.string.err_param);
            startCountdown();
            countDownTimer.cancelWithFlag(true);
        }
    }

    /**
     * 判断手机号
     */
    private boolean isValidPhone(String phone) {
        boolean valid = false;
        if (phone == null || phone.length() == 0) {
            ToastUtil.show(R.string.err_no_phone);
        } else if (phone.length() != 11) {
            ToastUtil.show(R.string.err_isnot_phone);
        } else {
            valid = true;
        }
        return valid;
    }

    private void showMessage(int msgId) {
        ToastUtil.show(msgId);
    }

}
