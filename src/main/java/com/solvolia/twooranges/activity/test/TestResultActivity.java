/*
 * Displays a test report page inside a WebView. The address comes from the CONTENTURL extra with
 * spaces removed. The page is loaded only after a session cookie has been set for that address, so
 * the request carries the app's current session.
 */
package com.solvolia.twooranges.activity.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.net.JSONClient;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesWebViewClient;

/**
 * 描述:测试结果
 */
@SuppressLint("HandlerLeak")
public class TestResultActivity extends Activity {
	/** 返回按钮 */
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	/** 标题 */
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	/** 内容网页 */
	@InjectViewFunction(idValue = R.id.test_result_content)
	private WebView contentTxtView;

	/** 本页面获取的数据：内容网页的地址 */
	private String contentUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_result);
		MethodUtil.autoInjectAllField(this);

		initInstance();
		initView();

	}

	/**
	 * 描述：初始化传入的值
	 */
	private void initInstance() {
		Bundle pageData = getIntent().getExtras();
		if (pageData != null) {
			contentUrl = pageData.getString("CONTENTURL");
			if (!MethodUtil.isStringEmpty(contentUrl)) {
				// 此处需要把里面的空格字符串去掉，否则会有解析不了的问题；
				contentUrl = contentUrl.replace(" ", "");
			} // end if

		}// end if

	}// end initInstance()

	/**
	 * 描述:初始化View
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		// 设置标题
		titleView.setText(R.string.test_result_title);
		setViewClickListener();

		// 如果sdk为4.4及以上则自动加载图片
		int apiVersion = Build.VERSION.SDK_INT;
		// Images load automatically only on API level 19 and above; older devices get false.
		contentTxtView.getSettings().setLoadsImagesAutomatically(
				apiVersion >= 19 ? true : false);

		// 去除JS投毒漏洞
		contentTxtView.removeJavascriptInterface("searchBoxJavaBridge_");
		contentTxtView.removeJavascriptInterface("accessibility");
		contentTxtView.removeJavascriptInterface("accessibilityTraversal");

		contentTxtView.setWebViewClient(new TwoOrangesWebViewClient(this,
				0));

		contentTxtView.getSettings().setDefaultTextEncodingName("UTF-8");

		// createInstance must run before CookieSyncManager.getInstance is called below.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie carries the session id held in JSONClient.SESSIONID under the name PHPSESSID.
		String cookieString = "PHPSESSID=" + JSONClient.SESSIONID;
		// The cookie is tied to contentUrl itself, so it must be set before loadUrl requests that
		// same address.
		cookieManager.setCookie(contentUrl, cookieString);
		// Syncing before the load writes the cookie through, so the first page request already
		// carries it.
		CookieSyncManager.getInstance().sync();
		contentTxtView.loadUrl(contentUrl);
	}// end initView()

	/**
	 * 描述:设置其余控件点击事件的setting
	 */
	private void setViewClickListener() {
		// 返回
		backView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


}
