/*
 * Lets the user pick one grade from thirteen text entries in dialog_grade_list. The layout is
 * inflated and the entries are looked up in the constructor, so setViewOnClickListener can be
 * called right after construction, before show. A single caller listener goes on every entry and
 * tells the choice apart by the clicked view. The back key dismisses the dialog.
 */
package com.solvolia.twooranges.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.MethodUtil;

/**
 * 我的资料-编辑信息 - 年级
 * 
 */
public class InfoEditGradeDialog extends Dialog implements DialogInterface {

    /**年级列表*/
    private TextView grade0Txt, grade1Txt, grade2Txt, grade3Txt, grade4Txt, grade5Txt,
    grade6Txt, grade7Txt, grade8Txt, grade9Txt, grade10Txt, grade11Txt, grade12Txt;

    /**
     *InfoEditGradeDialog
     *@param context
     */
    public InfoEditGradeDialog(Context context) {
        // create runs after the super constructor, so the dialog's window exists for
        // setContentView and every entry field is set before the constructor returns.
        super(context, R.style.Theme_CustomDialog5);
        create(context);
    }

    /**
     * 创建年级列表布局
     */
    private void create(Context context) {
        View layout = LayoutInflater.from(context).inflate( R.layout.dialog_grade_list, null);
        // Width fills the parent, while height is fixed at 230 dp converted to pixels, so the list
        // area has the same physical height on any screen density.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, MethodUtil.dip2px(context, 230));
        setContentView(layout, layoutParams);
        grade0Txt = (TextView) layout.findViewById(R.id.popup_grade_0_txt);//未填写
        grade1Txt = (TextView) layout.findViewById(R.id.popup_grade_1_txt);//一年级
        grade2Txt = (TextView) layout.findViewById(R.id.popup_grade_2_txt);//二年级
        grade3Txt = (TextView) layout.findViewById(R.id.popup_grade_3_txt);//三年级
        grade4Txt = (TextView) layout.findViewById(R.id.popup_grade_4_txt);//四年级
        grade5Txt = (TextView) layout.findViewById(R.id.popup_grade_5_txt);//五年级
        grade6Txt = (TextView) layout.findViewById(R.id.popup_grade_6_txt);//六年级
        grade7Txt = (TextView) layout.findViewById(R.id.popup_grade_7_txt);//初一
        grade8Txt = (TextView) layout.findViewById(R.id.popup_grade_8_txt);//初二
        grade9Txt = (TextView) layout.findViewById(R.id.popup_grade_9_txt);//初三
        grade10Txt = (TextView) layout.findViewById(R.id.popup_grade_10_txt);//高一
        grade11Txt = (TextView) layout.findViewById(R.id.popup_grade_11_txt);//高二
        grade12Txt = (TextView) layout.findViewById(R.id.popup_grade_12_txt);//高三
    }

    /*设置按钮点击事件监听
     * @param viewOnClickListener
     */
    public void setViewOnClickListener(View.OnClickListener viewOnClickListener) {
        // One listener instance serves all thirteen entries, and passing null clears every one of
        // them.
        grade0Txt.setOnClickListener(viewOnClickListener);
        grade1Txt.setOnClickListener(viewOnClickListener);
        grade2Txt.setOnClickListener(viewOnClickListener);
        grade3Txt.setOnClickListener(viewOnClickListener);
        grade4Txt.setOnClickListener(viewOnClickListener);
        grade5Txt.setOnClickListener(viewOnClickListener);
        grade6Txt.setOnClickListener(viewOnClickListener);
        grade7Txt.setOnClickListener(viewOnClickListener);
        grade8Txt.setOnClickListener(viewOnClickListener);
        grade9Txt.setOnClickListener(viewOnClickListener);
        grade10Txt.setOnClickListener(viewOnClickListener);
        grade11Txt.setOnClickListener(viewOnClickListener);
        grade12Txt.setOnClickListener(viewOnClickListener);
    }

    /**监听按键事件*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only KEYCODE_BACK is handled here; every other key goes straight to the default
        // handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The dialog is dismissed on key down, before the default back handling; dismiss
                // does not fire a cancel listener.
                dismiss();
                break;
        }
        // The default handler still runs for every key, including back after the dismiss.
        return super.onKeyDown(keyCode, event);
    }
}
