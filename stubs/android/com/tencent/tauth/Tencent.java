/* Stand-in for the QQ SDK's Tencent: QQ is not installed here, so a share does not go out. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

	private IUiListener listener;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	// Nothing reaches QQ; the listener waits for a result that comes back to the activity.
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		this.listener = listener;
	}

	// Only a result that carries QQ's answer (under QQ's own extra name) completes the waiting share.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (listener != null && data != null && data.hasExtra("key_response")) {
			// Only onComplete is ever called here, where the QQ SDK also calls onError and
			// onCancel.
			listener.onComplete(data.getStringExtra("key_response"));
			listener = null;
		}
	}
}
