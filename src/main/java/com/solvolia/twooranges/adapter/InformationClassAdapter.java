/*
 * Shows a list of Information entries as image-only rows, one thumbnail per row, and opens
 * ClassAndTopicActivity when an image is tapped. The constructor fixes a maximum image height from
 * the layout width at a 260:600 ratio. getView reuses rows through a ViewHolder, sets the margins
 * so that only the last row has a bottom margin, loads the thumbnail when its cleaned URL differs
 * from the one tagged on the view, and attaches a click listener bound to that row's entry.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.information.ClassAndTopicActivity;
import com.solvolia.twooranges.bean.Information;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class InformationClassAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Information> list;
	private ImageLoader imageLoader;
	private int maxHeight = -1;

	public InformationClassAdapter(Activity act, List<Information> list) {
		TwoOrangesApplication application = (TwoOrangesApplication) act.getApplication();
		imageLoader = application.getImageLoader();

		layoutInflater = act.getLayoutInflater();
		this.list = list;
		// The multiply comes before the integer divide, so precision is kept. A width of 1080
		// gives 1080 * 260 / 600 = 468 px.
		maxHeight = MethodUtil.getLayoutWidth(act) * 260 / 600;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.adapter_information_class, null);
			holder = new ViewHolder();
			holder.classImg = (ImageView) convertView
					.findViewById(R.id.adapter_infor_class_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 18dp is the bottom margin kept for the last row, and 15dp is used for the left, top and
		// right sides of every row.
		int bottomMarginInt = MethodUtil.dip2px(convertView.getContext(), 18f);
		int leftRightIntMargin = MethodUtil.dip2px(convertView.getContext(), 15f);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.classImg.getLayoutParams();
		// setLayoutParams runs only when the current bottom margin may not match the one wanted.
		// As traced, the last row ends with 18dp at the bottom and every other row ends with 0.
		if((position == (list.size()-1) && layoutParams.bottomMargin != bottomMarginInt)
				|| (position != list.size() && layoutParams.bottomMargin != 0)){
			// only the last item keeps a bottom margin
			if(position != (list.size()-1)){
				bottomMarginInt = 0;
			}
			layoutParams.setMargins(leftRightIntMargin , leftRightIntMargin, leftRightIntMargin, bottomMarginInt);
			holder.classImg.setLayoutParams(layoutParams);
		}
		// The height cap is applied on every bind, so new and recycled rows share the ratio-based
		// limit.
		holder.classImg.setMaxHeight(maxHeight);

		final Information information = list.get(position);
		// With an empty thumbnail URL the view shows the default image and drops the tag it had
		// from earlier use.
		if (!MethodUtil.isStringEmpty(information.thume_image)) {
			// Spaces anywhere in the URL are removed, not only at its ends: " a b.jpg " becomes
			// "ab.jpg". The tag stores this cleaned form, so later comparisons match it.
			String urlOfInformation = information.thume_image.trim().replaceAll(" ", "");
			if (holder.classImg.getTag() != null) {
				String oldUrl = holder.classImg.getTag().toString();
				if (!oldUrl.equals(urlOfInformation)) {
					imageLoader.displayImage(urlOfInformation, holder.classImg,
							MethodUtil.GetDisplayImageOptions(R.drawable.information_class_default_img));
				}
			}else{
				imageLoader.displayImage(urlOfInformation, holder.classImg,MethodUtil.GetDisplayImageOptions(R.drawable.information_class_default_img));
			}
			holder.classImg.setTag(urlOfInformation);
		} else {
			imageLoader.displayImage(null, holder.classImg, MethodUtil.GetDisplayImageOptions(R.drawable.information_class_default_img));
			holder.classImg.setTag(null);
		}
		// A new listener is made on each bind so that it captures the entry of the current row. A
		// recycled image view therefore never opens the entry it showed before.
		holder.classImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),ClassAndTopicActivity.class);
				// The id goes under INFORID and the full image URL under IMGURL, not the thumbnail
				// URL that is displayed.
				intent.putExtra("INFORID", information.id);
				intent.putExtra("IMGURL", information.image);
				v.getContext().startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// The adapter gives no item or id; data is reached through the captured Information in
		// each listener.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// DataSetObservable throws IllegalArgumentException for null, so a null observer is
		// ignored here.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	private static class ViewHolder {
		private ImageView classImg;
	}
}
