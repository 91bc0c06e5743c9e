/*
 * Shows a two-entry choice inflated from dialog_sex_list, built in the constructor so both entries
 * exist as soon as it returns. setViewOnClickListener puts one caller listener on both entries.
 * The back key dismisses the dialog on key down before the default key handling runs.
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

/**
 * 我的资料-编辑信息 - 性别
 * 
 */
public class InfoEditSexDialog extends Dialog implements DialogInterface {

    /**性别列表*/
    private TextView sex0Txt,sex1Txt;
   /**
    *InfoEditSexDialog
    *@param context
    */
    public InfoEditSexDialog(Context context) {
        super(context, R.style.Theme_CustomDialog5);
        create(context);
    }

    /**
     * 创建性别列表布局
     */
    private void create(Context context) {
        View layout = LayoutInflater.from(context).inflate(
                R.layout.dialog_sex_list, null);
        // No explicit size is given here, so the content is added with the window's default layout
        // params.
        setContentView(layout);
        sex0Txt = (TextView) layout.findViewById(R.id.popup_sex_0_txt);//男
        sex1Txt = (TextView) layout.findViewById(R.id.popup_sex_1_txt);//女
        
    }
    /**设置按钮点击事件监听
     * @param viewOnClickListener
     */
    public void setViewOnClickListener(View.OnClickListener viewOnClickListener) {
        // Both entries share one listener, which has to tell them apart by the clicked view.
        sex0Txt.setOnClickListener(viewOnClickListener);
        sex1Txt.setOnClickListener(viewOnClickListener);
     
        
    }
    
    /**监听按键事件*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            dismiss();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
