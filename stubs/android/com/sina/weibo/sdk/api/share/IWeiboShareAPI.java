/* Stand-in for the Weibo share SDK's IWeiboShareAPI: Weibo is not installed here. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

	boolean registerApp();

	boolean sendRequest(Activity activity, BaseRequest request);

	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
