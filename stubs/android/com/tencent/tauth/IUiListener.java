/* Stand-in for the QQ SDK's IUiListener: what QQ calls back with the result of a share. */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
