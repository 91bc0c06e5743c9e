/*
 * Shows a web page in a WebView. The address comes from the launching Intent's "url" extra, and
 * the app's login session is sent as a cookie so the page sees the same logged-in user.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * 橙子商城
 */
public class OrangeStoreActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_back_img)            private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)      private TextView titleView;
	@InjectViewFunction(idValue = R.id.orange_store_webview)    private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orange_store);
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initView() {
		titleView.setText(R.string.orange_store_title);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 去除JS投毒漏洞
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		// JavaScript is turned on only after the three named interfaces have been removed. The
		// plain WebViewClient keeps link navigation inside this WebView instead of handing it to a
		// browser.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new WebViewClient());

		// 带上登录的session
		String url = getIntent().getStringExtra("url");
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie is set and synced before loadUrl so the first page request already carries
		// PHPSESSID; its value comes from JSONClient.SESSIONID.
		cookieManager.setCookie(url, "PHPSESSID=" + JSONClient.SESSIONID);
		CookieSyncManager.getInstance().sync();
		webView.loadUrl(url);
	}
}
