/*
 * Lists the answer options of one test question and keeps the selection in chooseAnswer, a
 * comma-joined string of the chosen options' an values. getView marks each option checked or
 * unchecked by splitting that string. The click handlers rewrite chooseAnswer and call
 * notifyDataSetChanged, so every row redraws. Options with type "0" replace the selection; any
 * other type adds or removes its value. The owning screen reads the result with getChooseAnswer
 * and clears it with setChooseAnswer.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.AnswerChoose;
import com.solvolia.twooranges.util.MethodUtil;

import java.util.List;

/**
 * 测试题目具体内容adapter
 */
public class TestDetailAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private List<AnswerChoose> list;
	private String chooseAnswer;
	
	public TestDetailAdapter(Activity activity,List<AnswerChoose> list){
		
		this.layoutInflater = activity.getLayoutInflater();
		this.list = list;
	}
	
	@Override
	public int getCount() {

		return this.list.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = this.layoutInflater.inflate(R.layout.adapter_test_detail, null);
			
			viewHolder = new ViewHolder();
			viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.adapter_test_detail_title);
			viewHolder.chooseImg = (ImageView)convertView.findViewById(R.id.adapter_test_detail_choose);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		AnswerChoose answerChoose = this.list.get(position);
		// Rows are numbered from 1: position 0 with title "Yes" shows "1", two tabs, then "Yes".
		viewHolder.titleTextView.setText((position+1)+"\t\t"+answerChoose.title);
		// Reset to unchecked first, since a recycled row may still show the icon of another
		// option.
		viewHolder.chooseImg.setImageResource(R.drawable.test_not_icon);
		if (!MethodUtil.isStringEmpty(this.chooseAnswer)) {
			
			// The match is exact per entry: with chooseAnswer "A,C", the rows whose an is "A" or
			// "C" get test_right_icon and the rest stay unchecked.
			String [] strs = this.chooseAnswer.split(",");
			for (int i = 0, size = strs.length; i < size; i++) {
				if (!MethodUtil.isStringEmpty(strs[i]) && strs[i].equals(answerChoose.an)) {
					
					viewHolder.chooseImg.setImageResource(R.drawable.test_right_icon);
				}
			}
		}
		
		viewHolder.chooseImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//获取答案
				AnswerChoose answerChoose = list.get(position);
				// Single choice: with "B" chosen, clicking option "A" finds "B" differs and sets
				// chooseAnswer to "A". Clicking "A" again finds a match and leaves it selected.
				if (answerChoose.type.equals("0")) {
					//单选
					if (!MethodUtil.isStringEmpty(chooseAnswer)) {
						
						String [] strs = chooseAnswer.split(",");
						for (int i = 0, size = strs.length; i < size; i++) {
							if (!MethodUtil.isStringEmpty(strs[i])) {
								if (!strs[i].equals(answerChoose.an)) {
									chooseAnswer = answerChoose.an;
									TestDetailAdapter.this.notifyDataSetChanged();
								}
							}
						}
					}else {
						chooseAnswer = answerChoose.an;
						TestDetailAdapter.this.notifyDataSetChanged();
					}
				}else {
					//多选
					if (MethodUtil.isStringEmpty(chooseAnswer)) {
						chooseAnswer = answerChoose.an;
						TestDetailAdapter.this.notifyDataSetChanged();
					}else {
						// Multi-choice toggles the option using a substring match. Removing "B"
						// from "A,B,C" gives "A,,C", which the comma cleanup turns into "A,C".
						// Removing "A" gives ",B,C", which becomes "B,C", and removing "C" gives "A,B,",
						// which becomes "A,B".
						if (chooseAnswer.indexOf(answerChoose.an) == -1) {
							// Adds to the selection: "A" plus option "C" gives "A,C".
							chooseAnswer = chooseAnswer+","+answerChoose.an;
							TestDetailAdapter.this.notifyDataSetChanged();
						}else if(chooseAnswer.indexOf(answerChoose.an) != -1) {
							chooseAnswer = chooseAnswer.replace(answerChoose.an, "");
							chooseAnswer = chooseAnswer.replace(",,", ",");
							if (chooseAnswer.startsWith(",")) {
								chooseAnswer = chooseAnswer.substring(1, chooseAnswer.length());
							}
							if (chooseAnswer.endsWith(",")) {
								chooseAnswer = chooseAnswer.substring(0, chooseAnswer.length() - 1);
							}
							TestDetailAdapter.this.notifyDataSetChanged();
						}
					}
				}
				
			}
		});
		viewHolder.titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the option text behaves exactly like tapping its icon.
				viewHolder.chooseImg.performClick();
			}
		});
		
		return convertView;
	}

	/**
	 * 获取答案编号
	 */
	public String getChooseAnswer() {
		// Null until the first pick, and empty after setChooseAnswer.
		return chooseAnswer;
	}

	/**
	 * 设置答案编号为空
	 */
	public void setChooseAnswer() {
		// Does not call notifyDataSetChanged, so rows keep their icons until the next redraw.
		this.chooseAnswer = "";
	}

	/**
	 * 只注销非空的observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null is ignored here, where the underlying DataSetObservable would throw.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	private static class ViewHolder{
		private TextView titleTextView;
		private ImageView chooseImg;
	}
	

}
