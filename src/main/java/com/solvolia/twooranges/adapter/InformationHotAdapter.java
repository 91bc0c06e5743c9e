/*
 * Binds a list of Information entries to rows showing image, title, a category label with a
 * relative time, and a comment count. The type given to the constructor picks the category label
 * for every row, except that a type above 5 uses each entry's own type_text. getView reuses rows
 * through a ViewHolder, loads the image only when its URL differs from the one tagged on the view,
 * and tags the outer layout with the position so the shared click listener can find the entry.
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
import com.solvolia.twooranges.bean.Information;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class InformationHotAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Information> list;
	private ImageLoader imageLoader;
	private int type = 0;
	private View.OnClickListener inDetailClickListener;
	

	public InformationHotAdapter(Activity act, int type, List<Information> list,View.OnClickListener inDetailClickListener) {
		TwoOrangesApplication application = (TwoOrangesApplication) act.getApplication();
		imageLoader = application.getImageLoader();

		layoutInflater = act.getLayoutInflater();
		this.list = list;
		this.type = type;
		this.inDetailClickListener = inDetailClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_information_hot,null);
			holder = new ViewHolder();
			holder.outLayout = (LinearLayout) convertView
					.findViewById(R.id.adapter_infor_hot_out_layout);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.adapter_infor_hot_img);

			holder.titleTxtView = (TextView) convertView
					.findViewById(R.id.adapter_infor_title_txt);
			holder.timeTxtView = (TextView) convertView
					.findViewById(R.id.adapter_infor_type_time_txt);
			holder.commentTxtView = (TextView) convertView
					.findViewById(R.id.adapter_infor_count_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Information information = list.get(position);
		// The label defaults to the hot tab string. Types 1 and 2 switch it to the idea or class
		// string, and types above 5 use the entry's type_text. Any other value, such as 0, 3, 4, 5
		// or a negative, keeps the hot label; type 7 would show type_text.
		String typeStr = convertView.getResources().getString(R.string.information_tab_hot);
		if(type > 5){
			typeStr = information.type_text;
		}else if(type == 1){
			typeStr = convertView.getResources().getString(R.string.information_tab_idea);
		}else if(type == 2){
			typeStr = convertView.getResources().getString(R.string.information_tab_class);
		}
		
		// With an empty image URL the view is cleared of the image and tag it had from a previous
		// row.
		if (!MethodUtil.isStringEmpty(information.image)) {
			// The tag holds the last URL requested for this view. A recycled row with the same
			// image skips the load; otherwise the image loads with options built from 0.
			if (holder.imageView.getTag() != null) {
				String oldUrl = holder.imageView.getTag().toString();
				if (!oldUrl.equals(information.image)) {
					imageLoader.displayImage(information.image, holder.imageView, MethodUtil.GetDisplayImageOptions(0));
				}
			}else{
				imageLoader.displayImage(information.image, holder.imageView,MethodUtil.GetDisplayImageOptions(0));
			}
			holder.imageView.setTag(information.image);
		} else {
			imageLoader.displayImage(null, holder.imageView, MethodUtil.GetDisplayImageOptions(0));
			holder.imageView.setTag(null);
		}
		holder.titleTxtView.setText(information.title);
		// The label and the time from MethodUtil.getTimeChineseByBack are separated by two tabs.
		holder.timeTxtView.setText(typeStr+"\t\t"+MethodUtil.getTimeChineseByBack(information.create_time));
		holder.commentTxtView.setText(information.comment_count);
		// The position is rewritten on every bind because recycled layouts keep the tag of their
		// earlier row. inDetailClickListener reads it to pick the entry.
		holder.outLayout.setTag(position);
		holder.outLayout.setOnClickListener(inDetailClickListener);
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return null and 0. The position tag is the way back to the data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is not forwarded, because DataSetObservable would throw
		// IllegalArgumentException for it.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	private static class ViewHolder {
		private LinearLayout outLayout;
		private ImageView imageView;
		private TextView titleTxtView;
		private TextView timeTxtView;
		private TextView commentTxtView;
	}
}
