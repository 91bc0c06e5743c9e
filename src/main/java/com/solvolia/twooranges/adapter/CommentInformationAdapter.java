/*
 * Binds a list of CommentInformation entries to recycled list rows, each showing an avatar,
 * nickname, comment text and a time string. The constructor takes the shared ImageLoader from the
 * application object and the activity's inflater, and keeps the caller's list by reference.
 * getView inflates a row or reuses one, takes its cached children from the ViewHolder stored in
 * the row's tag, and fills them from the entry at that position.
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
import com.solvolia.twooranges.bean.CommentInformation;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentInformationAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<CommentInformation> list;
	private ImageLoader imageLoader;

	public CommentInformationAdapter(Activity act,
			List<CommentInformation> list,
			View.OnClickListener toQuestionClickListener) {
		TwoOrangesApplication application = (TwoOrangesApplication) act.getApplication();
		imageLoader = application.getImageLoader();

		layoutInflater = act.getLayoutInflater();
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// children are looked up once and kept in a ViewHolder. Rows that are reused skip
		// findViewById and read the holder from the tag.
		if (convertView == null) {
			convertView = layoutInflater
					.inflate(R.layout.adapter_comment_information, null);
			holder = new ViewHolder();
			holder.headImgView = (ImageView) convertView
					.findViewById(R.id.adapter_comments_expert_head_img);

			holder.nameTxtView = (TextView) convertView
					.findViewById(R.id.adapter_comments_nickname);
			holder.commentTitleTxtView = (TextView) convertView
					.findViewById(R.id.adapter_comments_content);
			holder.commentTimeTxtView = (TextView) convertView
					.findViewById(R.id.adapter_comments_time);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CommentInformation item = list.get(position);
		holder.nameTxtView.setText(item.nickname);
		holder.commentTitleTxtView.setText(item.content);
		// create_time is not shown as it is; it is first passed through
		// MethodUtil.getTimeChineseByBack.
		holder.commentTimeTxtView
				.setText(MethodUtil.getTimeChineseByBack(item.create_time));
		// The avatar view's tag holds the URL last requested for it. A reused row whose avatar is
		// unchanged is not loaded again. A changed URL, or a fresh view with no tag, starts a load
		// with options built from the default head image.
		if (holder.headImgView.getTag() != null) {
			String oldUrl = holder.headImgView.getTag().toString();
			if (!oldUrl.equals(item.avatar)) {
				imageLoader.displayImage(item.avatar, holder.headImgView,
						MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
			}
		}else{
			imageLoader.displayImage(item.avatar, holder.headImgView,MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
		}
		// Set on every bind so the next reuse of this view compares against the URL of this row.
		holder.headImgView.setTag(item.avatar);
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers get nothing from getItem or getItemId and must index the list themselves.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// DataSetObservable throws IllegalArgumentException for a null observer, so a null is
		// dropped here and not passed on.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	private static class ViewHolder {
		private ImageView headImgView;
		private TextView nameTxtView;
		private TextView commentTitleTxtView;
		private TextView commentTimeTxtView;
	}
}
