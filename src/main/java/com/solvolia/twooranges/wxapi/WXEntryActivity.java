/*
 * Receives callbacks from the WeChat SDK after a share and reports the result with a toast.
 * onCreate hands the launching intent to the SDK, which then calls onReq or onResp on this
 * activity. onResp is the only handler that acts, and every path that shows a toast also closes
 * the activity.
 */
package com.solvolia.twooranges.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.solvolia.twooranges.util.MethodUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		// The SDK reads the intent that started this activity and dispatches it back to this
		// handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		//微信客户端向第三方发起请求
	}

	@Override
	public void onResp(BaseResp resp) {
		//WXEntryActivity 里需要处理微信平台返回的结果。
		if (resp.getType() == 2) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) { // 微信分享成功回调
				// With ERR_OK, only a SendMessageToWX.Resp shows the success toast and closes the
				// activity.
				if (resp instanceof SendMessageToWX.Resp) {
					MethodUtil.showToast(WXEntryActivity.this, "微信分享成功！");
					finish();
				}
			} else {
				MethodUtil.showToast(WXEntryActivity.this, "微信分享失败！");
				finish();
			}
		}else{
			MethodUtil.showToast(WXEntryActivity.this, "微信分享失败！");
			finish();
		}
	}


}
