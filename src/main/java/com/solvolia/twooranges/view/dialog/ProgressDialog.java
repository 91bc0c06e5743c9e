/*
 * Keeps at most one loading dialog in a static field, built in code as a centered spinner with a
 * text line under it. Each show first drops any dialog still held, then builds and shows a new one
 * on the given context. cancel closes the dialog only while it is showing, whereas remove drops it
 * whenever the field is set. All callers share that one field.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * 等待对话框
 * 
 * 使用时调用 show();关闭时调用 cancel();
 * 
 * 
 */
public class ProgressDialog {
	/** 等待加载的对话框 */
	static Dialog loadingDialog;

	/**
	 * 等待进度框，使用默认文字
	 * 
	 * @param context
	 *            上下文对象
	 * @param isCancel
	 *            是否可以取消
	 * @param isRight
	 *            未使用
	 * @return 是否显示成功
	 */
	public static boolean show(Context context, boolean isCancel, boolean isRight) {
		// Same as the message overload, called with an empty message.
		return ProgressDialog.creatDialog(context, "", isCancel, isRight);
	}

	/**
	 * 等待进度框,使用定制提示文字
	 * 
	 * @param context
	 *            上下文对象
	 * @param msg
	 *            提示内容
	 * @param isCancel
	 *            是否可以取消
	 * @param isRight
	 *            未使用
	 * @return 是否显示成功 true 显示成功，false 失败
	 */
	public static boolean show(Context context, String msg, boolean isCancel, boolean isRight) {
		return ProgressDialog.creatDialog(context, msg, isCancel, isRight);
	}

	/**
	 * 创建loading对话框
	 * 
	 * @param context
	 *            上下文对象
	 * @param msg
	 *            提示文字
	 * @param isCancel
	 *            dialog是否可以取消
	 * @param isRight
	 *            未使用
	 * @return 是否创建成功 true 创建成功，false 失败
	 */
	private static boolean creatDialog(Context context, String msg, boolean isCancel, boolean isRight) {
		// 删除之前对话框
		remove();

		// Stays true unless building or showing throws. Since the exception is swallowed, this
		// result is the only sign of failure.
		boolean isAdd = true;
		LinearLayout.LayoutParams wrap_contentTxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams wrap_contentDialog = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout main = new LinearLayout(context);
		main.setBackgroundColor(context.getResources().getColor(R.color.color_transparent));
		main.setOrientation(LinearLayout.VERTICAL);

		// These margins are raw pixel values, unlike the padding below, which is converted from
		// dp.
		wrap_contentTxt.setMargins(0, 5, 0, 0);
		wrap_contentDialog.setMargins(35, 0, 35, 0);

		try {
			main.setGravity(Gravity.CENTER);// 设置子元素居中于主元素中
			// 转换10dp和15dp
			int dp10 = MethodUtil.dip2px(context, 10);
			int dp15 = MethodUtil.dip2px(context, 15);

			LinearLayout innerLayout = new LinearLayout(context);// 用来放图片和文字
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			innerLayout.setGravity(Gravity.CENTER);// 设置子元素居中于主元素中
			innerLayout.setBackgroundResource(R.drawable.pro_dialog_load_bg);// 背景
			innerLayout.setPadding(dp15, dp10, dp15,dp15);

			ProgressBar progressBar = new ProgressBar(context);
			progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_dialog_loading));
			// 文字加载提示
			TextView tipTextView = new TextView(context);
			// 默认
			tipTextView.setText(context.getString(R.string.pro_load_txt));
			// The pro_load_txt text is set first and replaced only when MethodUtil.isStringEmpty
			// says msg is not empty.
			if (!MethodUtil.isStringEmpty(msg)) {// 不为空的时候设置提示文字信息
				tipTextView.setText(msg);
			}

			// 实例化创建Dialog
			loadingDialog = new Dialog(context, R.style.loading_dialog);
			// With isCancel false, back cannot close the dialog, and a caller has to use cancel or
			// remove.
			loadingDialog.setCancelable(isCancel);// 是否返回退出
			// 先把对象加入界面
			innerLayout.addView(progressBar, wrap_contentDialog);

			innerLayout.addView(tipTextView, wrap_contentTxt);

			main.addView(innerLayout);

			LinearLayout.LayoutParams fill_parentDialog = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

			// 再把自定义的界面加载到Dialog中
			loadingDialog.setContentView(main, fill_parentDialog);

			// The dialog was just created, so this check passes whenever nothing threw before it.
			if (!loadingDialog.isShowing())
				loadingDialog.show();
		} catch (Exception e) {
			// If show throws, loadingDialog may already hold the new, unshown dialog; remove on
			// the next show drops it.
			isAdd = false;
		}
		return isAdd;
	}

	/**
	 * 关闭loading对话框
	 */
	public static void cancel() {
		// Does nothing when no dialog is held or it is not showing, so a held but hidden dialog
		// stays in the field until remove.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.cancel();
				loadingDialog = null;
			} catch (Exception e) {
				// The field is cleared even when cancel throws, so a failed close still leaves the
				// field empty for the next show.
				loadingDialog = null;
			}
		}
	}

	/**
	 * 删除loading对话框
	 */
	public static void remove() {
		// Cancels and drops whatever dialog is held, shown or not; creatDialog calls this before
		// building a new one.
		if (loadingDialog != null) {
			try {
				loadingDialog.cancel();
				loadingDialog = null;
			} catch (Exception e) {
				loadingDialog = null;
			}

		}
	}
}
