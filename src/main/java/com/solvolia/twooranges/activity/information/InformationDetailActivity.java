/*
 * Displays one news item in full, lets a signed-in user comment on it, and shares its link to QQ,
 * WeChat Moments or Sina Weibo. onCreate injects the annotated views, reads the item from the
 * launching intent, loads the article page into a WebView and wires the listeners. onResume then
 * asks InformationManager for fresh details. Replies from that request and from posting a comment
 * come back through the shared handler, which routes them onto the UI thread by message code and
 * then by the "resType" value. The ad flag set at start hides the whole comment bar and keeps the
 * header fields blank.
 */
package com.solvolia.twooranges.activity.information;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.LoginActivity;
import com.solvolia.twooranges.bean.Information;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.InformationManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.TwoOrangesWebViewClient;
import com.solvolia.twooranges.view.dialog.InformationShareDialog;
import com.solvolia.twooranges.view.dialog.ProgressDialog;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * The handler is an anonymous inner class, so it holds a reference to this activity while messages
 * are queued.
 */
@SuppressLint("HandlerLeak")
public class InformationDetailActivity extends Activity implements IWeiboHandler.Response{

    @InjectViewFunction(idValue = R.id.top_view_title_txt) private TextView titleView;
    @InjectViewFunction(idValue = R.id.top_back_img) private ImageView backView;
    @InjectViewFunction(idValue = R.id.top_right_control_img) private ImageView rightView;
    @InjectViewFunction(idValue = R.id.information_detail_top_img) private ImageView topImg;
    @InjectViewFunction(idValue = R.id.information_detail_title) private TextView titleTxtView;
    @InjectViewFunction(idValue = R.id.information_detail_author) private TextView authorTxtView;
    @InjectViewFunction(idValue = R.id.information_detail_time) private TextView dateTxtView;
    /**
     * The article body is not shown here: initView inflates a separate WebView into the scroll
     * view in its place.
     */
    @InjectViewFunction(idValue = R.id.information_detail_content) private WebView contentTxtView;
    @InjectViewFunction(idValue = R.id.information_input_show_edittext) private EditText inputEditView;
    @InjectViewFunction(idValue = R.id.information_detail_bom_input_show_layout) private RelativeLayout showInputLayout;
    @InjectViewFunction(idValue = R.id.information_detail_bom_input_hide_layout) private RelativeLayout hideInputLayout;
    @InjectViewFunction(idValue = R.id.information_input_show_cancel_txt) private TextView cancelSendView;
    @InjectViewFunction(idValue = R.id.information_input_show_sure_txt) private TextView sendCommentView;
    @InjectViewFunction(idValue = R.id.information_detail_bom_btns_layout) private LinearLayout commentLayout;
    @InjectViewFunction(idValue = R.id.information_detail_bom_comment_sum_txt) private TextView commentSumTxtView;

    //判断是否是广告
    private boolean isAdv = false;
    /**
     * Created lazily on the first tap of the share icon and reused afterwards; each share method
     * dismisses it before sending.
     */
    private InformationShareDialog shareDialog;
    private Information information;
    private Bundle pageData;
    private IWeiboShareAPI mWeiboShareAPI;
    private IWXAPI api;
    private Tencent mTencent;
    /**
     * Starts as the item's own url, then is replaced by the article page address in initView
     * whenever the item has an id; all three share targets send this value.
     */
    private String shareUrl;

    /**
     * Code for a successful reply, passed to MethodUtil.SetMessageToSend by both network calls;
     * 20002 is sent directly when a request fails.
     */
    private final static int GET_RESPONSE_DATA_SUCCESS = 10011;
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages may arrive from network callbacks, so each branch below re-posts its UI
            // work through runOnUiThread.
            switch (msg.what) {
                case GET_RESPONSE_DATA_SUCCESS:
                    onDataReadyForProcessData(msg.obj);
                    break;
                case 20002:
                    onDataReadyForErrorMessage();
                    break;
                case 20001:
                    onDataReadyForFailedMessage(msg.obj);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Field injection must run after setContentView and before initView, because every
        // injected view is dereferenced there.
        setContentView(R.layout.activity_information_detail);
        MethodUtil.autoInjectAllField(this);
        initInstance();
        initView();
    }

