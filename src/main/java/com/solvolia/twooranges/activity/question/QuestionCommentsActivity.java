/*
 * Lets the user rate an expert's answer and post a comment: the expert, question id and first-show
 * flag come from intent extras, the header shows the expert's profile and opens its detail page,
 * and three layouts set satisfiedTag to 5, 3 or 1. The submit text sends satisfiedTag, the trimmed
 * text, question_id and the expert id through QuestionManager, and the reply returns through
 * handler as success, failure text or request error. On success a dialog offers two paths back to
 * MainActivity, which differ only in the expert-or-scholar extra and both carry isFirstShow.
 */
package com.solvolia.twooranges.activity.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.QuestionManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;
import com.solvolia.twooranges.view.dialog.SubmitCommentDialog;

import org.json.JSONObject;

/**
 * 提问提交评论
 */
@SuppressLint("HandlerLeak")
public class QuestionCommentsActivity extends Activity {

    @InjectViewFunction(idValue=R.id.top_view_title_txt)
    private TextView titleView;
    @InjectViewFunction(idValue=R.id.top_back_img)
    private ImageView backView;
    @InjectViewFunction(idValue=R.id.top_view_right_txt)
    private TextView rightView;
    
    // 点击跳转到专家详情页
    @InjectViewFunction(idValue=R.id.question_comments_show_layout)
    private RelativeLayout infoLayout;
    @InjectViewFunction(idValue=R.id.question_comments_img)
    private ImageView headImgView;
    @InjectViewFunction(idValue=R.id.question_comments_name)
    private TextView expertNameView;
    @InjectViewFunction(idValue=R.id.question_comments_expert_info)
    private TextView expertDesView;
    @InjectViewFunction(idValue=R.id.question_comments_money_orange)
    private TextView expertTypeView;
    @InjectViewFunction(idValue=R.id.question_comments_expert_good_at)
    private TextView expertGoodAtView;
    
    // 满意程度选择
    @InjectViewFunction(idValue=R.id.question_comments_info_great_layout)
    private LinearLayout greatLayout;
    @InjectViewFunction(idValue=R.id.question_comments_info_good_layout)
    private LinearLayout goodLayout;
    @InjectViewFunction(idValue=R.id.question_comments_info_bad_layout)
    private LinearLayout badLayout;
    // 发表评论内容
    @InjectViewFunction(idValue=R.id.question_comments_view_edittxt)
    private EditText editText;
    
