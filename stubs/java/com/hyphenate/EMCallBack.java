// Stand-in for the Hyphenate SDK (com.hyphenate.EMCallBack): the result of a chat login.
package com.hyphenate;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String error);

	void onProgress(int progress, String status);
}
