/*
 * Fills a list with help entries, one row per Help showing its question and answer. Rows are
 * reused through a ViewHolder kept in the row view's tag.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Help;

import java.util.List;

/**
 * 帮助列表adapter
 */
public class HelpAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<Help> list;

	public HelpAdapter(Activity activity, List<Help> list) {
		this.layoutInflater = activity.getLayoutInflater();
		this.list = list;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0; rows are bound straight from the list by
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when no recycled view is offered. The holder stored in its
		// tag avoids repeating findViewById when the row is reused.
		if (convertView == null) {
			convertView = this.layoutInflater.inflate(R.layout.adapter_help, null);
			viewHolder = new ViewHolder();
			//问题
			viewHolder.questionTxt = (TextView) convertView.findViewById(R.id.adapter_help_question);
			//回答
			viewHolder.answerTxt = (TextView) convertView.findViewById(R.id.adapter_help_answer);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Both texts are set on every call, because a recycled row still shows the previous entry.
		Help help = this.list.get(position);
		viewHolder.questionTxt.setText(help.question);
		viewHolder.answerTxt.setText(help.answer);
		return convertView;
	}

	private static class ViewHolder {
		private TextView questionTxt;
		private TextView answerTxt;
	}
}
