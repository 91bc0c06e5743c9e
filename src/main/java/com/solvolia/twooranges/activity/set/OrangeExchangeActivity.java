/*
 * Lets the user turn cash balance into oranges at ten oranges per unit of money. The screen first
 * shows the balance cached in the application's Member, then get_user_money fetches a fresh one.
 * Both paths compute userMaxOrange, which the text watcher uses to cap the typed amount.
 * Submitting calls get_oranges_by_money. Server replies come back through handler, which routes by
 * resType either to the exchange-success path, which adds the typed count to member.gold and
 * closes, or to the balance-refresh path.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import org.json.JSONObject;

/**
 * 现金兑换橙果界面
 */
@SuppressLint("HandlerLeak")
public class OrangeExchangeActivity extends Activity{
private static final int GET_RESPONSE_DATA_SUCCESS = 10012;
	
	/**返回*/
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	/**标题*/
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	/**余额*/
	@InjectViewFunction(idValue = R.id.act_orange_exchange_balance_txt)
	private TextView balanceTxtView;
	/**兑换Edittext*/
	@InjectViewFunction(idValue = R.id.act_orange_exchange_edittext)
	private EditText exchangeEditTxt;
	/**余额兑换*/
	@InjectViewFunction(idValue = R.id.act_orange_exchange_btn)
	private Button balanceBtn;
	
