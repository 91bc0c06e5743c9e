/*
 * Runs the VIP open-or-renew screen: a button press submits a vip order through SetManager, and
 * the JSON reply comes back through the handler to fill in the price and swap the start page for
 * the payment chooser. The order_id field, set from that reply, is shared with PayClickListener,
 * which starts a WeChat or bank payment task for it. The bank task's request code returns through
 * onActivityResult, which opens PaySuccessActivity on success and finishes this screen once that
 * one reports RESULT_OK. The steps must run in that order, since a payment uses whatever order_id
 * the last reply set.
 */
package com.solvolia.twooranges.activity.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.pay.PayBankTask;
import com.solvolia.twooranges.util.pay.PayWeChatTask;
import com.solvolia.twooranges.view.ChoosePayFunctionView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

/**
 * 续费
 */
@SuppressLint("HandlerLeak")
public class OpenVipActivity extends Activity {

    @InjectViewFunction(idValue=R.id.top_view_title_txt)
    private TextView titleView;
    @InjectViewFunction(idValue=R.id.top_back_img)
    private ImageView backView;
    @InjectViewFunction(idValue=R.id.act_open_lin2)
    private LinearLayout choosePageLayout;
    @InjectViewFunction(idValue=R.id.act_open_lin1)
    private LinearLayout startPageLayout;
    @InjectViewFunction(idValue=R.id.pay_view_pay_account_year_sum)
    private TextView moneyTxtView;
    @InjectViewFunction(idValue=R.id.pay_view_pay_account_year_sheng)
    private TextView shengTxtView;
    @InjectViewFunction(idValue=R.id.act_open_vip_btn)
    private Button chooseBtn;
    
    /**
     * Chooses between the open and the upgrade title; stays true when the intent has no extras or
     * no OPENVIPORUP key.
     */
    private boolean isOpenOrUp = true;
    
