/* Stand-in for the Weibo share SDK's BaseRequest: a request to Weibo. */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

	public String transaction;
}
