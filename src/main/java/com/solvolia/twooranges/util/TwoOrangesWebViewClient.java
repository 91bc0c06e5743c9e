/*
 * Shows the shared ProgressDialog from the start of each page load to its end, except for type 2,
 * which manages its own dialog. After a page finishes, it also switches on automatic image
 * loading.
 */
package com.solvolia.twooranges.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvolia.twooranges.view.dialog.ProgressDialog;

/**
 * 页面内的WebView：链接在WebView中打开，加载时显示等待框
 * type 0：测试结果，1：声明，2：资讯详情
 */
public class TwoOrangesWebViewClient extends WebViewClient {
	private Activity act;
	private int type;

	public TwoOrangesWebViewClient(Activity act, int type) {
		this.act = act;
		this.type = type;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// 资讯详情页自己用等待框发送评论，不在此显示
		if (type != 2) {
			ProgressDialog.show(act, true, true);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (type != 2) {
			ProgressDialog.cancel();
		}
		// A WebView set not to load images automatically has that turned on once any page is done.
		if (!view.getSettings().getLoadsImagesAutomatically()) {
			view.getSettings().setLoadsImagesAutomatically(true);
		}
	}
}