    /**
     * Set only by a successful order reply and read when a payment task starts, so it is null
     * until the first reply arrives.
     */
    private String order_id;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_open_vip);
        // Must run before initView, which uses the annotated view fields this fills.
        MethodUtil.autoInjectAllField(this);
        initInstance();
        initView();
    }
    
    private void initInstance() {
        Bundle bundle = getIntent().getExtras();
        if(null != bundle) {
            isOpenOrUp = bundle.getBoolean("OPENVIPORUP", true);
        }
    }
    
    private void initView() {
        titleView.setText(isOpenOrUp ? R.string.open_view_title_open : R.string.open_view_title_up);
        setViewClickListener();
        
        shengTxtView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
    }
    
    private void setViewClickListener() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenVipActivity.this.finish();
            }
        });
        
        chooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initChoosePayFunctionView();
            }
        });
    }
    
    /**
     * Every press of the button submits a new order; the chooser itself is built only when the
     * reply arrives.
     */
    private void initChoosePayFunctionView() {
        openVip();
    }
    
    private void openVip() {
        ProgressDialog.show(this, false, true);
        // handleResponse hands the reply, the key code and the value 1 to
        // MethodUtil.SetMessageToSend, with GET_RESPONSE_DATA_SUCCESS as the success code for
        // handler; handleError ignores the status code and posts 20002.
        new SetManager().vipOrPaySubmitOrder("vip", null, null, null, getString(R.string.account_balance_recharge_open), new IJSONResponseCallback() {
            @Override
            public void handleResponse(JSONObject response) {
                MethodUtil.SetMessageToSend(OpenVipActivity.this, "code", 1, response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
            }
            @Override
            public void handleError(int statusCode) {
                handler.sendEmptyMessage(20002);
            }
        }, this, false);
    }
    
    /**
     * 10012 tags an order reply inside handler, while 10011 and 10013 are request codes that
     * onActivityResult tells apart, so these values must stay distinct.
     */
    private static final int GET_RESPONSE_DATA_SUCCESS = 10012;
    private final int JUMP_TO_PAYSUCCESS_RESULT_OK = 10011;
    private final int PAY_BANK_RETURN = 10013;
    
    /**
     * Created with the activity on the main thread, so handleMessage runs there; 20001 carries
     * failure text in obj, shown as a toast, and 20002 closes the progress dialog and shows the
     * generic request error.
     */
    private final Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case GET_RESPONSE_DATA_SUCCESS:
                    onDataReadyForProcessData(msg.obj);
                    break;
                case 20001:
                    onDataReadyForErrorMessage(msg.obj);
                    break;
                case 20002:
                    ProgressDialog.cancel();
                    MethodUtil.showToast(OpenVipActivity.this, getResources().getString(R.string.request_error));
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    private void onDataReadyForProcessData(final Object obj) {
        OpenVipActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only resType 0 leads on to filling in the price and building the payment page.
                JSONObject jb = (JSONObject) obj;
                int result = jb.optInt("resType");
                switch (result) {
                    case 0:
                        onDataReadyForGetData(jb);
                        break;
                }
            }
        });
        
    }
    
    /**
     * 续费订单生成
     */
    private void onDataReadyForGetData(final JSONObject jb) {
        OpenVipActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog.cancel();
                String amount = jb.optString("amount");
                order_id = jb.optString("order_id");
                
                // -1 marks an amount that is empty or not an integer; for example "98" shows 98
                // and 128 as the struck-through price, while "9.8" fails parseInt and leaves both
                // texts as laid out.
                int amounts = -1;
                try {
                    if(!MethodUtil.isStringEmpty(amount)) {
                        amounts = Integer.parseInt(amount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(amounts != -1) {
                    moneyTxtView.setText(String.format(getString(R.string.account_balance_yuan), String.valueOf(amounts)));
                    shengTxtView.setText(String.format(getString(R.string.account_balance_sheng), String.valueOf(amounts+30)));
                }
                
                choosePageLayout.setVisibility(View.VISIBLE);
                startPageLayout.setVisibility(View.GONE);
                // The chooser is added only while the layout holds exactly one child, so a second
                // reply does not add another; the listener then keeps the amount string from the
                // reply that built it.
                if(choosePageLayout.getChildCount() == 1) {
                    ChoosePayFunctionView choosePayView = new ChoosePayFunctionView();
                    View view = choosePayView.initView(OpenVipActivity.this, false, true, null);
                    choosePayView.setSubmitClickListener(new PayClickListener(amount));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    choosePageLayout.addView(view, params);
                }
                
            }
        });
    }
    /**
     * Turns the tapped option's tag into a payment: the tag's text must parse as an integer, 2
     * starts a WeChat task with order_id, "0" and the amount string, and 3 starts a bank task with
     * order_id and "0".
     */
    class PayClickListener implements android.view.View.OnClickListener {

        private String amounts;
        public PayClickListener(String amounts) {
            this.amounts = amounts;
        }
        
        @Override
        public void onClick(View v) {
            int selectId = Integer.parseInt(v.getTag().toString());
            CLog.warn(OpenVipActivity.this, "tag = " + selectId);
            ProgressDialog.show(OpenVipActivity.this, true, true);
            if(selectId == 2)
                new PayWeChatTask(OpenVipActivity.this).execute(new String[]{order_id, "0", amounts});
            else if(selectId == 3) {
                // PAY_BANK_RETURN is the request code onActivityResult matches to close the
                // progress dialog and report the bank result.
                new PayBankTask(OpenVipActivity.this, PAY_BANK_RETURN).execute(new String[]{order_id, "0"});
            }
        }
        
    }
    
    /**
     * Shows obj's text as the toast, so obj must be non-null.
     */
    private void onDataReadyForErrorMessage(final Object obj) {
        OpenVipActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog.cancel();
                MethodUtil.showToast(OpenVipActivity.this, obj.toString());
            }
        });
    }

    /**
     * Two-step return: a bank result with RESULT_OK opens PaySuccessActivity under request code
     * 10011, and only when that screen also returns RESULT_OK does this one finish; any other bank
     * result shows the failure toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == JUMP_TO_PAYSUCCESS_RESULT_OK) {
            if(resultCode == Activity.RESULT_OK) {
                OpenVipActivity.this.finish();
            }
        } else if(requestCode == PAY_BANK_RETURN) {
            ProgressDialog.cancel();
            if(resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(OpenVipActivity.this, PaySuccessActivity.class);
                startActivityForResult(intent, JUMP_TO_PAYSUCCESS_RESULT_OK);
            } else {
                MethodUtil.showToast(this, getString(R.string.pay_bank_pay_failed));
            }
        }
    }
    
}