    /**
     * Read from the EXPERT extra and may stay null; initView then skips the profile, but
     * sendComment reads its id, so a comment can be sent only when the extra was given.
     */
    private Expert expert;
    private String question_id;
    /**
     * Passed unchanged to MainActivity by both success-dialog listeners; false when the extra is
     * absent.
     */
    private boolean isFirstShow = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_question_comments);
        MethodUtil.autoInjectAllField(this);
        initInstance();
        initView();
    }
    
    private void initInstance() {
        Bundle bundle = getIntent().getExtras();
        if(null != bundle) {
            question_id = bundle.getString("QUESTION_ID");
            expert = (Expert) bundle.getParcelable("EXPERT");
            isFirstShow = bundle.getBoolean("ISFIRSTSHOW", false);
        }
    }
    
    private void initView() {
        rightView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.question_comment_title);
        if(null != expert) {
            // An empty avatar URL sets the default head image directly; otherwise the
            // application's image loader fetches it with options built from that same default
            // image.
            if(!MethodUtil.isStringEmpty(expert.avatar))
                ((TwoOrangesApplication)getApplication()).getImageLoader().displayImage(expert.avatar, headImgView, MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
            else
                headImgView.setImageResource(R.drawable.default_headimg);
            expertNameView.setText(expert.name);
            expertDesView.setText(expert.desc);
            expertGoodAtView.setText(String.format(getString(R.string.question_comment_good_at), expert.specialty));
            // Requires identity to be non-null. "0" shows the expert label and any other value
            // shows the scholar label.
            expertTypeView.setText(expert.identity.equals("0") ? getString(R.string.question_comment_expert) : getString(R.string.question_comment_scholar));
        }
        setViewClickListener();
    }
    
    private void setViewClickListener() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuestionCommentsActivity.this, ExpertDetailActivity.class);
                intent.putExtra("EXPERT", expert);
                startActivity(intent);
            }
        });
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box keeps focus: the keyboard is shown, a toast appears and nothing is
                // sent.
                if(MethodUtil.getTextIsNullOrLengthIsZero(editText)) {
                    MethodUtil.showSoftInput(editText);
                    MethodUtil.showToast(QuestionCommentsActivity.this, getString(R.string.question_comment_submit_success));
                    return;
                }
                // Hides the keyboard before the request and sends the text with surrounding spaces
                // trimmed.
                MethodUtil.hideSoftInput(editText);
                sendComment(editText.getText().toString().trim());
            }
        });
        greatLayout.setOnClickListener(satisfiedClickListener);
        goodLayout.setOnClickListener(satisfiedClickListener);
        badLayout.setOnClickListener(satisfiedClickListener);
    }
    
    /** 满意程度标记，默认为满意 */
    private int satisfiedTag = 5;
    /**
     * Shared by all three layouts: it reads each layout's first child as the icon and second as
     * the label, so the layouts must keep that order. The tapped view's tag sets satisfiedTag, the
     * label whose tags entry matches turns orange and the others black, and the switch swaps the
     * icons; for example tapping the layout tagged 3 highlights the good label and shows only the
     * good icon as selected. A tag outside 5, 3 and 1 still sets satisfiedTag but leaves the icons
     * unchanged and every label black.
     */
    private View.OnClickListener satisfiedClickListener =
    new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView great_img = (ImageView) greatLayout.getChildAt(0);
            TextView great_txt = (TextView) greatLayout.getChildAt(1);
            ImageView good_img = (ImageView) goodLayout.getChildAt(0);
            TextView good_txt = (TextView) goodLayout.getChildAt(1);
            ImageView bad_img = (ImageView) badLayout.getChildAt(0);
            TextView bad_txt = (TextView) badLayout.getChildAt(1);
            TextView[] views = {great_txt, good_txt, bad_txt};
            // Kept in the same order as views so index i pairs a label with its score.
            Integer[] tags={5, 3, 1};
            satisfiedTag = Integer.parseInt(v.getTag().toString());
            int count = views.length;
            for(int i=0; i<count; i++) {
                views[i].setTextAppearance(QuestionCommentsActivity.this, tags[i] == satisfiedTag ? R.style.text_style_font14_pay_balance_orange : R.style.text_style_font14_login_forget_black);
            }
            
            switch (satisfiedTag) {
                case 5:
                    great_img.setImageResource(R.drawable.comment_great_select);
                    good_img.setImageResource(R.drawable.comment_good_normal);
                    bad_img.setImageResource(R.drawable.comment_bad_normal);
                    break;
                case 3:
                    great_img.setImageResource(R.drawable.comment_great_normal);
                    good_img.setImageResource(R.drawable.comment_good_select);
                    bad_img.setImageResource(R.drawable.comment_bad_normal);
                    break;
                case 1:
                    great_img.setImageResource(R.drawable.comment_great_normal);
                    good_img.setImageResource(R.drawable.comment_good_normal);
                    bad_img.setImageResource(R.drawable.comment_bad_select);
                    break;
            }
        }
    };
    
    private void sendComment(String content) {
        ProgressDialog.show(this, false, true);
        // The reply goes to MethodUtil.SetMessageToSend with the key errno, the value "0" and
        // handler's success code, while any transport error posts 20002 regardless of status code.
        new QuestionManager().sendQuestionComment(expert.id, satisfiedTag, content, question_id, 
                new IJSONResponseCallback() {
                    @Override
                    public void handleResponse(JSONObject response) {
                        MethodUtil.SetMessageToSend(QuestionCommentsActivity.this,  "errno", "0", response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
                    }
                    @Override
                    public void handleError(int statusCode) {
                        handler.sendEmptyMessage(20002);
                    }
                }, this, false);
    }
    
    private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
    
    /**
     * Runs on the main thread, where the activity is created; 10011 is a reply to process, 20001
     * carries failure text in obj, and 20002 means the request itself failed.
     */
    private final Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case GET_RESPONSE_DATA_SUCCESS:
                    onDataReadyForProcessData(msg.obj);
                    break;
                case 20001:
                    onDataReadyForFailedMessage(msg.obj);
                    break;
                case 20002:
                    onDataReadyForErrorMessage();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    private void onDataReadyForProcessData(final Object obj) {
        QuestionCommentsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jb = (JSONObject) obj;
                // Only resType 0 counts as a sent comment and opens the success dialog.
                int result = jb.optInt("resType");
                switch (result) {
                    case 0:
                        onDataReadyForSendComment();
                        break;
                }
            }
        });
    }
    
    /**
     * 发送评论成功
     */
    private void onDataReadyForSendComment() {
        ProgressDialog.cancel();
        // The dialog gets both navigation listeners; the box is cleared after showing so the sent
        // text is not left behind if the user stays.
        SubmitCommentDialog dialog = new SubmitCommentDialog(this, toQuestionExpertListener, toQuestionScholarListener);
        dialog.show();
        editText.setText("");
    }
    
    private View.OnClickListener toQuestionExpertListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(QuestionCommentsActivity.this, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity in the task and closes the screens
            // above it; the extra 0 selects the expert path, and this screen is finished as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", 0);
            intent.putExtra("ISFIRSTSHOW", isFirstShow);
            startActivity(intent);
            finish();
        }
    };
    
    private View.OnClickListener toQuestionScholarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(QuestionCommentsActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Same as the expert path except the extra is 1, the scholar path.
            intent.putExtra("IS_QUESTION_EXPERT_OR_SCHOLAR", 1);
            intent.putExtra("ISFIRSTSHOW", isFirstShow);
            startActivity(intent);
            finish();
        }
    };
    
    private void onDataReadyForFailedMessage(final Object obj) {
        QuestionCommentsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog.cancel();
                // obj is shown as toast text, so it must be non-null.
                MethodUtil.showToast(QuestionCommentsActivity.this, obj.toString());
            }
        });
    }
    
    /**
     * Uses the fixed request_error string, since a failed request carries no server message.
     */
    private void onDataReadyForErrorMessage() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog.cancel();
                MethodUtil.showToast(QuestionCommentsActivity.this, getResources().getString(R.string.request_error));
            }
        });
    }
}
