/*
 * Binds a list of Comment entries to recycled rows showing avatar, nickname, date, content and a
 * divider line below. Lookups of the row's children are cached in a ViewHolder kept in the row's
 * tag. The click listener passed to the constructor is shared by every row. Each bind tags the
 * row's info layout with its position, so the listener reads the tag and looks up the Comment in
 * the same list.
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
import com.solvolia.twooranges.bean.Comment;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvolia.twooranges.view.RoundImageView;

import java.util.List;

public class CommentQuestionAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Comment> list;
	private ImageLoader imageLoader;
	private View.OnClickListener commentClickListener;

	public CommentQuestionAdapter(Activity act, List<Comment> list,
			View.OnClickListener commentClickListener) {
		TwoOrangesApplication application = (TwoOrangesApplication) act.getApplication();
		imageLoader = application.getImageLoader();

		layoutInflater = act.getLayoutInflater();
		this.list = list;
		this.commentClickListener = commentClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflating happens only when no recycled view is given. Reused rows carry their holder in
		// the tag set at inflation.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_comment_question,
					null);
			holder = new ViewHolder();
			holder.layout = (LinearLayout) convertView.findViewById(R.id.adapter_comments_expert_info_layout);
			holder.headImg = (RoundImageView) convertView
					.findViewById(R.id.adapter_comments_expert_head_img);

			holder.nickTextView = (TextView) convertView
					.findViewById(R.id.adapter_comments_nickname);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.adapter_comments_content);

			holder.timeView = (TextView) convertView
					.findViewById(R.id.adapter_comments_time);
			holder.bomLineImg = (ImageView) convertView.findViewById(R.id.adapter_comments_bom_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Comment item = list.get(position);
		holder.nickTextView.setText(item.nickname);
		// create_date is shown exactly as it is stored, with no formatting step.
		holder.timeView.setText(item.create_date);
		holder.contentView.setText(item.content);
		// The divider is hidden on the last row only. With three comments, position 2 gets GONE
		// and positions 0 and 1 get VISIBLE. A reused row is reset here either way, because it may
		// have been the last row before.
		holder.bomLineImg.setVisibility(position == (list.size() - 1)?View.GONE:View.VISIBLE);
		// The image tag keeps the last avatar URL asked for. A load starts only when that URL
		// differs or the view has never been tagged, which avoids reloading a recycled row that
		// shows the same avatar.
		if (holder.headImg.getTag() != null) {
			String oldUrl = holder.headImg.getTag().toString();
			if (!oldUrl.equals(item.avatar)) {
				imageLoader.displayImage(item.avatar, holder.headImg,
						MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
			}
		}else{
			imageLoader.displayImage(item.avatar, holder.headImg,MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
		}
		holder.headImg.setTag(item.avatar);
		// The position is written on every bind because a recycled layout still holds the position
		// of its earlier row.
		holder.layout.setTag(position);
		holder.layout.setOnClickListener(commentClickListener);
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId give no data. The click listener finds the entry through the
		// position tag instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored rather than passed to DataSetObservable, which would throw
		// IllegalArgumentException.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	private static class ViewHolder {
		private LinearLayout layout;
		private RoundImageView headImg;
		private TextView nickTextView;
		private TextView contentView;
		private TextView timeView;
		private ImageView bomLineImg;
	}
}
