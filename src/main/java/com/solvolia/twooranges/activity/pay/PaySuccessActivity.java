/*
 * Shows the payment-success page, whose back arrow and confirm button both report RESULT_OK and
 * close it so the screen that started it can finish too.
 */
package com.solvolia.twooranges.activity.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * 支付成功
 */
@SuppressLint("HandlerLeak")
public class PaySuccessActivity extends Activity {

    @InjectViewFunction(idValue=R.id.top_view_title_txt)
    private TextView titleView;
    @InjectViewFunction(idValue=R.id.top_back_img)
    private ImageView backView;
    @InjectViewFunction(idValue=R.id.act_pay_success_btn)
    private Button sureBtn;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pay_success);
        // Must come before initView, which uses the injected views.
        MethodUtil.autoInjectAllField(this);
        initView();
    }

    private void initView() {
        titleView.setText(R.string.pay_success_title);
        setViewClickListener();
    }
    
    private void setViewClickListener() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set only on these two paths; leaving through the system back key
                // returns the default RESULT_CANCELED, and the caller then stays open.
                setResult(Activity.RESULT_OK);
                PaySuccessActivity.this.finish();
            }
        });
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the back arrow's listener so both buttons share one exit path.
                backView.performClick();
            }
        });
    }
    
}
