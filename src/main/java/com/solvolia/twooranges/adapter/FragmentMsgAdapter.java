/*
 * Binds a list of PushMessage entries to rows of two lines: the question content with a read or
 * unread prefix, and a title line followed by the creation date. A message counts as read when its
 * isRead flag is set or its status is 1. That one test picks both the prefix string and the text
 * styles of both lines. The click listener from the constructor is shared by all rows and finds
 * its message through the position stored in the layout's tag.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.PushMessage;

import java.util.List;

public class FragmentMsgAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<PushMessage> list;
	private View.OnClickListener questionDetailClickListener;

	public FragmentMsgAdapter(Activity act, List<PushMessage> list, View.OnClickListener questionDetailClickListener) {
		layoutInflater = act.getLayoutInflater();
		this.list = list;
		this.questionDetailClickListener = questionDetailClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_frag_msg, null);
			holder = new ViewHolder();
			holder.contentTextView =  (TextView) convertView
					.findViewById(R.id.adapter_msg_export_txt);
			holder.typeAndTimeTextView = (TextView) convertView
					.findViewById(R.id.adapter_msg_type_and_time_txt);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.adapter_msg_export_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PushMessage item = list.get(position);
		// Strings are read from the row view's own resources, so the adapter keeps no Context.
		Resources resources = convertView.getResources();
		String newStr = "";
		if(item.isRead || item.status == 1){//已读
			newStr = resources.getString(R.string.main_question_old);
		}else{//未读
			newStr = resources.getString(R.string.main_question_new);
		}
		// The chosen prefix is joined directly to problem_content with no separator.
		String contentStr = newStr + item.problem_content;
		
		// newStr is reused for the second line: the title string, four tabs, then create_date.
		newStr = resources.getString(R.string.main_question_title);
		newStr += "\t\t\t\t" + item.create_date;
		// The styles are set on every bind, not only at inflation. A recycled row might otherwise
		// keep the read or unread look of the message it showed before.
		holder.contentTextView.setTextAppearance(convertView.getContext(), item.isRead || item.status == 1?R.style.text_style_font18_finddoc_black:R.style.text_style_font18_reg_info_black);
		holder.typeAndTimeTextView.setTextAppearance(convertView.getContext(), item.isRead || item.status == 1?R.style.text_style_font15_finddoc_black:R.style.text_style_font15_reg_info_black);
		holder.contentTextView.setText(contentStr);
		holder.typeAndTimeTextView.setText(newStr);
		// Rows are recycled, so the position tag is rewritten on each bind for the listener to
		// read.
		holder.layout.setTag(position);
		holder.layout.setOnClickListener(questionDetailClickListener);
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// No item or id is exposed. Consumers use the position tag and the list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is skipped instead of reaching DataSetObservable, which throws
		// IllegalArgumentException on null.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	private static class ViewHolder {
		private TextView contentTextView, typeAndTimeTextView;
		private LinearLayout layout;
	}
}
