/*
 * Shows a service's title with its old and current price, and lets the user pay for an existing
 * order from the balance, by WeChat or by bank. The order and prices arrive as intent extras. The
 * payment chooser is built only after the balance request ends, using the server's balance on
 * success or the cached member money on failure, so it can tell whether the balance covers the
 * price. A balance payment reply, routed through handler, stores the new balance and closes the
 * screen with RESULT_OK. WeChat and bank payments are handed to their tasks, and an OK bank result
 * leads to PaySuccessActivity.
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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.pay.PayBankTask;
import com.solvolia.twooranges.util.pay.PayWeChatTask;
import com.solvolia.twooranges.view.ChoosePayFunctionView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BuyServiceActivity extends Activity {
	
	private static final int GET_RESPONSE_DATA_SUCCESS = 10012;
	
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.buyservice_view_title)
	private TextView titleTxtView;
	@InjectViewFunction(idValue = R.id.buyservice_view_old_price)
	private TextView oldPriceView;
	@InjectViewFunction(idValue = R.id.buyservice_view_time_limit_txt)
	private TextView nowPriceView;

	/** 当前价格 */
	private String nowPriceStr, oldPriceStr, order_id, p_id, t_id;
	private String titleTxt, balancePrice;
	/**
	 * pay_tag holds the chooser's tag: 0 pays from the balance, 2 by WeChat and 3 by bank.
	 */
	private int pay_tag, payType = 0;
	/** 有 p_id 时区分订单类型：true 为 2，false 为 3 */
	private boolean isExpertOrScholar = true;
	
	private final int JUMP_TO_PAYSUCCESS_RESULT_OK = 10011;
	private final int PAY_BANK_RETURN = 10013;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_service);
		MethodUtil.autoInjectAllField(this);

		initInstance();
		initView();
		// The chooser is not added here; it appears only once this request answers or fails.
		get_user_money();
	}
	
	private void initInstance() {
		// Without extras the strings stay null and isExpertOrScholar keeps its true default.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			titleTxt = bundle.getString("TITLETXT");
			oldPriceStr = bundle.getString("OLDPRICETXT");
			nowPriceStr = bundle.getString("NOWPRICETXT");
			order_id = bundle.getString("ORDER_ID");
			p_id = bundle.getString("PROFESSOR_ID");
			t_id = bundle.getString("TEST_ID");
			isExpertOrScholar = bundle.getBoolean("ISEXPERTORSCHOLAR", true);
		}
	}
	
	private void initView() {
		titleView.setText(R.string.buy_service_title);
		titleTxtView.setText(!MethodUtil.isStringEmpty(titleTxt) ? titleTxt : "");
		oldPriceView.setText(!MethodUtil.isStringEmpty(oldPriceStr) ? 
				String.format(getString(R.string.buy_service_old_price), oldPriceStr) : "");
		nowPriceView.setText(!MethodUtil.isStringEmpty(nowPriceStr) ? 
				String.format(getString(R.string.buy_service_time_limit), nowPriceStr) : "");
		oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		final TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		Member member = application.getMember();
		// Cached balance; the chooser uses it if the balance request fails.
		balancePrice = member.money;
		
		setViewClickListener();
	}
	
	private void setViewClickListener() {
		backView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initChoosePayFunctionView() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buyservice_view_linearlayout);
		
		// parseDouble needs numeric text in both strings. For example, a balance of "30" and a
		// price of "25.5" give true, so the chooser is told that the balance is enough.
		boolean isBalanceFull = Double.parseDouble(balancePrice) >= Double.parseDouble(nowPriceStr) ? true : false;
		ChoosePayFunctionView choosePayFunction = new ChoosePayFunctionView();
		// Unlike the recharge screen, which passes false and null, this call passes the current
		// price to the chooser.
		View view = choosePayFunction.initView(this, isBalanceFull, true, nowPriceStr);
		choosePayFunction.setSubmitClickListener(payClickListener);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearLayout.addView(view, layoutParams);
	}
	
	private OnClickListener payClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Shown before the branch. Balance payments close it in onDataReadyForRecharge or in
			// the error cases, and bank payments close it in onActivityResult.
			ProgressDialog.show(BuyServiceActivity.this, true, true);
			pay_tag = Integer.parseInt(v.getTag().toString());
			if(pay_tag == 0){
				balance_payment(order_id, p_id, t_id);
			}else{
				String oTypeString;
				// Order type: with a p_id it is "2" or "3", depending on isExpertOrScholar; an
				// empty p_id gives "4".
				if(!MethodUtil.isStringEmpty(p_id)){
					if(isExpertOrScholar){
						oTypeString = "2";
					}else{
						oTypeString = "3";
					}
				}else{
					oTypeString = "4";
				}
				if(pay_tag == 2){
					PayWeChatTask task = new PayWeChatTask(BuyServiceActivity.this);
					task.execute(order_id, oTypeString, nowPriceStr);
					
				}else if(pay_tag == 3){
					PayBankTask task = new PayBankTask(BuyServiceActivity.this, PAY_BANK_RETURN);
					task.execute(order_id, oTypeString);
				}
			}
			
		}
	};
	
	private void get_user_money() {
		SetManager setManager = new SetManager();
		setManager.get_user_money(new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				// resType 0 leads to onDataReadyForGetMoney and from there to the chooser.
				MethodUtil.SetMessageToSend(BuyServiceActivity.this, "errno", 0, response, handler,
						0, GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int errorCode) {
				// On a failed request the chooser is still built, using the cached member money in
				// balancePrice.
				initChoosePayFunctionView();
			}
		}, this, false);
	}
	
	private void balance_payment(String order_id,String professor_id,String test_id) {
		SetManager setManager = new SetManager();
		setManager.balance_payment(order_id, professor_id, test_id, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				// The expected code is passed as the string "1" here, and the 1 after handler
				// matches resType case 1, which goes to onDataReadyForRecharge.
				MethodUtil.SetMessageToSend(BuyServiceActivity.this, "code", "1", response, handler,
						1, GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int errorCode) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Same message codes as the recharge screen: a reply, an error text to show, or a
			// failed request that closes the dialog.
			switch (msg.what) {
				case GET_RESPONSE_DATA_SUCCESS:
					onDataReadyForProcessData(msg.obj);
					break;
					
				case 20001:
					onDataReadyForErrorMessage(msg.obj);
					break;
					
				case 20002:
					ProgressDialog.cancel();
					MethodUtil.showToast(BuyServiceActivity.this, getResources().getString(R.string.request_error));
					break;
					
				default:
					break;
			}
			super.handleMessage(msg);
		};
	};
	
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				int type = jsonObject.optInt("resType");
				switch (type) {
					case 0:
						onDataReadyForGetMoney(jsonObject);
						break;
						
					case 1:
						onDataReadyForRecharge(jsonObject);
						break;
						
					default:
						break;
				}
			}
		});
	}

	private void onDataReadyForGetMoney(JSONObject jsonObject) {
		// A reply without a data field keeps the cached balance.
		balancePrice = jsonObject.optString("data", balancePrice);
		// The chooser shows member.money as the balance, so the server's value is stored there first.
		((TwoOrangesApplication) getApplication()).getMember().money = balancePrice;
		initChoosePayFunctionView();
	}

	private void onDataReadyForRecharge(JSONObject jsonObject) {
		MethodUtil.showToast(BuyServiceActivity.this, getString(R.string.pay_balance_pay_success));
		ProgressDialog.cancel();
		final TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		Member member = application.getMember();
		// The balance from the reply replaces the cached member money, so later reads of the
		// member see the amount after payment.
		member.money = jsonObject.optString("user_money");
		application.setMember(member);
		// RESULT_OK tells the caller that the order was paid before this screen closes.
		setResult(RESULT_OK);
		finish();
	}
	
	private void onDataReadyForErrorMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(BuyServiceActivity.this, obj.toString());
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An OK result of PaySuccessActivity closes this screen too. The bank's result closes the
		// dialog whatever it is; only RESULT_OK moves on to the success screen.
		if (requestCode == JUMP_TO_PAYSUCCESS_RESULT_OK) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == PAY_BANK_RETURN) {
			ProgressDialog.cancel();
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, PaySuccessActivity.class);
				startActivityForResult(intent, JUMP_TO_PAYSUCCESS_RESULT_OK);
			} else {
				MethodUtil.showToast(this, getString(R.string.pay_bank_pay_failed));
			}
		}
	}
	
}
