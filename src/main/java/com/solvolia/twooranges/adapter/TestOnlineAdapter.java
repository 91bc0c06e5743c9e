/*
 * Fills the online test list with title, description, old and new price, rank and a follow label.
 * Two listeners from the constructor are attached per row: one to the to-test text and one to the
 * follow text. Both views are tagged with the row position so the listeners can find the Test. A
 * click anywhere on the row is forwarded to the to-test view, so it behaves like the go-to-test
 * button. The list is kept by reference and read at draw time.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.bean.Test;

import java.util.List;

/**
 * 在线测试adapter
 */
public class TestOnlineAdapter extends BaseAdapter{
	
	private LayoutInflater layoutInflater;
	private List<Test> list;
	private View.OnClickListener toTestClickListener;
	private View.OnClickListener addFollowClickListener;
	
	public TestOnlineAdapter(Activity activity,List<Test> list,View.OnClickListener clickListener,View.OnClickListener addFollowClickListener){
		
		this.layoutInflater = activity.getLayoutInflater();
		this.list = list;
		this.toTestClickListener = clickListener;
		this.addFollowClickListener = addFollowClickListener;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, and getItemId always 0; rows are identified by the position tags set in
		// getView.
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
			convertView = this.layoutInflater.inflate(R.layout.adapter_test_online, null);

			viewHolder = new ViewHolder();
			//标题
			viewHolder.titleTxtView = (TextView)convertView.findViewById(R.id.adapter_test_title);
			//内容
			viewHolder.contentTxtView = (TextView)convertView.findViewById(R.id.adapter_test_online_des);
			//原价格
			viewHolder.oldPriceTxtView = (TextView)convertView.findViewById(R.id.adapter_test_online_old_price);
			//现价格
			viewHolder.nowPriceTxtView = (TextView)convertView.findViewById(R.id.adapter_test_online_time);
			//点击关注
			viewHolder.FollowTxtView = (TextView)convertView.findViewById(R.id.adapter_test_online_add_follow);
			//推荐
			viewHolder.recommendTxtView = (TextView)convertView.findViewById(R.id.adapter_test_online_recommend);
			//去测试
			viewHolder.toTestTxtView = (TextView)convertView.findViewById(R.id.adapter_test_online_totest);
			//点击关注
			viewHolder.addFollowTxtView = (TextView)convertView.findViewById(R.id.adapter_test_online_add_follow);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		Test test = this.list.get(position);
		viewHolder.titleTxtView.setText(test.title);
		Resources resources = convertView.getResources();
		// Each value is placed into a string resource pattern; test.breif, for example, fills the
		// test_online_des pattern.
		viewHolder.contentTxtView.setText(String.format(resources.getString(R.string.test_online_des), test.breif));
		viewHolder.oldPriceTxtView.setText(String.format(resources.getString(R.string.test_online_old_price), test.price));
		viewHolder.nowPriceTxtView.setText(String.format(resources.getString(R.string.test_online_time_yuan), test.promotion_price));
		// A follow value of exactly "0" shows test_online_add_follow. Any other value shows
		// test_online_add_followed.
		viewHolder.FollowTxtView.setText((test.follow.equals("0") ? 
				convertView.getResources().getString(R.string.test_online_add_follow) 
				: convertView.getResources().getString(R.string.test_online_add_followed)));
		viewHolder.recommendTxtView.setText(String.format(resources.getString(R.string.test_online_recommended), test.rank));
		
		// Tags are rewritten on each bind because recycled views move between positions.
		viewHolder.toTestTxtView.setTag(Integer.valueOf(position));
		viewHolder.toTestTxtView.setOnClickListener(this.toTestClickListener);
		viewHolder.addFollowTxtView.setTag(Integer.valueOf(position));
		viewHolder.addFollowTxtView.setOnClickListener(this.addFollowClickListener);
		
		// A new listener is attached on every bind. It uses this bind's viewHolder, whose to-test
		// view carries the current position tag.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHolder.toTestTxtView.performClick();
			}
		});
		return convertView;
	}
	
	/**
	 * 只注销非空的observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored instead of reaching DataSetObservable, which throws for them.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	private static class ViewHolder{
		private TextView titleTxtView;
		private TextView contentTxtView;
		private TextView oldPriceTxtView;
		private TextView nowPriceTxtView;
		private TextView FollowTxtView;
		private TextView recommendTxtView;
		private TextView toTestTxtView;
		private TextView addFollowTxtView;
	}

}
