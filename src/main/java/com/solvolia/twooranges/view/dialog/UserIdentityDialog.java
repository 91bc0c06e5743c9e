/*
 * Shows a themed dialog with three tappable text rows, bound from the popup_module_identity_list
 * layout by the constructor. Callers attach one click listener afterwards, which relies on create
 * having filled the fields first, or the calls would hit null. The back key closes the dialog
 * before default key handling runs.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvolia.twooranges.R;

public class UserIdentityDialog extends Dialog implements DialogInterface {

	private TextView childTxtView;
	private TextView fatherTxtView;
	private TextView motherTxtView;

	public UserIdentityDialog(Context context) {
		super(context, R.style.Theme_CustomDialog5);
		create(context);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	private void create(Context context) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.popup_module_identity_list, null);
		setContentView(view);

		childTxtView = (TextView) view.findViewById(R.id.popup_identity_0_txt);
		fatherTxtView = (TextView) view
				.findViewById(R.id.popup_identity_1_txt);
		motherTxtView = (TextView) view
				.findViewById(R.id.popup_identity_2_txt);
	}

	/**
	 * All three rows share this one listener, so it must tell them apart by the clicked View's id.
	 */
	public void setViewOnClickListener(View.OnClickListener viewOnClickListener) {
		childTxtView.setOnClickListener(viewOnClickListener);
		fatherTxtView.setOnClickListener(viewOnClickListener);
		motherTxtView.setOnClickListener(viewOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The event still goes to super after dismissing, so its default handling is kept.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}
}
