/*
 * Callbacks a command makes during execute; CHIdentityCommand calls start, success and finish in
 * that order.
 */
package com.syvovio.mvc.event;

/**
 * 命令执行过程的回调。
 */
public interface CommandListener {

	void onStart();

	void onSuccess(EventArgs e);

	void onProgress(EventArgs e);

	void onFailure(EventArgs e);

	void onFinish();
}
