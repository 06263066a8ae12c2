/*
 * Countdown started after a failure that keeps the activity's resend button disabled and shows the
 * remaining whole seconds on each tick. The inherited RegetTimer finish handling then re-enables
 * the button.
 */
package com.syvovio.activity.login;

/**
 * 出错后的倒计时，期间重新获取验证码按钮不可用
 */
class ErrorWaitTimer extends RegisterActivity.RegetTimer {

    final RegisterActivity activity;

    ErrorWaitTimer(RegisterActivity activity, long millisInFuture, long countDownInterval) {
        activity.super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        activity.mBtnReget.setEnabled(false);
        activity.mBtnReget.setText("\u91cd\u65b0\u83b7\u53d6(" + millisUntilFinished / 1000 + ")");
    }
}
