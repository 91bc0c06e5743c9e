/*
 * Runs the login screen: it checks that the name and password fields are filled, shows a progress
 * dialog and calls AuthManager.login, whose callback reports back through the handler using
 * message codes. On success the member is stored on the application object, the credentials and
 * flags are saved through MethodUtil, ChooseInfoActivity may be opened, and the activity finishes
 * with RESULT_OK. The register and forget screens are started for a result, and when either
 * returns RESULT_OK its "username" and "password" extras are used to log in straight away.
 */
package com.solvolia.twooranges.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.register.ForgetActivity;
import com.solvolia.twooranges.activity.register.RegisterActivity;
import com.solvolia.twooranges.activity.set.ChooseInfoActivity;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Message code that SetMessageToSend is given for a login response and that the handler
     * switches on, so it must stay distinct from the handler's other codes 20001 and 20002.
     */
    private final int GET_LOGIN_RESPONSE_SUCCESS = 10011;

    /**
     * Request code for RegisterActivity, matched in onActivityResult together with
     * JUMP_TO_FORGET_RESULT_OK.
     */
    private final int JUMP_TO_REGISTER_RESULT_OK = 10012;

    private final int JUMP_TO_FORGET_RESULT_OK = 10013;

    /**
     * These annotated view fields stay null until MethodUtil.autoInjectAllField runs in onCreate.
     */
    @InjectViewFunction(idValue = R.id.top_back_img)
    private ImageView backImg;

    @InjectViewFunction(idValue = R.id.top_view_title_txt)
    private TextView titleTxtView;

    @InjectViewFunction(idValue = R.id.act_start_login_name_etext)
    private EditText inputNameEText;

    @InjectViewFunction(idValue = R.id.act_start_login_pwd_etext)
    private EditText inputPwdEText;

    @InjectViewFunction(idValue = R.id.act_start_login_forget_pwd)
    private TextView forgetTxtView;

    @InjectViewFunction(idValue = R.id.act_start_login_sure_btn)
    private Button submitBtn;

    @InjectViewFunction(idValue = R.id.act_start_login_reg)
    private TextView regTxtView;

    /**
     * When true, a member with no children is sent to ChooseInfoActivity after logging in; it
     * stays false when the intent carries no extras.
     */
    private boolean isToQuestion = false;

    @SuppressWarnings("deprecation")
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            ProgressDialog.cancel();
            switch (msg.what) {
                // Sent by handleError for any failure code, so the user only sees the generic
                // request_error text.
                case 20002:
                    MethodUtil.showToast(
                            LoginActivity.this,
                            getResources().getString(
                                    R.string.request_error));
                    break;
                case GET_LOGIN_RESPONSE_SUCCESS:
                    onDataReadyForLogin(msg.obj);
                    break;
                // Shows msg.obj's text as a toast.
                case 20001:
                    onDataReadyForErrorMessage(msg.obj);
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
        setContentView(R.layout.activity_login);
        // Must follow setContentView so the annotated ids can be found, and precede initView,
        // which uses the injected fields.
        MethodUtil.autoInjectAllField(this);
        initInstance();
        initView();
    }

    private void initInstance() {
        Bundle pageData = getIntent().getExtras();
        if (pageData != null) {
            isToQuestion = pageData.getBoolean("ISTOQUESTION", false);
        }
    }

    private void initView() {
        titleTxtView.setText(R.string.act_login_login);
        setViewClickListener();
    }

    private void setViewClickListener() {
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });

        forgetTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JumpToForgetPwdActivity();
            }
        });
        
        regTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JumpToRegActivity();
            }
        });
        
        inputPwdEText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE||(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER&&event.getAction()==KeyEvent.ACTION_DOWN))// Done action or Enter key (pressed, not released) submits the form
                {
                    // Goes through the submit button's listener, so the keyboard action gets the
                    // same empty-field check as a tap.
                    submitBtn.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the name first, so if both fields are empty the name hint is shown and
                // the name field is focused.
                if(MethodUtil.getTextIsNullOrLengthIsZero(inputNameEText) ||
                   MethodUtil.getTextIsNullOrLengthIsZero(inputPwdEText)){
                    Resources res = getResources();
                    boolean isNameOrPwd = MethodUtil.getTextIsNullOrLengthIsZero(inputNameEText);
                    MethodUtil.showToast(LoginActivity.this, res
                            .getString(isNameOrPwd ? R.string.act_login_inputname_hint
                                    : R.string.act_login_inputpwd_hint));
                    EditText text = isNameOrPwd ? inputNameEText : inputPwdEText;
                    int length = text.getText().toString().length();
                    text.clearFocus();
                    // Puts the caret after the existing text, for example at 3 when the field
                    // holds "abc".
                    text.setSelection(length);
                    text.requestFocus(length);
                    MethodUtil.showSoftInput(text);
                    return;
                }
                
                MethodUtil.hideSoftInput(LoginActivity.this);
                // Both values go through filterAccoutWithoutSpace before they are sent;
                // onDataReadyForLogin later saves these filtered values, not the raw text.
                final String name = MethodUtil.filterAccoutWithoutSpace(inputNameEText.getText().toString());
                final String pwd = MethodUtil.filterAccoutWithoutSpace(inputPwdEText.getText().toString());
                login(name, pwd);
            }
        });
    }

   private void jumpToMainActivity(String ryToken){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("RONGYUNTOKEN", ryToken);
        startActivity(intent);
    }
   
    /**
     * The result comes back in onActivityResult, which logs in with the credentials the
     * registration returns.
     */
    private void JumpToRegActivity() {
        Intent intent = new Intent(this , RegisterActivity.class);
        startActivityForResult(intent, JUMP_TO_REGISTER_RESULT_OK);
    }
    
    private void JumpToForgetPwdActivity() {
        Intent intent = new Intent(this , ForgetActivity.class);
        startActivityForResult(intent, JUMP_TO_FORGET_RESULT_OK);
    }
    
    private void login(final String name, final String pwd) {
        // The handler cancels this dialog when the response or error message arrives.
        ProgressDialog.show(this, false, true);
        new AuthManager().login(name, pwd, new IJSONResponseCallback() {

            @Override
            public void handleResponse(JSONObject response) {
                try {
                    // The credentials travel inside the response JSON as msg.obj, because that is
                    // the only way onDataReadyForLogin receives them for saving.
                    response.put("LOGIN_NAME", name);
                    response.put("LOGIN_PWD", pwd);
                    MethodUtil.SetMessageToSend(LoginActivity.this, "id", "", response, handler, 0,
                            GET_LOGIN_RESPONSE_SUCCESS);
                } catch (Exception e) {
                    // If put or SetMessageToSend throws, the exception is only printed.
                    e.printStackTrace();
                }
            }

            @Override
            public void handleError(int code) {
                // The numeric error code is dropped; every failure maps to the same message.
                handler.sendEmptyMessage(20002);
            }
        }, this, false);
    }
    
    private void onDataReadyForLogin(final Object obj) {
        // Everything in this runnable executes on the UI thread, where the activity and
        // application state are changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TwoOrangesApplication)getApplication()).setIsLogin(true);
                JSONObject json = (JSONObject) obj;
                String name = json.optString("LOGIN_NAME");
                String pwd = json.optString("LOGIN_PWD");
                // Member is built from the whole response, which now also holds the LOGIN_NAME and
                // LOGIN_PWD keys added in login.
                Member mem = new Member(json);
                ((TwoOrangesApplication)getApplication()).setMember(mem);
                MethodUtil.getOrSaveDataToSQLLite(LoginActivity.this, "pref_is_login_name", name,
                        "set", "", "");
                MethodUtil.getOrSaveDataToSQLLite(LoginActivity.this, "pref_is_login_pwd", pwd,
                        "set", "", "");
                // Saves autologin as true on every successful login.
                MethodUtil.getOrSaveDataToSQLLite(LoginActivity.this, "pref_is_autologin", true,
                        "set", true, true);
                // Saves true only when the member has no children, for example an empty childList
                // gives true and one child gives false.
                MethodUtil.getOrSaveDataToSQLLite(LoginActivity.this, "pref_is_show_choose_info",
                        (mem.childList.size() == 0), "set", true, true);
                // Both conditions are needed: a member with no children who came from a screen
                // that did not pass ISTOQUESTION is not redirected.
                if (mem.childList.size() == 0 && isToQuestion) {
                    Intent intent = new Intent(LoginActivity.this,
                            ChooseInfoActivity.class);
                    LoginActivity.this.startActivity(intent);
                }
                
                // The result is set and the activity finishes in every success case, even when
                // ChooseInfoActivity was just started.
                LoginActivity.this.setResult(RESULT_OK);
                
                LoginActivity.this.finish();
            }
        });
    }
    
    private void onDataReadyForErrorMessage(final Object obj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MethodUtil.showToast(LoginActivity.this, obj.toString());
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The register and forget results are treated the same way, and data is read only when the
        // result is RESULT_OK.
        if((requestCode == JUMP_TO_REGISTER_RESULT_OK || requestCode == JUMP_TO_FORGET_RESULT_OK ) && resultCode == RESULT_OK ){
            String name = data.getStringExtra("username");
            String pwd = data.getStringExtra("password");
            CLog.info("", "name = "+ name);
            // Runs the same path as a manual submit, including the progress dialog, but skips the
            // empty-field check and the filtering.
            login(name,pwd);
        }
    }
}
