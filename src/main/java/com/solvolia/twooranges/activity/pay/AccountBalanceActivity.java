/*
 * Shows the member's account balance and switches the same screen into a recharge form, where the
 * user enters an amount and picks a payment method. onCreate and later clicks flip between the two
 * modes through changeViewByTag, which also flips isBalanceOrRecharge; the first call, from
 * onCreate, lays out balance mode. A valid amount is sent as a recharge order, and the reply comes
 * back through handler and starts a WeChat or bank payment task chosen by pay_tag. A separate
 * balance request may refresh the shown amount, and an OK bank result opens PaySuccessActivity,
 * whose own OK result closes this screen.
 */
package com.solvolia.twooranges.activity.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.util.pay.PayBankTask;
import com.solvolia.twooranges.util.pay.PayWeChatTask;
import com.solvolia.twooranges.view.ChoosePayFunctionView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AccountBalanceActivity extends Activity {
	
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.act_accountbalance_layout)
	private LinearLayout addPageLayout;
	@InjectViewFunction(idValue = R.id.act_accountbalance_title_txt)
	private TextView typeTxtView;
	@InjectViewFunction(idValue = R.id.act_accountbalance_edittext)
	private EditText balanceEditTxt;
	@InjectViewFunction(idValue = R.id.act_accountbalance_money_txt)
	private TextView balanceTxtView;
	@InjectViewFunction(idValue = R.id.act_accountbalance_yuan_txt)
	private TextView yuanTxtView;
	@InjectViewFunction(idValue = R.id.act_accountbalance_btn)
	private Button balanceBtn;
	
	/**
	 * True while balance mode is on screen, so the next changeViewByTag call shows the recharge
	 * form; false while the recharge form is shown. onCreate's first call turns it from false to
	 * true.
	 */
	private boolean isBalanceOrRecharge = false;
	
	private static final int GET_RESPONSE_DATA_SUCCESS = 10012;
	
	private String order_id;
	/**
	 * Payment method taken from the tag of the chooser's submit view; once the order id arrives, 2
	 * starts WeChat payment, 3 starts bank payment and other values start nothing.
	 */
	private int pay_tag;
	
	/**
	 * Request codes for startActivityForResult; PAY_BANK_RETURN is handed to PayBankTask and
	 * checked again in onActivityResult.
	 */
	private final int JUMP_TO_PAYSUCCESS_RESULT_OK = 10011;
	private final int PAY_BANK_RETURN = 10013;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountbalance);
		MethodUtil.autoInjectAllField(this);
		
		initView();
		// Runs once here to set up balance mode and set isBalanceOrRecharge to true before any
		// click.
		changeViewByTag();
		get_user_money();
	}
	
	private void initView() {
		titleView.setText(R.string.account_balance_title_balance);
		final TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		Member member = application.getMember();
		// The cached member money is shown at once; get_user_money may replace the label when the
		// server answers.
		balanceTxtView.setText(String.format(getString(R.string.choose_pay_function_yuan), member.money));
		
		setViewClickListener();
	}

	private void setViewClickListener() {
		backView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// In recharge mode, back returns to balance mode instead of leaving; in balance
				// mode it closes the activity.
				if(!isBalanceOrRecharge){
					changeViewByTag();
				}else{
					finish();
				}
			}
		});
		
		balanceBtn.setOnClickListener(rechargeClickListener);
	}
	
	private OnClickListener rechargeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			CLog.info(AccountBalanceActivity.this, "pay_tag = " + pay_tag);
			changeViewByTag();
		}
	};
	
	private void changeViewByTag() {
		if(isBalanceOrRecharge){
			titleView.setText(R.string.account_balance_title_recharge);
			typeTxtView.setText(R.string.account_balance_recharge_money);
			balanceEditTxt.setEnabled(true);
			balanceEditTxt.setVisibility(View.VISIBLE);
			yuanTxtView.setVisibility(View.VISIBLE);
			balanceTxtView.setVisibility(View.GONE);
			balanceBtn.setVisibility(View.GONE);
			balanceEditTxt.requestFocus();
			MethodUtil.showSoftInput(balanceEditTxt);
			
			// The layout holds one child until the chooser is added, so the chooser is built on
			// the first switch to recharge mode and only shown again as child 1 after that.
			if(addPageLayout.getChildCount() == 1){
				final ChoosePayFunctionView choosePayFunction = new ChoosePayFunctionView();
				View view = choosePayFunction.initView(AccountBalanceActivity.this, false, false, null);
				choosePayFunction.setSubmitClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The tag is read before the amount check, so pay_tag is already set when
						// the order reply reaches onDataReadyForGetData.
						pay_tag = Integer.parseInt(arg0.getTag().toString());
						if(MethodUtil.getTextIsNullOrLengthIsZero(balanceEditTxt)){
							MethodUtil.showSoftInput(balanceEditTxt);
							MethodUtil.showToast(AccountBalanceActivity.this, getString(R.string.account_balance_recharge_no_money));
						}else{
							double amount;
							try {
								amount = Double.parseDouble(balanceEditTxt.getText().toString());
							} catch (NumberFormatException e) {
								// Text that is not a number counts as 0 and so falls into the
								// too-small branch below.
								amount = 0;
							}
							// Amounts below 1 are refused: "0.5" shows the not-zero toast, while
							// "5" is sent on as "5.0" because String.valueOf formats the double.
							if(amount >= 1){
								MethodUtil.hideSoftInput(balanceEditTxt);
								get_orderId(String.valueOf(amount));
							}else{
								MethodUtil.showSoftInput(balanceEditTxt);
								MethodUtil.showToast(AccountBalanceActivity.this, getString(R.string.account_balance_recharge_not_zero));
							}
						}
					}
				});
				LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addPageLayout.addView(view, layoutParams);
			}else if(addPageLayout.getChildCount() == 2){
				addPageLayout.getChildAt(1).setVisibility(View.VISIBLE);
			}
			
		}else{
			MethodUtil.hideSoftInput(balanceEditTxt);
			titleView.setText(R.string.account_balance_title_balance);
			typeTxtView.setText(R.string.account_balance_title_balance);
			balanceEditTxt.setEnabled(false);
			yuanTxtView.setVisibility(View.GONE);
			balanceTxtView.setVisibility(View.VISIBLE);
			balanceEditTxt.setVisibility(View.GONE);
			balanceBtn.setVisibility(View.VISIBLE);
			// The chooser exists only after the first switch to recharge mode, so it is hidden
			// only when it is present.
			if(addPageLayout.getChildCount() == 2){
				addPageLayout.getChildAt(1).setVisibility(View.GONE);
			}
		}
		
		// The flag flips after the layout change, so each call shows the mode the flag selected
		// and leaves the flag pointing at the other one.
		isBalanceOrRecharge =  isBalanceOrRecharge ? false : true;
	}

	/**
	 * 余额充值订单获取
	 */
	private void get_orderId(final String amount){
		// This dialog is closed by the 20001 and 20002 handler cases and by the bank result in
		// onActivityResult.
		ProgressDialog.show(this, true, true);
		SetManager setManager = new SetManager();
		setManager.vipOrPaySubmitOrder("recharge", null, null, amount, getString(R.string.account_balance_recharge_re),
				new IJSONResponseCallback() {

					@Override
					public void handleResponse(JSONObject response) {
						try {
							// The entered amount is stored in the reply so that
							// onDataReadyForGetData can read it back as AMOUNT and pass it to the
							// WeChat task.
							response.put("AMOUNT", amount);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// The 0 matches resType case 0 in onDataReadyForProcessData, which routes
						// this reply to onDataReadyForGetData; get_user_money uses 1 for the
						// balance path.
						MethodUtil.SetMessageToSend(AccountBalanceActivity.this, "code", 1, response, handler,
								0, GET_RESPONSE_DATA_SUCCESS);
					}

					@Override
					public void handleError(int errorCode) {
						handler.sendEmptyMessage(20002);
					}
				}, this, false);
	}
	
	/**
	 * 取出用户余额
	 */
	private void get_user_money() {
		SetManager setManager = new SetManager();
		setManager.get_user_money(new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				MethodUtil.SetMessageToSend(AccountBalanceActivity.this, "errno", 0, response, handler,
						1, GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int errorCode) {}
		}, this, false);
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// GET_RESPONSE_DATA_SUCCESS carries a reply, 20001 carries a message shown as a toast,
			// and 20002 marks a failed request; both error cases also close the progress dialog.
			switch (msg.what) {
				case GET_RESPONSE_DATA_SUCCESS:
					onDataReadyForProcessData(msg.obj);
					break;
					
				case 20001:
					onDataReadyForErrorMessage(msg.obj);
					break;
					
				case 20002:
					ProgressDialog.cancel();
					MethodUtil.showToast(AccountBalanceActivity.this, getResources().getString(R.string.request_error));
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
						onDataReadyForGetData(jsonObject);
						break;
						
					case 1:
						onDataReadyForGetMoney(jsonObject);
						break;
						
					default:
						break;
				}
			}
		});
	}
	
	private void onDataReadyForGetData(JSONObject jsonObject) {
		String amount = jsonObject.optString("AMOUNT");
		order_id = jsonObject.optString("order_id");
		
		// The "1" passed second is the order type; in the same position BuyServiceActivity passes
		// 2, 3 or 4.
		if(pay_tag == 2){
			PayWeChatTask task = new PayWeChatTask(this);
			task.execute(order_id, "1", amount);
		} else if(pay_tag == 3){
			PayBankTask task = new PayBankTask(this, PAY_BANK_RETURN);
			task.execute(order_id, "1");
		}
	}

	private void onDataReadyForGetMoney(JSONObject jsonObject) {
		// The fallback "0" covers a reply without data. A value that parses is run through
		// getTwoBigDecimal; one that does not leaves getMoney at -1, and the raw text is shown
		// instead.
		String money = jsonObject.optString("data", "0");
		final TwoOrangesApplication application = (TwoOrangesApplication) getApplication();
		Member member = application.getMember();
		if(!MethodUtil.isStringEmpty(money)){
			double getMoney = -1;
			try {
				getMoney = MethodUtil.getTwoBigDecimal(Double.parseDouble(money));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(getMoney > -1){
				money = String.valueOf(getMoney);
			}
		}
		// The label changes only when the server value differs from the cached member money;
		// member.money itself is not updated here.
		if(!money.equals(member.money)){
			balanceTxtView.setText(String.format(getString(R.string.choose_pay_function_yuan), money));
		}
	}
	
	private void onDataReadyForErrorMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(AccountBalanceActivity.this, obj.toString());
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// An OK result from PaySuccessActivity also closes this screen. A bank result always
		// closes the dialog, and only RESULT_OK goes on to the success screen.
		if(requestCode == JUMP_TO_PAYSUCCESS_RESULT_OK){
			if(resultCode == RESULT_OK){
				finish();
			}
		}else if(requestCode == PAY_BANK_RETURN){
			ProgressDialog.cancel();
			if(resultCode == RESULT_OK){
				Intent intent = new Intent(this, PaySuccessActivity.class);
				startActivityForResult(intent, JUMP_TO_PAYSUCCESS_RESULT_OK);
			}else{
				MethodUtil.showToast(AccountBalanceActivity.this, getString(R.string.pay_bank_pay_failed));
			}
		}
	}
	
}
