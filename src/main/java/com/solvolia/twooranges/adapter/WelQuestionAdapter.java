/*
 * Lists recommended questions by title for the welcome page. Each title view carries its row
 * position as a tag, and one click listener supplied by the caller handles every row, reading that
 * tag to find which QuestionWelcome was tapped.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.QuestionWelcome;

import java.util.List;

/**
 * 欢迎页推荐问题adapter
 */
public class WelQuestionAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<QuestionWelcome> list;
	private View.OnClickListener questionClickListener;

	public WelQuestionAdapter(Activity activity, List<QuestionWelcome> list, View.OnClickListener clickListener) {
		this.layoutInflater = activity.getLayoutInflater();
		// The list is kept by reference. Later changes to it show after notifyDataSetChanged.
		this.list = list;
		this.questionClickListener = clickListener;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null, and getItemId returns 0, so finding the tapped item goes through the list
		// passed in.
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
			convertView = this.layoutInflater.inflate(R.layout.adapter_wel_question, null);
			viewHolder = new ViewHolder();
			//问题标题
			viewHolder.titleTxt = (TextView) convertView.findViewById(R.id.adapter_wel_question_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The tag and listener are set again on every bind, because a recycled title view still
		// holds the position of its previous row.
		viewHolder.titleTxt.setText(this.list.get(position).title);
		// The shared listener reads the position from this tag.
		viewHolder.titleTxt.setTag(position);
		viewHolder.titleTxt.setOnClickListener(this.questionClickListener);
		return convertView;
	}

	private static class ViewHolder {
		private TextView titleTxt;
	}
}
