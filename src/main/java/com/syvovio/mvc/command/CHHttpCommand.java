/*
 * Base for commands that make one HTTP request and report its progress as integer codes through a
 * Handler. The codes are 1 start, 2 error, 3 success, 4 accepted server response and 5 finish.
 * execute is final and runs preExecute, the subclass's doRequest, cache release and postExecute in
 * that order. Each notifier stores a Result through setResult before sending its code. A code is
 * sent only while getListener returns non-null. Server responses pass through onResponse, where
 * state 0 means success and known negative states become error results through handleState.
 */
package com.syvovio.mvc.command;

import android.os.Handler;

import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import com.syvovio.CHApplication;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.util.cache.DataCache;
import com.syvovio.mhome.R;
import com.syvovio.mvc.result.Result;
import com.syvovio.mvc.result.ResultHolder;

public abstract class CHHttpCommand extends CHBaseCommand {
	/** 执行后通知结果 */
	ResultHolder listener;
	/**
	 * 缓存对象，需要保存下来的缓存数据
	 */
	private DataCache pendingCache = null;
	/** Handler的调用 */
	private Handler handler = new CommandHandler(this);

	@Override
	public final void execute() {
		// Start is sent before the try, so code 1 always comes first, even when the request fails.
		preExecute();
		try {
			doRequest();
			// The pending cache is released only after doRequest returns normally; on a network
			// error it is kept.
			releaseCache();
		} catch (HttpRequestException e) {
			// A network failure is delivered as code 2 with err_net_connected as its data.
			onNetError(e.getError().getCode());
		}
		// Runs after both success and HttpRequestException, but any other exception escapes before
		// this, so code 5 is not sent.
		postExecute();
	}

	/** 请求前执行 */
	protected void preExecute() {
		onStart();
	};

	/** 请求后执行 */
	protected void postExecute() {
		onFinish();
	};

	/**
	 * 通知处理结果
	 * 
	 * @param message
	 */
	protected void sendMessage(int message) {
		// The listener is fetched again for every message, so a listener removed mid-request stops
		// further codes.
		listener = getListener();
		if (listener != null) {
			handler.sendEmptyMessage(message);
		}
	}

	/**
	 * 请求开始前，
	 */
	public void onStart() {
		sendMessage(1);
	}

	/**
	 * 通知请求返回，
	 * 
	 * @param bean
	 *            响应数据
	 * @see CHHttpCommand#onFinish()
	 * @see CHHttpCommand#onStart()
	 */
	public void onResponse(ResponseBean bean) {
		Result result = new Result();
		result.setData(bean);
		// A null response sends no message at all.
		if (bean != null) {
			try {
				// Example: state 0 or an unlisted state such as 5 stores the bean and sends 4,
				// while state -7 sends 2 with err_opt_noright and no 4.
				if (bean.getState() == 0 || handleState(bean.getState())) {
					//notify server success result.
					setResult(result);
					sendMessage(4);
				}
			} catch (Exception e) {
				// Exceptions from handleState or setResult are only shown through ToastUtil.error.
				ToastUtil.error(this, e.getMessage());
			}
		}
	}

	public void onSuccess(Object result) {
		Result localR = new Result();
		localR.setData(result);
		setResult(localR);
		sendMessage(3);
	}

	public void onError(Object errcode) {
		Result result = new Result();
		result.setData(errcode);
		setResult(result);
		sendMessage(2);
	}

	public void onFinish() {
		sendMessage(5);
	}

	private void onNetError(int errcode) {
		Result result = new Result();
		result.setData(R.string.err_net_connected);
		setResult(result);
		sendMessage(2);
	}
	protected boolean handleState(int state) {
		// Every non-zero state is reported through ToastUtil.error before it is classified.
		ToastUtil.error("CHHttpCommand", "state=" + state);
		boolean flags = true;
		switch (state) {
		case -15:
			onError(R.string.login_other_alertinfo);
			flags = false;
			break;
		case -7:
			onError(R.string.err_opt_noright);
			flags = false;
			break;
		case -3:
		case -2:
			onError(R.string.err_login_invalid);
			flags = false;
			break;
		case -1:
			// -1 is delivered through onError (code 2) carrying err_server_param.
			onError(R.string.err_server_param);
			flags = false;
			break;
		default:
			break;
		}

		// True only for states not listed above, so callers treat unknown states as success.
		return flags;
	}

	/**
	 * 释放缓存对象
	 */
	protected void releaseCache() {
		// Errors while releasing are swallowed, so cache trouble never fails the command.
		try {
			if (pendingCache != null) {
				CHApplication.getInstance().getCacheManager().release(pendingCache);//release the cache.
				pendingCache = null;
			}
		} catch (Exception ex) {
		}
	}

	/** 执行请求，由子类重写 */
	protected abstract void doRequest() throws HttpRequestException;
}
