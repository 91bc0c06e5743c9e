/*
 * Binds a user's past tests to list rows showing title, time and a finished or unfinished state.
 * Rows reuse their child views through a ViewHolder kept as the tag. Each outer layout is tagged
 * with its position and given the click listener from the constructor, so one listener serves
 * every row. The list is kept by reference and read on every call.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.TestHistory;
import com.solvolia.twooranges.util.MethodUtil;

import java.util.List;

/**
 * 用户测试记录adapter
 */
public class TestHistoryAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private List<TestHistory> list;
	private View.OnClickListener questionDetailClickListener;
	
	public TestHistoryAdapter(Activity activity,List<TestHistory> list,View.OnClickListener clickListener){
		
		this.layoutInflater = activity.getLayoutInflater();
		this.list = list;
		this.questionDetailClickListener = clickListener;
	}
	
	@Override
	public int getCount() {
		
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, and getItemId always 0; callers use the position tag with their own list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = this.layoutInflater.inflate(R.layout.adapter_test_history, null);
			viewHolder = new ViewHolder();
			//外层布局
			viewHolder.outLayout = (LinearLayout)convertView.findViewById(R.id.adapter_test_history_layout);
			//已完成或者未完成图标
			viewHolder.resultImg = (ImageView)convertView.findViewById(R.id.adapter_test_history_result_img);
			//已完成或者未完成文字
			viewHolder.resultTxt = (TextView)convertView.findViewById(R.id.infoedit_view_result_state_txt);
			//测试题目
			viewHolder.titleTxt = (TextView)convertView.findViewById(R.id.adapter_test_history_title);
			//测试时间
			viewHolder.timeTxt = (TextView)convertView.findViewById(R.id.adapter_test_history_time);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		TestHistory testHistory = this.list.get(position);
		viewHolder.titleTxt.setText(testHistory.title);
		viewHolder.timeTxt.setText(testHistory.create_date);
		String status = testHistory.test_status;
		// A test_status of exactly "1" counts as unfinished. Any other value is shown as a result.
		// Text, icon and text style are chosen from the same check.
		if (status.equals("1")) {
			//未完成
			viewHolder.resultTxt.setText(R.string.test_history_not_end);
		}else {
			viewHolder.resultTxt.setText(R.string.test_history_result);
		}
		viewHolder.resultImg.setImageResource(status.equals("1") ? R.drawable.test_history_not_end_icon
											  : R.drawable.test_history_result_icon);
		
		// The style is reapplied on every bind, because a recycled row may carry the red
		// unfinished style from another test.
		viewHolder.resultTxt.setTextAppearance(convertView.getContext(), (status.equals("1") ? R.style.text_style_font14_store_red
										: R.style.text_style_font14_finddoc_black));
		
		//最后一项底部边距加大
		int bottomMargin = MethodUtil.dip2px(convertView.getContext(), 18);
		// Left, top and right margins are 15dp. The bottom margin is 18dp on the last row and 0
		// elsewhere, converted to pixels for the screen density.
		int margin = MethodUtil.dip2px(convertView.getContext(), 15);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.outLayout.getLayoutParams();
		if ((position == list.size() - 1 && layoutParams.bottomMargin != bottomMargin) 
				|| (position != list.size() && layoutParams.bottomMargin != 0)) {
			layoutParams.setMargins(margin, margin, margin, position == (list.size() - 1) ? bottomMargin : 0);
			viewHolder.outLayout.setLayoutParams(layoutParams);
		}
		
		// Reset on each bind so a recycled layout reports its current position to the listener.
		viewHolder.outLayout.setTag(Integer.valueOf(position));
		viewHolder.outLayout.setOnClickListener(this.questionDetailClickListener);

		return convertView;
	}

	/**
	 * 只注销非空的observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Skips null, which the underlying DataSetObservable would reject with
		// IllegalArgumentException.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	private static class ViewHolder{
		private LinearLayout outLayout;
		private ImageView resultImg;
		private TextView resultTxt;
		private TextView titleTxt;
		private TextView timeTxt;
	}
}
