/* Stand-in for the Weibo share SDK's WeiboShareSDK: it answers as a phone without Weibo would. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new NoWeibo();
	}

	private static class NoWeibo implements IWeiboShareAPI {

		@Override
		public boolean registerApp() {
			// Always false here, where the SDK registers the app key with an installed Weibo.
			return false;
		}

		// Nothing reaches Weibo, so no answer ever comes back.
		@Override
		public boolean sendRequest(Activity activity, BaseRequest request) {
			return false;
		}

		// Only an intent that carries Weibo's answer (its error code under Weibo's own extra name)
		// is passed on to the handler.
		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (!intent.hasExtra("_weibo_resp_errcode")) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra("_weibo_resp_errcode", 0);
			handler.onResponse(response);
			return true;
		}
	}
}
