/*
 * Builds a bottom-anchored dialog whose items are TextViews stacked in a vertical LinearLayout,
 * with the cancel item always last. builder() must be called first, because it creates the layout
 * and the dialog that every other method uses; addSheetItem calls then add options in order, and
 * show() displays them.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * 底部选项菜单：选项列表加一个取消项
 */
public class ActionSheetDialog {

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private Activity activity;
	private Dialog dialog;
	private LinearLayout sheetLayout;
	private int itemCount = 0;

	public ActionSheetDialog(Activity activity) {
		this.activity = activity;
	}

	public ActionSheetDialog builder() {
		// The grey background shows through the margins as dividers.
		sheetLayout = new LinearLayout(activity);
		sheetLayout.setOrientation(LinearLayout.VERTICAL);
		sheetLayout.setBackgroundColor(0xFFDDDDDD);
		// The 8dp top margin leaves a wide grey band above cancel, and tapping cancel only
		// dismisses the dialog.
		addItemView(activity.getString(R.string.action_sheet_cancel), 0, MethodUtil.dip2px(activity, 8))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog = new Dialog(activity, R.style.Theme_CustomDialog5);
		dialog.setContentView(sheetLayout);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * 添加选项，点击后关闭菜单并回调其序号（从0开始）
	 */
	public ActionSheetDialog addSheetItem(String text, final OnSheetItemClickListener listener) {
		// The index comes from a counter, so the first item added reports 0, the next reports 1,
		// and so on.
		final int which = itemCount++;
		// Inserted before the cancel item, which stays last.
		addItemView(text, which, which == 0 ? 0 : 1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onClick(which);
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}

	private TextView addItemView(String text, int index, int topMargin) {
		TextView textView = new TextView(activity);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(16);
		textView.setTextColor(0xFF333333);
		textView.setBackgroundColor(0xFFFFFFFF);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				MethodUtil.dip2px(activity, 48));
		params.topMargin = topMargin;
		sheetLayout.addView(textView, index, params);
		return textView;
	}
}
