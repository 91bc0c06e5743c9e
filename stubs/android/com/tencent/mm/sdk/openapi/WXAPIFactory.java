/* Stand-in for the WeChat SDK's WXAPIFactory: it answers as a phone without WeChat would. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new NoWeChat();
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new NoWeChat();
	}

	private static class NoWeChat implements IWXAPI {

		@Override
		public boolean registerApp(String appId) {
			return false;
		}

		@Override
		public boolean isWXAppInstalled() {
			// Always false here, even where WeChat is installed, unlike the SDK, which checks the
			// phone.
			return false;
		}

		@Override
		public int getWXAppSupportAPI() {
			// The SDK reports the API level of the installed WeChat; here it is always 0.
			return 0;
		}

		// Nothing reaches WeChat, so no answer ever comes back.
		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		// Only an intent that carries WeChat's answer (command type 5 pay or 2 share, and its error
		// code, under WeChat's own extra names) is passed on to the handler.
		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			BaseResp resp;
			switch (intent.getIntExtra("_wxapi_command_type", 0)) {
			case 5:
				resp = new PayResp();
				break;
			case 2:
				resp = new SendMessageToWX.Resp();
				break;
			default:
				return false;
			}
			resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
			handler.onResp(resp);
			return true;
		}
	}
}
