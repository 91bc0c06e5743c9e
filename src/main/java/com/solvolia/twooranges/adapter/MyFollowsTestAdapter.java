/*
 * Feeds a list of Test records into the rows of a list view. Each row is inflated once, and its
 * text views are cached in a holder kept as the row's tag, so recycled rows skip the lookups. A
 * row shows the title, then the brief, original price and promotion price, each formatted through
 * a string resource. The row's outer layout carries its position as a tag and uses one click
 * listener passed in by the caller, so that listener reads the tag to know which item was tapped.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Test;

import java.util.List;

/**
 *	检测数据适配器
 */
public class MyFollowsTestAdapter extends BaseAdapter{

	/**
	 * The list is held by reference, so getCount follows its current size and the caller's edits
	 * appear after a data change notification.
	 */
	private List<Test> list;
	private LayoutInflater layoutInflater;
	private View.OnClickListener detailFollowClickListener;

	public MyFollowsTestAdapter(Activity act,List<Test> l,View.OnClickListener detailFollowClickListener){
		layoutInflater = act.getLayoutInflater();
		list=l;
		this.detailFollowClickListener = detailFollowClickListener;
	} 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means there is no recycled row to reuse; otherwise the holder stored
		// by setTag below is read back.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_my_follows_test, null);
			viewHolder = new ViewHolder();
			viewHolder.cancelTxt = (TextView) convertView.findViewById(R.id.adapter_my_follows_test_cancel);
			viewHolder.titleTxtView = (TextView) convertView.findViewById(R.id.adapter_my_follows_test_title);

			viewHolder.contentTxtView = (TextView) convertView.findViewById(R.id.adapter_test_online_des);
			viewHolder.oldPriceTxtView = (TextView) convertView.findViewById(R.id.adapter_test_online_old_price);
			viewHolder.nowPriceTxtView = (TextView) convertView.findViewById(R.id.adapter_test_online_time);
			viewHolder.linLayout = (LinearLayout) convertView.findViewById(R.id.adapter_my_follows_out_layout);
			convertView.setTag(viewHolder);
		}else {
			viewHolder =  (ViewHolder) convertView.getTag();
		}
		Test test = list.get(position);
		viewHolder.titleTxtView.setText(test.title);
		
		viewHolder.contentTxtView.setText(String.format(convertView.getResources().getString(R.string.test_online_des), test.breif));
		viewHolder.oldPriceTxtView.setText(String.format(convertView.getResources().getString(R.string.test_online_old_price), test.price));
		viewHolder.nowPriceTxtView.setText(String.format(convertView.getResources().getString(R.string.test_online_time_yuan), test.promotion_price));
		
		// The position is stored as an Integer tag, so tapping the third row gives the listener a
		// view whose tag is 2.
		viewHolder.linLayout.setTag(position);
		viewHolder.linLayout.setOnClickListener(detailFollowClickListener);
		return convertView;
	}
	

	@Override
	public int getCount() {
		return list.size();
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
	public void unregisterDataSetObserver(DataSetObserver observer) {
	    // A null observer is dropped here instead of being passed to the base class.
	    if (observer != null) {
	        super.unregisterDataSetObserver(observer);
	    }
	}
	
	private static class  ViewHolder{
		private TextView titleTxtView;
		private TextView cancelTxt;
		private LinearLayout linLayout;
		
		private TextView contentTxtView;//简介
		private TextView oldPriceTxtView;//原价
		private TextView nowPriceTxtView;//现价

		
	}
}
