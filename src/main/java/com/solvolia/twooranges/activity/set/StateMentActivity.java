/*
 * Shows the statement page in a WebView below the shared title bar. The WebView is set up first:
 * image loading, removal of the named JavaScript interfaces, a custom client and the default text
 * encoding. Only after that is the page load posted, so it runs once that setup is done.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesWebViewClient;

/**
 * 声明
 */
@SuppressLint("HandlerLeak")
public class StateMentActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_back_img) 	    private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)  private TextView  titleView;
	@InjectViewFunction(idValue = R.id.statement_content)   private WebView contentTxtView;

	/**
     * activity创建时执行的方法
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement);
        MethodUtil.autoInjectAllField(this);
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView(){
    	titleView.setText(R.string.statement_title);
    	setViewClickListener();
    	// 图片加载设置，并移除系统默认注入的JS接口
	    contentTxtView.getSettings().setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= 19);
	    // These interfaces are removed before any page is loaded, so the loaded page cannot reach
	    // them.
	    contentTxtView.removeJavascriptInterface("searchBoxJavaBridge_");
	    contentTxtView.removeJavascriptInterface("accessibility");
	    contentTxtView.removeJavascriptInterface("accessibilityTraversal");
	    // From here on, page navigation events go to TwoOrangesWebViewClient.
	    contentTxtView.setWebViewClient(new TwoOrangesWebViewClient(this, 1));

    	// UTF-8 is used to decode the page when it does not declare its own charset.
    	contentTxtView.getSettings().setDefaultTextEncodingName("UTF-8");
        setViewToShow();
    }

    /**
	 * 设置界面中可点击控件的点击事件
	 */
    private void setViewClickListener(){
    	// 关闭按钮
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    /**
     * 加载声明页面
     */
    private void setViewToShow() {
	    // The Handler is created on the main thread, so the load runs on a later pass of its loop,
	    // after onCreate has returned.
	    new Handler().post(new Runnable() {
		    @Override
		    public void run() {
			    contentTxtView.loadUrl("http://api.terms-host.example/terms.html");
		    }
	    });
    }
}
