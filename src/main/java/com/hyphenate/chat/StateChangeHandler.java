/*
 * Receives messages on a looper, unpacks a call state and error from each message object, and
 * hands them to the call manager between begin and end log lines.
 */
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.d.g;

import com.hyphenate.util.EMLog;

// Forwards call state changes, posted as a (state, error) pair, to the call manager on the given looper.
class StateChangeHandler extends Handler {
    final EMCallManager callManager;

    StateChangeHandler(EMCallManager callManager, Looper looper) {
        super(looper);
        this.callManager = callManager;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be a g holding the state in a and the error in b; any other object throws
        // ClassCastException here.
        g callStateAndError = (g) msg.obj;
        EMCallStateChangeListener.CallState state = (EMCallStateChangeListener.CallState) callStateAndError.a;
        EMCallStateChangeListener.CallError error = (EMCallStateChangeListener.CallError) callStateAndError.b;
        EMLog.d("EMCallManager", "stateChangeHandler handleMessage " + "BEGIN ---- state:" + state);
        // Runs on the looper's thread, not the thread that sent the message.
        EMCallManager._access$100(this.callManager, state, error);
        EMLog.d("EMCallManager", "stateChangeHandler handleMessage " + " END  ----");
    }
}
