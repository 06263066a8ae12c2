// Stand-in for the QQ Connect SDK (com.tencent.tauth): the app's listener for the answer of a QQ call.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
