/*
 * Shows a payment page in a WebView. The ACT_URL extra holds HTML markup, which is loaded
 * directly, and the numeric ACT_TYPE extra chooses the behaviour. Types below 5 set up the title
 * bar and JavaScript, and install an OrangePayWebViewClient built with the type. Type 5 shows a
 * failure toast and closes the screen; larger types leave the screen unchanged.
 */
package com.solvolia.twooranges.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.pay.OrangePayWebViewClient;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

@SuppressLint("HandlerLeak")
public class WebViewActivity extends Activity {
	
	@InjectViewFunction(idValue=R.id.docappointment_view_webview)
	private WebView webView;
	private String url = "";		// url的值
	
	private int type = 0;			// 类型
	
	@InjectViewFunction(idValue=R.id.act_webview_top)
	private View topView;				// 头部
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		// Must follow setContentView, so that the views named by the annotated fields already
		// exist when they are injected.
		MethodUtil.autoInjectAllField(this);
		initInstance();
		initView();
	}
	private void initInstance()
	{
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			// ACT_URL carries HTML markup, not an address; initView loads it as it is.
			url = b.getString("ACT_URL");
			String type_str = b.getString("ACT_TYPE");
			if (!MethodUtil.isStringEmpty(type_str))
			{
				// Integer.parseInt throws NumberFormatException if ACT_TYPE is not a number.
				type = Integer.parseInt(type_str);
			}
		}
	}
	/**
	 *  设置 view
	 */
	private void initView()
	{
		if (type < 5)
		{
			((TextView)findViewById(R.id.top_view_title_txt)).setText(R.string.pay_bank_title);
			ImageView img = (ImageView)findViewById(R.id.top_back_img);
			img.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					WebViewActivity.this.finish();
				}
			});
			WebSettings webSettings = webView.getSettings();
			// 支持JS点击事件
			webSettings.setJavaScriptEnabled(true);
			// Takes these three interface names out of the page's script scope before anything is
			// loaded.
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
	        webView.removeJavascriptInterface("accessibility");
	        webView.removeJavascriptInterface("accessibilityTraversal");
			// Images load automatically only on API level 19 and above.
			webView.getSettings().setLoadsImagesAutomatically(
					Build.VERSION.SDK_INT >= 19);
			webView.setWebViewClient(new OrangePayWebViewClient(this,type));
			// Single quotes are turned into double quotes so that the double-quoted submit-tag
			// pattern below can match.
			url = url.replace("\'", "\"");
			CLog.error("", "url = " + url);
			if (url.indexOf("<input type=\"submit\" type=\"hidden\">") != -1)
			{
				url = url.replace("<input type=\"submit\" type=\"hidden\">", "");
			}
			// The null base URL means the markup is loaded as UTF-8 text/html with no origin.
			webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null); 
		}
		else
		{
			if (type == 5)
			{
				ProgressDialog.cancel();
				onDataReadyForErrorMessage(getString((type == 2) ? R.string.pay_zfb_pay_failed : R.string.pay_bank_pay_failed));
				finish();
			}
		}
		
	}
	/**
	 *  显示 错误信息
	 */
	private void onDataReadyForErrorMessage(final Object obj)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MethodUtil.showToast(WebViewActivity.this, obj.toString());
			}
		});
	}

}
