/* Stand-in for the Weibo share SDK's IWeiboHandler: what Weibo calls back with its answers. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse baseResponse);
	}
}
