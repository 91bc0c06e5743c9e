/*
 * Shows a flat list of commodities as a grid with two items per row, so each adapter row maps to a
 * pair of list indexes. getCount rounds the list size up to whole rows, and getView binds a row
 * view, looking up its left and right items through getDataByIndex. Each half of a row is tagged
 * with its absolute list index and wired to one shared click listener, which can read that tag to
 * find the tapped commodity. Row views are recycled through a ViewHolder kept in the view's tag.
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
import com.solvolia.twooranges.bean.Commodity;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;

import java.util.ArrayList;

public class OrangeStoreAdapter extends BaseAdapter {
	
	/**
	 * Items per row; getCount and getView both rely on it to convert between row positions and
	 * list indexes.
	 */
	private final int ROW_NUM = 2;
	private LayoutInflater layoutInflater;
	private ArrayList<Commodity> list;
	private View.OnClickListener detailClickListener;
	
	private static final String TAG = "adapter_orange_storeAdapter";
	
	/**
	 * Keeps the caller's list and listener; the same listener handles clicks on both halves of
	 * every row.
	 */
	public OrangeStoreAdapter(Activity act,ArrayList<Commodity> list,View.OnClickListener detailClickListener){
		this.layoutInflater = act.getLayoutInflater();
		this.list = list;
		this.detailClickListener = detailClickListener;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Commodity commodityLeft,commodityRight;
		ViewHolder viewHolder;
		// Child lookups run only when a new row is inflated; a recycled view brings its holder
		// back through its tag.
		if (convertView == null){
			convertView = layoutInflater.inflate(R.layout.adapter_orange_store, null);
			viewHolder = new ViewHolder();
			viewHolder.titleLeftTextView = (TextView) convertView.findViewById(R.id.adapter_orange_store_view_left_title);
			viewHolder.titleRightTextView = (TextView) convertView.findViewById(R.id.adapter_orange_store_view_right_title);
			viewHolder.priceOfOrangeLeftTextView = (TextView) convertView.findViewById(R.id.adapter_orange_store_left_price_orange);
			viewHolder.priceOfOrangeRightTextView = (TextView) convertView.findViewById(R.id.adapter_orange_store_right_price_orange);
			viewHolder.priceOfYuanLeftTextView = (TextView) convertView.findViewById(R.id.adapter_orange_store_left_price_yuan);
			viewHolder.priceOfYuanRightTextView = (TextView) convertView.findViewById(R.id.adapter_orange_store_right_price_yuan);
			viewHolder.imgLeftView = (ImageView) convertView.findViewById(R.id.adapter_orange_store_view_left_imgview);
			viewHolder.imgRightView = (ImageView) convertView.findViewById(R.id.adapter_orange_store_view_right_imgview);
			viewHolder.left_LinearLayout = (LinearLayout) convertView.findViewById(R.id.adapter_orange_store_left_lin);
			viewHolder.right_LinearLayout = (LinearLayout) convertView.findViewById(R.id.adapter_orange_store_right_lin);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try{
			if( list != null && list.size() > 0 ){
				// Index of this row's left item, so row 2 covers list indexes 4 and 5.
				int position_Num = position*ROW_NUM;
				// Paddings of 11 dp and 15 dp are converted to pixels for the current screen
				// density.
				int normal_padding = MethodUtil.dip2px(convertView.getContext(), 11);
				int negative_padding = MethodUtil.dip2px(convertView.getContext(), 15);

				// When padding is reset, the top is 15 dp and the sides 11 dp. The bottom is 15 dp
				// only if the left item is the last element: with 5 items, row 2 has position_Num
				// 4, which equals size-1. Otherwise the bottom is 0.
				if ((position_Num == (list.size()-1)&&convertView.getPaddingBottom()!=negative_padding) || (position != list.size() && convertView.getPaddingBottom() != 0)) {
					convertView.setPadding(normal_padding, negative_padding, normal_padding, position_Num == (list.size()-1) ? negative_padding : 0);
				}
											
				commodityLeft = getDataByIndex(position_Num);
				if ( commodityLeft != null ){
					viewHolder.left_LinearLayout.setOnClickListener(detailClickListener);
					// The tag holds the absolute list index, so the listener can map the clicked
					// view to a commodity.
					viewHolder.left_LinearLayout.setTag(position * ROW_NUM);
				}

				commodityRight = getDataByIndex(position_Num + 1);
				if ( commodityRight != null ){
					viewHolder.right_LinearLayout.setVisibility(View.VISIBLE);
					viewHolder.right_LinearLayout.setOnClickListener(detailClickListener);
					viewHolder.right_LinearLayout.setTag(position * ROW_NUM + 1);
				}else{
					viewHolder.right_LinearLayout.setVisibility(View.INVISIBLE);
					viewHolder.right_LinearLayout.setOnClickListener(null);
					viewHolder.right_LinearLayout.setTag(null);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			CLog.error(TAG, "Exception");
		}
		return convertView;
	}
	
	/**
	 * Returns null for indexes past the end instead of throwing; this is how getView detects a
	 * missing right item.
	 */
	private Commodity getDataByIndex(int index){
		Commodity commodity = null;
		if( list != null && list.size() > index ){
			commodity = list.get(index);
		}
		return commodity;
	}

	@Override
	public int getCount() {
		synchronized (list) {
			if (list!=null) {
				int temp = 0;
				// Rounds the count up: 5 items give 2 full rows plus a remainder of 1, so 3 rows,
				// while 4 items give 2.
				int num = list.size() / ROW_NUM;
				int mm = list.size() % ROW_NUM;
				if (mm!=0) {
					temp=1;
					num+=temp;
				}
				return num;
			}else{
				return 0;
			}
		}
	}

	@Override
	public Object getItem(int index) {
		// Items are reached through the index tags set in getView rather than through getItem.
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}
	
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is skipped rather than passed to the base class.
        if (observer != null) {       	
            super.unregisterDataSetObserver(observer);
        }
    }
	
	/**
	 * Caches one row's child views, so findViewById runs once per inflated row rather than on
	 * every bind.
	 */
	private static class ViewHolder{
		private TextView titleLeftTextView;
		private TextView titleRightTextView;
		private TextView priceOfOrangeLeftTextView;
		private TextView priceOfOrangeRightTextView;
		private TextView priceOfYuanLeftTextView;
		private TextView priceOfYuanRightTextView;
		private ImageView imgLeftView;
		private ImageView imgRightView;
		private LinearLayout left_LinearLayout;
		private LinearLayout right_LinearLayout;
	}
}
