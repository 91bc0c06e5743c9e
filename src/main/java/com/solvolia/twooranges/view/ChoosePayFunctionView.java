/*
 * Builds a payment-method picker with four rows: balance, zfb, wx and bank. Tapping a row marks it
 * selected and stores its index, parsed from the row's view tag, in tag and on the submit button's
 * tag. initView inflates the layout, shows or hides the balance row, preselects balance when it is
 * shown and wx otherwise, and sets the submit text. setSubmitClickListener must follow initView,
 * because before that submitBtn is null and the call does nothing.
 */
package com.solvolia.twooranges.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Member;
import com.solvolia.twooranges.util.TwoOrangesApplication;

public class ChoosePayFunctionView {

	/**
	 * 0 balance, 1 zfb, 2 wx, 3 bank, matching the image checks in the chooser listener.
	 */
	private int tag = 0; // 用于保存选择的支付方式
	private Button submitBtn;
	private ImageView balanceImgView;
	private ImageView zfbImgView;
	private ImageView wxImgView;
	private ImageView bankImgView;

	public View initView(Context mContext, boolean isShowAccountPayView,
			boolean isSubmitOrRecharge, String amount) {

		View rootView = LayoutInflater.from(mContext).inflate(R.layout.pay_function_view, null);

		// 初始化数据
		RelativeLayout AccountLayout = (RelativeLayout) rootView.findViewById(R.id.pay_view_balance_rel);
		AccountLayout.setVisibility(isShowAccountPayView?View.VISIBLE:View.GONE);
		
		balanceImgView = (ImageView) rootView.findViewById(R.id.pay_view_balance_img);
		zfbImgView = (ImageView) rootView.findViewById(R.id.pay_view_zfb_img);
		wxImgView = (ImageView) rootView.findViewById(R.id.pay_view_wx_img);
		bankImgView = (ImageView) rootView.findViewById(R.id.pay_view_bank_img);
		RelativeLayout balanceLayout = (RelativeLayout) rootView.findViewById(R.id.pay_view_balance_rel);
		RelativeLayout zfbLayout = (RelativeLayout) rootView.findViewById(R.id.pay_view_zfb_rel);
		RelativeLayout wxLayout = (RelativeLayout) rootView.findViewById(R.id.pay_view_wx_rel);
		RelativeLayout bankLayout = (RelativeLayout) rootView.findViewById(R.id.pay_view_bank_rel);

		balanceLayout.setOnClickListener(payFunctionChooseListener);
		zfbLayout.setOnClickListener(payFunctionChooseListener);
		wxLayout.setOnClickListener(payFunctionChooseListener);
		bankLayout.setOnClickListener(payFunctionChooseListener);
		// When the balance row is visible, it shows the member's money and the formatted amount
		// (only when the context is an Activity, so the application can be reached). performClick
		// then runs the chooser listener as if tapped, setting tag and the check images.
		if(AccountLayout.getVisibility() == View.VISIBLE){
			TextView sumText = (TextView) rootView.findViewById(R.id.pay_view_pay_account_sum);
			TextView yuanText = (TextView) rootView.findViewById(R.id.pay_view_pay_account_yuan);
			if (mContext instanceof Activity) {
				Activity activity = (Activity) mContext;
				Member member = ((TwoOrangesApplication) activity.getApplication()).getMember();
				sumText.setText(member.money);
				yuanText.setText(String.format(mContext.getString(R.string.account_balance_yuan), amount));
			}
			balanceLayout.performClick();
		}else{
			wxLayout.performClick();
		}

		// Assigned after the preselecting performClick, so the preselected tag reaches the button
		// only through setSubmitClickListener. true shows the buy text, false the recharge text.
		submitBtn = (Button) rootView.findViewById(R.id.pay_view_submit_btn);
		submitBtn.setText(isSubmitOrRecharge ? R.string.choose_pay_function_buy
				: R.string.choose_pay_function_recharge);
		
		return rootView;
	}

	public void setSubmitClickListener(View.OnClickListener listener) {
		if(submitBtn != null){
			submitBtn.setTag(tag);
			submitBtn.setOnClickListener(listener);
		}
	}

	/**
	 * 支付方式选择监听器
	 */
	private View.OnClickListener payFunctionChooseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Each row's tag must hold an integer string; otherwise parseInt throws.
			tag = Integer.parseInt(v.getTag().toString());

			if (submitBtn != null) {
				submitBtn.setTag(tag);
			}

			// Exactly one image gets the selected drawable; a tag outside 0–3 leaves all four
			// unselected.
			int unSelect = R.drawable.persion_sex_bg;
			int selected = R.drawable.persion_sex_right;
			balanceImgView.setImageResource(tag == 0 ? selected : unSelect);
			zfbImgView.setImageResource(tag == 1 ? selected : unSelect);
			wxImgView.setImageResource(tag == 2 ? selected : unSelect);
			bankImgView.setImageResource(tag == 3 ? selected : unSelect);
		}
	};

}