	/**用户最大橙果数*/
	private int userMaxOrange = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orange_exchange);
		MethodUtil.autoInjectAllField(this);
		
		initView();
		// The cached balance is shown first by initView; get_user_money then asks the server and
		// replaces it only if the value differs.
		get_user_money();
	}
	
	/**初始化界面*/
	private void initView(){
		titleView.setText(R.string.orange_exchange_title);
		String new_money = "";
		TwoOrangesApplication application = (TwoOrangesApplication)getApplication();
		Member member = application.getMember();
		try {
			// Worked example: a result of 12.35 gives 123.5, and the int cast truncates it to 123
			// oranges, the typing cap and the figure shown beside the balance. If parsing throws,
			// new_money stays empty and userMaxOrange keeps its previous value, 0 on first entry.
			double d = MethodUtil.getTwoBigDecimal(Double.parseDouble(member.money));
			userMaxOrange = (int) (10.0 * d);
			new_money = String.valueOf(userMaxOrange);
		} catch (Exception e) {
			e.printStackTrace();
		}
		balanceTxtView.setText(String.format(getString(R.string.orange_exchange_balance), member.money,new_money));
		setEditTextHint(member.money);
		setViewClickListener();
	}
	/**设置EditText的Hint*/
	private void setEditTextHint(String money){
		
		String new_money = "";
		// Recomputes userMaxOrange from the given money, so calling this method also updates the
		// typing cap; onDataReadyForGetMoney relies on that before it redraws the balance.
		if(!MethodUtil.isStringEmpty(money)){
			try {
				double d = MethodUtil.getTwoBigDecimal(Double.parseDouble(money));
				userMaxOrange = (int) (10.0 * d);
				new_money = String.valueOf(userMaxOrange);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(MethodUtil.isStringEmpty(new_money)){
			new_money = getString(R.string.orange_exchange_hint);
		}else{
			new_money = getString(R.string.orange_exchange_hint);
		}
		//设置Edittext的hint提示
		SpannableString ss = new SpannableString(new_money);
		// The true argument makes 15 a dip size, so the hint scales with screen density; the span
		// covers the whole text, and the result is wrapped in an immutable SpannedString before
		// being set.
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15,true);
		ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		exchangeEditTxt.setHint(new SpannedString(ss));
	}
	
	
	/**
	 * rechargeClickListener is a field initializer, so it already exists when this method installs
	 * it during onCreate.
	 */
	private void setViewClickListener(){
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		exchangeEditTxt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The typed count is clamped to userMaxOrange, and leading zeros are removed ("05"
				// becomes "5"). setText calls this watcher again, but the new text is neither
				// above the limit nor zero-led, so the loop stops after one pass. It is read as a
				// double, so that a count too long for an int is clamped too.
				if(s.length()>0){
					double money = Double.parseDouble(s.toString());
					String newMoney = String.valueOf((int) money);
					if(money > userMaxOrange){
						exchangeEditTxt.setText(String.valueOf(userMaxOrange));
					}else if(s.length()>1 && s.charAt(0)=='0'){
						exchangeEditTxt.setText(newMoney);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		//已有余额，兑换按钮监听
		balanceBtn.setOnClickListener(rechargeClickListener);
	}
	
	/** 提交立即兑换监听 */
	private View.OnClickListener rechargeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String oranges = exchangeEditTxt.getText().toString().trim();
			if(!MethodUtil.isStringEmpty(oranges)){
				// The watcher keeps the text at or below userMaxOrange, so a balance under 0.1,
				// which yields a cap of 0, can only produce 0 here and takes the else branch.
				int i = Integer.parseInt(oranges);
				if(i>0){//正确
					MethodUtil.hideSoftInput(exchangeEditTxt);
					//调取接口
					getOrangesByMoney(String.valueOf(i));
				}else{//输入正确数值！
					exchangeEditTxt.setText("");
					exchangeEditTxt.requestFocus();
					MethodUtil.showToast(OrangeExchangeActivity.this, getString(R.string.orange_exchange_input_failed));
				}
			}else{
				exchangeEditTxt.requestFocus();
				MethodUtil.showToast(OrangeExchangeActivity.this, getString(R.string.orange_exchange_hint));
			}
		}
	};

	/**
	 * 获取橙果 
	 * @param amount		金额
	 */
	private void getOrangesByMoney(String amount){
		// The progress dialog opened here is closed by onDataReadyForGetData on success or by the
		// 20001 and 20002 handler cases.
		ProgressDialog.show(OrangeExchangeActivity.this, false, true);
		new SetManager().get_oranges_by_money(amount, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				// onDataReadyForProcessData sends resType 0 to the exchange-success path; this
				// call passes 0 where get_user_money passes 1, and gives "100041" with the errno
				// key.
				MethodUtil.SetMessageToSend(OrangeExchangeActivity.this, 
						"errno", "100041",
						response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}
			@Override
			public void handleError(int errorCode) {
				// A failed request posts 20002, which closes the progress dialog and shows the
				// generic request_error toast.
				handler.sendEmptyMessage(20002);
			}
		},this,false);
	}
	
	/**
	 * 获取余额 
	 */
	private void get_user_money(){
		new SetManager().get_user_money(new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				MethodUtil.SetMessageToSend(OrangeExchangeActivity.this, 
						"errno", Integer.valueOf(0),
						response, handler, 1, GET_RESPONSE_DATA_SUCCESS);
			}
			// Errors are ignored here, so a failed balance fetch leaves the cached balance and cap
			// on screen.
			@Override
			public void handleError(int errorCode) {
			}
		},this,false);
	}
	
	/**
	 * Created on the main thread without a Looper argument, this Handler runs handleMessage there,
	 * so the runOnUiThread calls below run their work at once.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 20001:
				onDataReadyForErrorMessage(msg.obj);
				break;
			case 20002:
				ProgressDialog.cancel();
				MethodUtil.showToast(OrangeExchangeActivity.this, OrangeExchangeActivity.this.getResources().getString(R.string.request_error));
				break;
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void onDataReadyForProcessData(final Object obj){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				// optInt reads a missing resType as 0, so such a reply takes the exchange-success
				// branch; values other than 0 and 1 are dropped.
				int type = jsonObject.optInt("resType");//分类
				switch (type) {
				case 0:
					onDataReadyForGetData();
					break;
				case 1://获取余额
					onDataReadyForGetMoney(jsonObject);
					break;
				}
				
			}
		});
	}
	/**数据提交*/
	private void onDataReadyForGetData(){
		ProgressDialog.cancel();
		MethodUtil.showToast(OrangeExchangeActivity.this, getString(R.string.orange_exchange_success));
		Member member = ((TwoOrangesApplication)getApplication()).getMember();
		// The count is read back from the field when the reply arrives; example: gold "30" and a
		// typed 5 store "35".
		int exchangeMoney = Integer.parseInt(exchangeEditTxt.getText().toString().trim());
		int d = Integer.parseInt(member.gold)+exchangeMoney;
		member.setGold(String.valueOf(d));
		((TwoOrangesApplication)getApplication()).setMember(member);
		finish();
	}
	private void onDataReadyForGetMoney(JSONObject jsonObject){
	// A missing data key defaults to "0". If getTwoBigDecimal returns 8.5, money becomes "8.5"; if
	// parsing throws, yuan stays -1.0 and the raw string is kept.
	String money  = jsonObject.optString("data", "0");
	Member member = ((TwoOrangesApplication)getApplication()).getMember();
	if(!MethodUtil.isStringEmpty(money)){
		double yuan = -1.0;
		try {
			yuan = MethodUtil.getTwoBigDecimal(Double.parseDouble(money));//精确到小数点后两位
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(yuan > -1.0){
			money = String.valueOf(yuan);
		}
	}
	// The comparison is on strings, so a stored "8.50" and a fetched "8.5" count as different and
	// trigger the update.
	if(!money.equals(member.money)){
		Member m =((TwoOrangesApplication)getApplication()).getMember();
		m.setMoney(money);
		((TwoOrangesApplication)getApplication()).setMember(m);
		setEditTextHint(money);
		balanceTxtView.setText(String.format(getString(R.string.orange_exchange_balance), member.money,userMaxOrange+""));
	}
	}
	/**数据加载失败*/
	private void onDataReadyForErrorMessage(final Object obj){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is cancelled here because the 20001 case in handler does not cancel
				// it itself.
				ProgressDialog.cancel();
				MethodUtil.showToast(OrangeExchangeActivity.this, obj.toString());
			}
		});
	}
}
