// Stand-in for the Weibo share SDK: the app's side of the talk with Weibo.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse response);
	}
}
