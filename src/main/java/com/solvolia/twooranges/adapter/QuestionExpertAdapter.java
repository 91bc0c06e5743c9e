/*
 * Fills a list of expert rows from a List of Expert beans: avatar, name, rank, description and two
 * prices. The constructor takes the image loader from the TwoOrangesApplication and keeps the
 * caller's list by reference, so getCount and getView read whatever it holds at draw time. getView
 * reuses recycled rows through a ViewHolder stored as the row tag. It also tags each info layout
 * with its position, so the single click listener passed in can tell rows apart.
 */
package com.solvolia.twooranges.adapter;

import android.app.Activity;
import android.content.res.Resources;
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

/**
 * 问诊，咨询专家adapter
 */
public class QuestionExpertAdapter extends BaseAdapter{
	
	private LayoutInflater layoutInflater;
	private List<Expert> list;
	private View.OnClickListener toQuestionClickListener;
	private ImageLoader imageLoader;
	
	public QuestionExpertAdapter(Activity activity,List<Expert> list,View.OnClickListener clickListener){
		
		// The cast means the activity's application must be a TwoOrangesApplication, or a
		// ClassCastException is thrown here.
		this.imageLoader = ((TwoOrangesApplication)activity.getApplication()).getImageLoader();
		this.layoutInflater = activity.getLayoutInflater();
		this.list = list;
		this.toQuestionClickListener = clickListener;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, and getItemId returns 0, so callers take the Expert
		// from their own list by index.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		// With no recycled row, inflate one and cache its child views in a ViewHolder set as the
		// row tag, so later binds skip findViewById.
		if (convertView == null) {
			convertView = this.layoutInflater.inflate(R.layout.adapter_question_expert, null);
			
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView)convertView.findViewById(R.id.adapter_question_expert_head_img);
			viewHolder.nameTxtView = (TextView)convertView.findViewById(R.id.adapter_question_expert_title);
			viewHolder.rankTxtView = (TextView)convertView.findViewById(R.id.adapter_question_expert_recommoned);
			viewHolder.infoTxtView = (TextView)convertView.findViewById(R.id.adapter_question_expert_des);
			viewHolder.oldPriceTxtView = (TextView)convertView.findViewById(R.id.adapter_question_expert_old_price);
			viewHolder.newPriceTxtView = (TextView)convertView.findViewById(R.id.adapter_question_expert_time);
			viewHolder.infoLayout = (LinearLayout)convertView.findViewById(R.id.adapter_question_expert_info_layout);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		Expert expert = this.list.get(position);
		//加载图片
		if (viewHolder.imageView.getTag() != null) {
			final String tag = viewHolder.imageView.getTag().toString();
			if (!tag.equals(expert.avatar)) {
				this.imageLoader.displayImage(expert.avatar, viewHolder.imageView, MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
			}
		}else {
			this.imageLoader.displayImage(expert.avatar, viewHolder.imageView, MethodUtil.GetDisplayImageOptions(R.drawable.default_headimg));
		}
		// Set after the check so the next bind of this view compares against the current avatar.
		viewHolder.imageView.setTag(expert.avatar);
		
		viewHolder.nameTxtView.setText(expert.name);
		Resources resources = convertView.getResources();
		viewHolder.rankTxtView.setText(String.format(resources.getString(R.string.test_online_recommended), expert.rank));
		
		// An empty description hides the line. The text is still set so a recycled row never keeps
		// an older description.
		viewHolder.infoTxtView.setVisibility(MethodUtil.isStringEmpty(expert.desc) ? View.GONE : View.VISIBLE);
		viewHolder.infoTxtView.setText(expert.desc);
		viewHolder.oldPriceTxtView.setText(String.format(resources.getString(R.string.test_online_old_price), expert.price));
		viewHolder.newPriceTxtView.setText(String.format(resources.getString(R.string.test_online_time_yuan), expert.promotion_price));
		
		// Rewritten on each bind because recycled layouts move between positions; a stale tag
		// would report the wrong row to the listener.
		viewHolder.infoLayout.setTag(Integer.valueOf(position));
		viewHolder.infoLayout.setOnClickListener(this.toQuestionClickListener);
		
		return convertView;
	}
	
	/**
	 * 只注销非空的observer
	 */
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// BaseAdapter passes this to a DataSetObservable that throws IllegalArgumentException for
		// null; here null is ignored instead.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	private static class ViewHolder{
		
		//头像显示
		private ImageView imageView;
		private TextView nameTxtView;
		private TextView rankTxtView;
		private TextView infoTxtView;
		private TextView oldPriceTxtView;
		private TextView newPriceTxtView;
		//内容布局
		private LinearLayout infoLayout;
	}

}
