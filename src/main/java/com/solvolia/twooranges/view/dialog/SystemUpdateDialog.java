/*
 * Shows update information with a confirm and a cancel button from dialog_system_update. The
 * confirm button gets the caller's listener directly, so closing after a confirm is left to that
 * listener. Back, an outside touch and the cancel button all run the cancel listener and then
 * dismiss. setViewToLayout, called once the text is set, caps the height of the scroll area.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * 系统更新提示对话框
 * 
 * 
 */
public class SystemUpdateDialog extends Dialog {

    /** 提示信息 */
    private TextView infoTxtView;
    /** 确认按钮 */
    private Button sureButton;
    /** 取消按钮 */
    private Button cancelButton;
    /** 提示信息文字 */
    private String info;
    /** 确认按钮监听器 */
    private View.OnClickListener sureListener;
    /** 取消按钮监听器 */
    private View.OnClickListener cancelListener;

    public SystemUpdateDialog(Context context, String infoStr, View.OnClickListener sureLis,
            View.OnClickListener cancelLis) {
        super(context, R.style.Theme_CustomDialog5);
        this.info = infoStr;
        this.sureListener = sureLis;
        this.cancelListener = cancelLis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_system_update);
        // 拿到操作对象
        infoTxtView = (TextView) findViewById(R.id.dialog_callphone_info_txt);
        sureButton = (Button) findViewById(R.id.dialog_callphone_btns_call);
        cancelButton = (Button) findViewById(R.id.dialog_callphone_btns_cancel);
        // 设置值
        infoTxtView.setText((info != null) ? info : "");
        // 设置是否可取消dialog
        setCancelable(true);
        // 设置按钮点击事件
        // 确认按钮
        sureButton.setOnClickListener(sureListener);
        // 取消按钮
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 先运行取消监听方法，再关闭对话框
                infoTxtView.setOnClickListener(cancelListener);
                infoTxtView.performClick();

                // This uses dismiss, not cancel, so the OnCancelListener is not fired again from
                // here.
                dismiss();
            }
        });
        // 对话框被取消时参照取消按钮
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                cancelButton.performClick();// 取消按钮
            }
        });

    }

    /**
     * 在更新信息后再调用该方法，提示内容高度超过最大高度时
     * 文字范围只显示最大值，其他的显示滚动条
     * @param act Activity对象
     *            
     */
    public void setViewToLayout(final Activity act) {
        // 在infoTxtView创建完成后对infoTxtView的高度进行设置
        infoTxtView.post(new Runnable() {

            @Override
            public void run() {
                // The height is read inside post so it reflects the finished layout; before
                // layout, getHeight returns zero.
                int infoHeight = infoTxtView.getHeight();
                // 提示内容的最大高度
                int maxHeight = MethodUtil.dip2px(act, 157f);

                // Example: if 157 dp is 471 px on the device and the text is 600 px tall, the
                // scroll view is set to 471 px; shorter text leaves it unchanged.
                if (infoHeight > maxHeight) {
                    // 设置为指定大小
                    ScrollView scrollView = (ScrollView) findViewById(R.id.dialog_callphone_info_scrollview);
                    // The cast assumes the scroll view sits inside a LinearLayout in
                    // dialog_system_update.
                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    linearParams.height = maxHeight;// 将滚动区域高度限制为maxHeight
                    scrollView.setLayoutParams(linearParams);
                }
            }
        });
    }
}
