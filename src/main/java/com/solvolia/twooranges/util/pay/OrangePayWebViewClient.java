/*
 * Watches the payment WebView for the redirect that the bank payment makes when it completes. When
 * that redirect appears, it closes the progress dialog, shows a success toast and routes the user
 * onward by the type given at construction. Types 0, 1 and 4 (and unknown types) return to
 * MainActivity; types 2 and 3 open expert detail and then the question screen. Routes needing an
 * order read the id that PayBankTask or PayWeChatTask saved under "pref_order_id" before paying.
 * The host activity is held weakly and is finished after routing.
 */
package com.solvolia.twooranges.util.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.activity.pay.AccountBalanceActivity;
import com.solvolia.twooranges.activity.question.WantQuestionActivity;
import com.solvolia.twooranges.activity.test.TestDetailActivity;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.lang.ref.WeakReference;

public class OrangePayWebViewClient extends WebViewClient{

	/**
	 * Held weakly so this client does not keep the paying activity alive; every dereference
	 * happens on the main thread inside the posted runnable.
	 */
	protected WeakReference<Activity> mTarget;
	/**
	 * Selects the post-payment route. A value outside 0 to 4 shows an empty toast, returns to
	 * MainActivity with no extra and finishes.
	 */
	private int type = 0;
	
	public OrangePayWebViewClient(Activity act,int type)
	{
		CLog.info("", "OrangePayWebViewClient !!");
		mTarget = new WeakReference<Activity>(act);
		this.type = type;
	}
	
	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		CLog.error("", "url = " + url);
		// the bank payment redirects here once it is done
		if (url.startsWith("http://api.payhost.example/v1/unionnotice/frontreceive")) { 
			// Posted rather than run inline so routing happens after onPageStarted returns; the
			// Handler binds to the looper of the thread that delivers WebViewClient callbacks.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					ProgressDialog.cancel();
					String payStr = "";
					Intent intentToPay = null;
	    			// Default destination for types 0, 1, 4 and unknown types; CLEAR_TOP brings an
	    			// existing MainActivity forward and drops the activities above it.
	    			Intent intent = new Intent(mTarget.get(), MainActivity.class);
	    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			switch (type) {
	    			case 0:
	        			// Types 0 and 1 both format their message with the bank title and both
	        			// pass 2 as IS_QUESTION_EXPERT_OR_SCHOLAR; only the message differs.
	        			payStr = String.format(
	        					mTarget.get().getString(R.string.pay_wx_pay_success_open),
	        					mTarget.get().getString(R.string.pay_bank_title));
	        			
	        			intent.putExtra(
	    	        			"IS_QUESTION_EXPERT_OR_SCHOLAR",
	    	        			2);
	    				break;
	    			case 1:
	        			payStr = String.format(
	        					mTarget.get().getString(R.string.pay_wx_pay_success_recharge),
	        					mTarget.get().getString(R.string.pay_bank_title));
	        			
	        			intent.putExtra(
	    	        			"IS_QUESTION_EXPERT_OR_SCHOLAR",
	    	        			2);
	    				break;
	    			case 2:
                        payStr = mTarget.get().getString(R.string.pay_bank_pay_success);
                        
	        			// Types 2 and 3 differ only in ISEXPERTORSCHOLAR (true for 2, false for
	        			// 3); both take the expert held by the application object.
	        			intentToPay = new Intent(mTarget.get(),ExpertDetailActivity.class);
	        			intentToPay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			intentToPay.putExtra(
			        			"ISEXPERTORSCHOLAR",
			        			true);
	        			intentToPay.putExtra(
			        			"EXPERT",
			        			((TwoOrangesApplication)mTarget.get().getApplication()).getExpert());
	    				break;
	    			case 3:
                        payStr = mTarget.get().getString(R.string.pay_bank_pay_success);
	        			intentToPay = new Intent(mTarget.get(),ExpertDetailActivity.class);
	        			intentToPay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        			intentToPay.putExtra(
			        			"ISEXPERTORSCHOLAR",
			        			false);
	        			intentToPay.putExtra(
			        			"EXPERT",
			        			((TwoOrangesApplication)mTarget.get().getApplication()).getExpert());
	    				break;
	    			case 4:
                        payStr = mTarget.get().getString(R.string.pay_bank_pay_success);
                        
	        			intent.putExtra(
			        			"IS_QUESTION_EXPERT_OR_SCHOLAR",
			        			3);
	    				break;
	    			default:
	    				break;
	    			}
	    			
	    			MethodUtil.showToast(mTarget.get(), payStr);
	    			// Expert route: expert detail starts first, then WantQuestionActivity is
	    			// stacked over it with the same expert as PROFESSOR and the saved order id.
	    			if (intentToPay != null) {
	    				mTarget.get().startActivity(intentToPay);

	        			String orderId = (String)MethodUtil.getOrSaveDataToSQLLite(mTarget.get(),
	        	    	    	     "pref_order_id",
    	    	    	    		 null,
    	    	    	    		 "get",
    	    	    	    		 "",
    	    	    	    		 null);
		    			Intent intentToQuestion = new Intent(mTarget.get(), WantQuestionActivity.class);
		    			intentToQuestion.putExtra("PROFESSOR", ((TwoOrangesApplication)mTarget.get().getApplication()).getExpert());
		    			intentToQuestion.putExtra("ORDER_ID", orderId);
		    			mTarget.get().startActivity(intentToQuestion);
					} else if (intent != null) {
						mTarget.get().startActivity(intent);
						// Recharge (1) stacks the balance screen over MainActivity; a test payment
						// (4) stacks the test detail with the application's test id and the saved
						// order id.
						if (type == 1) {
							Intent intentToBalance = new Intent(mTarget.get(), AccountBalanceActivity.class);
							mTarget.get().startActivity(intentToBalance);
						} else if (type == 4) {
							String orderId = (String)MethodUtil.getOrSaveDataToSQLLite(mTarget.get(),
        	    	    	    	     "pref_order_id",
	    	    	    	    		 null,
	    	    	    	    		 "get",
	    	    	    	    		 "",
	    	    	    	    		 null);
		    				Intent intentToTest = new Intent(mTarget.get(), TestDetailActivity.class);
		    				String test_Id = ((TwoOrangesApplication)mTarget.get().getApplication()).getTest_id();
		    				intentToTest.putExtra("TESTID", test_Id);
		    				intentToTest.putExtra("ORDER_ID", orderId);
		    				mTarget.get().startActivity(intentToTest);
						}
					}
					// Finishing the host after starting the targets removes the pay page from the
					// back stack.
					mTarget.get().finish();
				}
			});
			
    	}
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
    public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		// Re-enables automatic image loading once a page finishes; the check skips the setter when
		// it is already on.
		if (!view.getSettings().getLoadsImagesAutomatically()) {
			view.getSettings().setLoadsImagesAutomatically(true);
		}
	}
	
	
}
