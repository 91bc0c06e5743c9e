/*
 * Binds a list of Expert entries to rows showing avatar, name, an optional description, and two
 * prices filled into format strings from resources. Rows are reused through a ViewHolder kept in
 * the view's tag. Avatar loads are skipped when the view's tag already holds the same URL. The
 * info layout of each row is tagged with its position and given the listener from the constructor,
 * so that listener can find the Expert in the same list.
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
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyFollowsExpertAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<Expert> list;
	private ImageLoader imageLoader;
	private View.OnClickListener detailFollowClickListener;

	public MyFollowsExpertAdapter(Activity act, List<Expert> list, View.OnClickListener detailFollowClickListener) {
		TwoOrangesApplication application = (TwoOrangesApplication) act
				.getApplication();
		imageLoader = application.getImageLoader();

		layoutInflater = act.getLayoutInflater();
		this.list = list;
		this.detailFollowClickListener = detailFollowClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// With no recycled view the row layout is inflated and each child is looked up once.
		// Reused rows get the cached holder back from their tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_my_follows_expert,
					null);
			holder = new ViewHolder();
			holder.cancelTxt = (TextView) convertView.findViewById(R.id.adapter_my_follows_expert_cancel);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.adapter_my_follows_expert_head_img);
			holder.nameTxtView = (TextView) convertView
					.findViewById(R.id.adapter_my_follows_expert_title);

			holder.infoTxtView = (TextView) convertView
					.findViewById(R.id.adapter_my_follows_expert_des);

			holder.oldPriceTxtView = (TextView) convertView
					.findViewById(R.id.adapter_my_follows_expert_old_price);
			holder.newPriceTxtView = (TextView) convertView
					.findViewById(R.id.adapter_my_follows_expert_time);
			holder.linLayout = (LinearLayout) convertView.findViewById(R.id.adapter_my_follows_expert_info_layout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Expert item = list.get(position);
		// The avatar view's tag records the last URL requested for it. The load runs only when
		// there is no tag yet or the URL changed, with options built from the default head image.
		if (holder.imageView.getTag() != null) {
			String oldUrl = holder.imageView.getTag().toString();
			if (!oldUrl.equals(item.avatar)) {
				imageLoader.displayImage(item.avatar, holder.imageView,
						MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
			}
		}else{
			imageLoader.displayImage(item.avatar, holder.imageView,MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
		}
		// Tagging after each bind lets the next reuse of this view compare against the avatar of
		// this row.
		holder.imageView.setTag(item.avatar);
		holder.nameTxtView.setText(item.name);
		// The description is GONE when MethodUtil.isStringEmpty reports it empty and VISIBLE
		// otherwise. This is set on every bind so a recycled row does not keep the visibility of
		// its earlier expert.
		holder.infoTxtView.setVisibility(MethodUtil.isStringEmpty(item.desc)?View.GONE:View.VISIBLE);
		holder.infoTxtView.setText(item.desc);
		// price fills the old-price format string and promotion_price fills the second one.
		// String.format uses the default locale, and a placeholder that does not suit the field's
		// type would throw.
		holder.oldPriceTxtView.setText(String.format(convertView.getResources().getString(R.string.test_online_old_price), item.price));
		holder.newPriceTxtView.setText(String.format(convertView.getResources().getString(R.string.test_online_time_yuan), item.promotion_price));
		// The position is written each time because recycled layouts keep the tag from earlier
		// rows. detailFollowClickListener reads it to pick the Expert.
		holder.linLayout.setTag(position);
		holder.linLayout.setOnClickListener(detailFollowClickListener);
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Nothing is exposed through getItem or getItemId. Data is reached by position through the
		// caller's list.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// DataSetObservable throws IllegalArgumentException on a null observer, so null is ignored
		// here.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	private static class ViewHolder {
		private TextView cancelTxt;
		private LinearLayout linLayout;
		private ImageView imageView;
		private TextView nameTxtView;
		private TextView infoTxtView;
		private TextView oldPriceTxtView;
		private TextView newPriceTxtView;
	}
}