    /** 初始化变量
     *
     */
    private void initInstance() {
        // A launch with no extras leaves information null; initView and setViewToShow then skip
        // the page load and header fields.
        pageData = getIntent().getExtras();

        if (pageData != null) {
            information = pageData.getParcelable("INFORMATION");
            shareUrl = information.url;
            isAdv = pageData.getBoolean("ISADV",false);
        }
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        // 设置title
        titleView.setText(getString(R.string.information_detail_title));
        rightView.setImageResource(R.drawable.infor_detail_share_icon);
        rightView.setVisibility(View.VISIBLE);

        // The bar starts visible for normal items; the layout listener added later toggles it
        // against the expanded input bar.
        hideInputLayout.setVisibility(isAdv ? View.GONE : View.VISIBLE);
        ScrollView scrollView = (ScrollView) findViewById(R.id.information_detail_scrollview);
        RelativeLayout.LayoutParams scrollViewParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
        // Margins are zeroed here; for non-ad items the layout listener resets the bottom margin
        // to 60dp or 120dp on the first layout pass.
        scrollViewParams.setMargins(0, 0, 0, 0);
        scrollView.setLayoutParams(scrollViewParams);

        // 用WebView加载资讯全文
        if (information != null && !MethodUtil.isStringEmpty(information.id)) {
            // The page address is built from the item id, so the shared link and the loaded page
            // always match.
            shareUrl = "http://api.news-site.example/v1/news/" + information.id + "/html";
            WebView webView  = (WebView)LayoutInflater.from(this).inflate(R.layout.view_information_detail_webview, null);
            // The scroll view's existing children, including the header views, are replaced by the
            // inflated WebView.
            scrollView.removeAllViews();
            scrollView.addView(webView);

            // Images load automatically only on API 19 and above; older devices load the page
            // without them.
            webView.getSettings().setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= 19);  //设置自动加载图片

            // Older system WebViews register these three JavaScript interfaces by default;
            // removing them keeps them out of reach of the loaded page's scripts.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");

            webView.setWebViewClient(new TwoOrangesWebViewClient(this, 2));

            // 设置网页编码
            webView.getSettings().setDefaultTextEncodingName("UTF-8");

            // 加载需要显示的网页
            webView.loadUrl(shareUrl);
        }
        // 设置View事件
        setViewClickListener();
        // 设置界面数据
        setViewToShow();
        //微博
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        // Each share SDK is registered once per activity creation so the share methods can send
        // requests later without further setup.
        mWeiboShareAPI.registerApp();
        //微信
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        //腾讯QQ
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
    }

    @SuppressWarnings("deprecation")
    private void setViewClickListener() {
        // 返回事件
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InformationDetailActivity.this.finish();
            }
        });
        // 评论事件
        if(!isAdv)
        {
            final View activityRootView = findViewById(R.id.infor_detail_layout);
            // Keyboard visibility is inferred from layout size, since the platform gives no direct
            // callback for the soft keyboard.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Example: root view 1920 px tall, activity content 1100 px gives 820, above
                    // the 100 px threshold, so the keyboard is taken as open; a gap of 60 px
                    // counts as closed.
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                    boolean show = false;
                    //弹出键盘
                    if (heightDiff > 100) {
                        show = true;
                    }
                    showInputLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                    hideInputLayout.setVisibility(!show ? View.VISIBLE : View.GONE);

                    ScrollView scrollView = (ScrollView) findViewById(R.id.information_detail_scrollview);
                    // The bottom margin grows to 120dp while the taller input bar is shown and
                    // drops back to 60dp otherwise, so the article's end stays above the bar.
                    RelativeLayout.LayoutParams scrollViewParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
                    // 根据输入栏是否展开调整底部留白
                    scrollViewParams.setMargins(0, 0, 0, show ? MethodUtil.dip2px(InformationDetailActivity.this, 120) : MethodUtil.dip2px(InformationDetailActivity.this, 60));
                    // Focus moves to the input only when the keyboard is already open, so the
                    // field is ready to type into.
                    if(show)
                        inputEditView.requestFocus();
                }
            });
        }

        cancelSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the draft before hiding the keyboard; the layout listener then
                // swaps the bars back.
                inputEditView.setText("");
                MethodUtil.hideSoftInput(inputEditView);
            }
        });
        sendCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in is checked on every send; a signed-out user gets a toast and the login
                // screen, and the draft text stays in the field.
                if(((TwoOrangesApplication) getApplication())
                        .getIsLogin())
                {
                    // Only non-empty input is sent, trimmed; empty input just shows the failure
                    // toast and keeps the keyboard open.
                    if(!MethodUtil.getTextIsNullOrLengthIsZero(inputEditView)){
                        MethodUtil.hideSoftInput(inputEditView);
                        sendComment(inputEditView.getText().toString().trim());
                    }
                    else
                        MethodUtil.showToast(InformationDetailActivity.this,
                                getString(R.string.information_detail_send_comment_failed));
                }
                else
                {
                    MethodUtil.showToast(InformationDetailActivity.this, getString(R.string.act_login_no));
                    Intent intent = new Intent(InformationDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        inputEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    sendCommentView.performClick();
                }
                // Returning false after the click leaves the key event to the default handling.
                return false;
            }
        });
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InformationDetailActivity.this, CommentListActivity.class);
                // The comment list is opened for the item id; for ads the bar is hidden, so this
                // path is not reached from it.
                intent.putExtra("INFORID", information.id);
                startActivity(intent);
            }
        });
        rightView.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                if (shareDialog == null) {
                    shareDialog = new InformationShareDialog(InformationDetailActivity.this, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.share_view_cancel:
                                    shareDialog.dismiss();
                                    break;
                                case R.id.share_imageView_qq_img:
                                    shareToTencentQQ();
                                    break;
                                case R.id.share_imageView_quan_img:
                                    shareToWeChatQuan();
                                    break;
                                case R.id.share_imageView_weibo_img:
                                    shareToSinaWeibo(true, false, false, false, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }

                shareDialog.setCancelable(true);
                shareDialog.setCanceledOnTouchOutside(true);
                shareDialog.show();
                // 获取对话框当前的参数值
                WindowManager windowManager = getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                // The width is set after show() so it applies to the dialog's live window,
                // stretching it across the display and pinning it to the bottom.
                WindowManager.LayoutParams lp = shareDialog.getWindow().getAttributes();
                lp.width = display.getWidth();
                Window dialogWindow = shareDialog.getWindow();
                dialogWindow.setAttributes(lp);
                dialogWindow.setGravity(Gravity.BOTTOM);
            }
        });
    }

    /**
     * 设置界面参数
     */
    private void setViewToShow() {
        // Ads get no header text; for other items this runs twice, once at start with the intent's
        // data and again after each detail reply.
        if(information != null && !isAdv){
            titleTxtView.setText(information.title);
            // The author line is written only while empty, so the first value shown stays even
            // when later replies carry another.
            if(MethodUtil.isStringEmpty(authorTxtView.getText().toString()))
                authorTxtView.setText(information.type_text);
            if(!MethodUtil.isStringEmpty(information.create_time))
                dateTxtView.setText(MethodUtil.getTimeChineseByBack(information.create_time));
            // The count is shown as the server's string, which may be "99+", so
            // onDataReadyForSendComment treats it as text first.
            commentSumTxtView.setText(information.comment_count);
            if(!MethodUtil.isStringEmpty(information.image))
                ((TwoOrangesApplication) getApplication()).getImageLoader().displayImage(information.image, topImg, MethodUtil.GetDisplayImageOptions(0));
        }
    }
    // 发送评论
    private void sendComment(String comment) {
        // The progress dialog stays up until one of the three handler paths cancels it.
        ProgressDialog.show(InformationDetailActivity.this, false, true);
        new InformationManager().send_comment(information.id, comment, new IJSONResponseCallback() {
            @Override
            public void handleResponse(JSONObject response) {
                // Type 1 tags the reply as a comment result, so onDataReadyForProcessData routes
                // it to onDataReadyForSendComment.
                MethodUtil.SetMessageToSend(InformationDetailActivity.this, "errmsg", "评论成功", response, handler, 1,
                        GET_RESPONSE_DATA_SUCCESS);
            }

            @Override
            public void handleError(int statusCode) {
                // Any failure of the comment request shows the generic request-error toast.
                handler.sendEmptyMessage(20002);
            }
        }, InformationDetailActivity.this, false);
    }
    // 发送请求获取数据
    private void getInformationDetail(final boolean isCache) {
        // Runs on every onResume with isCache false, so each return to the screen refetches the
        // item and reports failures to the user.
        new InformationManager().getInformationDetail(information.id, new IJSONResponseCallback() {

            @Override
            public void handleResponse(JSONObject response) {
                // Type 0 tags the reply as item details for the dispatcher.
                MethodUtil.SetMessageToSend(InformationDetailActivity.this, "id", "", response, handler, 0,
                        GET_RESPONSE_DATA_SUCCESS);
            }

            @Override
            public void handleError(int statusCode) {
                // With isCache true a failed request stays silent; only a live fetch shows the
                // error toast.
                if(!isCache)
                    handler.sendEmptyMessage(20002);
            }
        }, InformationDetailActivity.this, isCache);
    }
    // 处理返回的数据 通过type类型 确定哪个事件请求返回的数据
    private void onDataReadyForProcessData(Object obj) {
        final Object reObj = obj;
        // Handler messages run on the thread whose looper created the handler; posting here keeps
        // all view updates on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonobj = (JSONObject) reObj;
                // A missing "resType" reads as 0, so such a reply is handled as item details.
                int type = jsonobj.optInt("resType");
                switch (type) {
                    case 0:
                        onDataReadyForGetInformationData(reObj);
                    break;
                    case 1:
                        onDataReadyForSendComment();
                        break;
                    default:
                        break;
                }
            }
        });

    }
    /**
     * 获取详细信息成功
     * @param obj
     */
    private void onDataReadyForGetInformationData(Object obj) {
        try
        {
            JSONObject jsonObject = (JSONObject) obj;
            // If parsing throws, the previous item is kept and setViewToShow below redraws it
            // unchanged.
            information = new Information(jsonObject);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        setViewToShow();
    }
    // 处理评论 成功
    private void onDataReadyForSendComment() {
        ProgressDialog.cancel();
        MethodUtil.showToast(InformationDetailActivity.this, getString(R.string.information_detail_send_comment_success));

        // A count already capped at "99+" is left as is; otherwise it is bumped locally so the
        // user sees the new total without a refetch.
        if(!information.comment_count.equals("99+"))
        {
            // Example: "12" becomes "13" and is written back to both the item and its label.
            information.comment_count = String.valueOf(Integer.parseInt(information.comment_count) + 1);
            commentSumTxtView.setText(information.comment_count);
        }
        // The draft is cleared only after success, so a failed send keeps the user's text.
        inputEditView.setText("");
    }
    // 失败返回错误信息
    private void onDataReadyForFailedMessage(Object obj) {
        // The object's toString is shown as the toast text.
        final Object reObj = obj;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressDialog.cancel();
                MethodUtil.showToast(InformationDetailActivity.this, reObj.toString());
            }
        });
    }

    private void onDataReadyForErrorMessage() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressDialog.cancel();
                MethodUtil.showToast(InformationDetailActivity.this, getResources().getString(R.string.request_error));
            }
        });
    }

    /** 分享到腾讯QQ 1 分享链接到QQ有 标题、 链接、缩略图、摘要内容
     *
     */
    public void shareToTencentQQ() {
        // Closes the chooser first, so it is gone before the QQ share screen opens.
        shareDialog.dismiss();
        final Bundle params = new Bundle();
        // The link is trimmed before sending; the title and image come from the item currently
        // held, which may be the refreshed one.
        params.putString("targetUrl", shareUrl.trim());// 链接
        params.putString("title", information.title);
        params.putString("imageUrl", information.image);// 缩略图
        params.putString("summary", "分享自两个橙子");// 摘要
        params.putString("appName", "两个橙子" + "YOUR_WECHAT_APP_ID");
        // Only a completed share shows a toast; cancel and error are silent. The result reaches
        // this listener through onActivityResult below.
        mTencent.shareToQQ(this, params, new IUiListener() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onComplete(Object o) {
                MethodUtil.showToast(InformationDetailActivity.this, "成功分享到QQ好友!");
            }

            @Override
            public void onError(UiError uiError) {
            }
        });

    }

    /**
     * 分享到朋友圈
     */
    public void shareToWeChatQuan() {
        shareDialog.dismiss();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = information.title;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // The thumbnail is always the launcher icon rather than the item image, turned into bytes
        // for the message.
        msg.thumbData = MethodUtil.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp string gives each request a distinct transaction value.
        req.transaction = String.valueOf(System.currentTimeMillis());// 标记，用于将微信回调消息匹配到本次请求
        req.message = msg;
        // The timeline scene posts to Moments rather than to a single chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        api.sendReq(req);
    }

    /** 分享到新浪微博，目前只使用文本类型
     * @param hasText
     * @param hasImage
     * @param hasWebpage
     * @param hasMusic
     * @param hasVideo
     * @param hasVoice
     */
    private void shareToSinaWeibo(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic, boolean hasVideo, boolean hasVoice) {
        // Only the text flag is ever set by the share dialog, so messages carry just the text
        // object; the other flags are ignored here.
        shareDialog.dismiss();
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();//初始化微博的分享消息
        if (hasText) {
            weiboMessage.textObject = getTextObj();
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // A fresh millisecond timestamp tags each request, as in the WeChat share.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        mWeiboShareAPI.sendRequest(this, request);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Weibo app returns to this activity with a new intent; passing it on here delivers
        // the outcome to onResponse.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Each of the three handled codes shows its own toast for success, cancel or failure; any
        // other code shows nothing.
        switch (baseResponse.errCode) {
            case 0:
                MethodUtil.showToast(InformationDetailActivity.this, "成功分享到新浪微博!");
                break;
            case 1:
                MethodUtil.showToast(InformationDetailActivity.this, "已取消分享!");
                break;
            case 2:
                MethodUtil.showToast(InformationDetailActivity.this, "分享失败!");
                break;
            default:
                break;
        }
    }
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // The text joins a hashtag, the title and shareUrl with two spaces between each, so the
        // link is included in plain text.
        textObject.text = "#两个橙子#" + "  " + information.title + "  " + shareUrl;
        return textObject;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first detail fetch happens here and not
        // in initView.
        getInformationDetail(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent !=null) {
            // Forwarding the result lets the QQ SDK call the IUiListener registered in
            // shareToTencentQQ.
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }
}
