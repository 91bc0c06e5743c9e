/*
 * Binds a user's past questions to list rows showing grade, free or paid type, a preview of the
 * content, time and status. Each row reuses its child views through a ViewHolder kept as the row
 * tag. The outer layout of each row is tagged with its position and given the one click listener
 * passed to the constructor. A question whose professor_id is "10000" is drawn as a service row:
 * it gets the setandhelp_service label and has its grade text and divider hidden. The list is held
 * by reference, so getCount follows the caller's list.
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
import com.solvolia.twooranges.bean.QuestionHistory;
import com.solvolia.twooranges.util.MethodUtil;

import java.util.List;

/**
 * 用户咨询历史记录adapter
 */
public class QuestionHistoryAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private List<QuestionHistory> list;
	private View.OnClickListener questionDetailClickListener;
	
	public QuestionHistoryAdapter(Activity activity,List<QuestionHistory> list,View.OnClickListener clickListener){
		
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
		// Always null, and getItemId always 0; row data is found through the position tag instead.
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
			convertView = this.layoutInflater.inflate(R.layout.adapter_question_history, null);
			viewHolder = new ViewHolder();
			//等级（初中，高中）
			viewHolder.gradeTxtView = (TextView)convertView.findViewById(R.id.adapter_question_history_grade);
			//类型（免费）
			viewHolder.typeTxtView = (TextView)convertView.findViewById(R.id.adapter_question_history_free);
			//资讯内容
			viewHolder.titleTxtView = (TextView)convertView.findViewById(R.id.adapter_question_history_title);
			//资讯时间
			viewHolder.timeTxtView = (TextView)convertView.findViewById(R.id.adapter_question_history_time);
			//状态
			viewHolder.stateTxtView = (TextView)convertView.findViewById(R.id.adapter_question_history_state);
			//分割线
			viewHolder.lineImgView = (ImageView)convertView.findViewById(R.id.adapter_question_history_line);
			//主布局LinearLayout
			viewHolder.outLayout = (LinearLayout)convertView.findViewById(R.id.adapter_question_history_layout);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		QuestionHistory questionHistory = this.list.get(position);
		//设置底部
		int bottomMargin = MethodUtil.dip2px(convertView.getContext(), 18);
		int margin = MethodUtil.dip2px(convertView.getContext(), 15);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.outLayout.getLayoutParams();
		if ((position == list.size() - 1 && layoutParams.bottomMargin != bottomMargin) 
				|| (position != list.size() && layoutParams.bottomMargin != 0)) {
			layoutParams.setMargins(margin, margin, margin, position == (list.size() - 1) ? bottomMargin : 0);
			viewHolder.outLayout.setLayoutParams(layoutParams);
		}
		
		viewHolder.gradeTxtView.setText(MethodUtil.getGradeStringOfTag(convertView.getContext(), questionHistory.grade));
		// Any type other than exactly "free" shows the question_history_free_not string. The text
		// may be replaced further down for service rows.
		viewHolder.typeTxtView.setText(questionHistory.type.equals("free") ?
								R.string.question_history_free : R.string.question_history_free_not);
		viewHolder.timeTxtView.setText(questionHistory.create_date);
		// Later checks override earlier ones. A question with content "abc" and an img_url shows
		// "[图片]". One with only a video_url shows "[语音]". If all three fields are empty, str stays
		// null and the title is set to null, which a TextView shows as empty.
		String str = null;
		if (!MethodUtil.isStringEmpty(questionHistory.content)) {
			str = questionHistory.content;
		}
		if (!MethodUtil.isStringEmpty(questionHistory.img_url)) {
			str = "[图片]";
		}else if (!MethodUtil.isStringEmpty(questionHistory.video_url)) {
			str = "[语音]";
		}
		viewHolder.titleTxtView.setText(str);
		//是否是客服回复
		boolean isService = false;
		if (!MethodUtil.isStringEmpty(questionHistory.professor_id)) {
			if (questionHistory.professor_id.equals("10000")) {
				isService = true;
			}
		}
		// For non-service rows the type text is set to itself, keeping the free or paid label
		// chosen above.
		viewHolder.typeTxtView.setText(isService ? convertView.getContext().getString(R.string.setandhelp_service) : viewHolder.typeTxtView.getText());
		//客服隐藏分割线和等级文字
		viewHolder.lineImgView.setVisibility(isService ? View.GONE : View.VISIBLE);
		viewHolder.gradeTxtView.setVisibility(isService ? View.GONE : View.VISIBLE);
		
		// "0" maps to question_history_not and "1" to question_history_finish. Any other status
		// falls back to question_history_already.
		int resourceID = R.string.question_history_already;
		if (questionHistory.status.equals("0")) {
			resourceID = R.string.question_history_not;
		}else if (questionHistory.status.equals("1")) {
			resourceID = R.string.question_history_finish;
		}
		viewHolder.stateTxtView.setText(resourceID);
		
		// The position tag lets the shared listener find which question was clicked. It is reset
		// on every bind because rows are recycled.
		viewHolder.outLayout.setTag(Integer.valueOf(position));
		viewHolder.outLayout.setOnClickListener(this.questionDetailClickListener);
		
		return convertView;
	}
	
	/**
	 * 只注销非空的observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Skips null, for which the underlying DataSetObservable would throw
		// IllegalArgumentException.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	private static class ViewHolder{
		private TextView gradeTxtView;
		private TextView typeTxtView;
		private TextView titleTxtView;
		private TextView timeTxtView;
		private TextView stateTxtView;
		
		private ImageView lineImgView;
		private LinearLayout outLayout;
	}
}
