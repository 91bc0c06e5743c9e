/*
 * Shows four tabbed news lists in a ViewPager, each page a LoadMoreView wrapping a ListView, with
 * an endless image carousel as list header on the first three tabs. A load runs from
 * loadMoreViewDoFunction to a getDataOf* method to InformationManager, whose callback tags the
 * JSON with PAGE and MORE and hands it to the handler through MethodUtil.SetMessageToSend. The
 * handler routes it to onDataReadyForGetData on the UI thread. pageChooseTag is the shared state:
 * the item list, page counter, cached JSON string and LoadMoreView used for a reply are all picked
 * by it, so replies whose resType names another tab are dropped.
 */
package com.solvolia.twooranges.actFragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.information.InformationDetailActivity;
import com.solvolia.twooranges.adapter.InformationClassAdapter;
import com.solvolia.twooranges.adapter.InformationHotAdapter;
import com.solvolia.twooranges.bean.Information;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.InformationManager;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.ControlledViewPager;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**首页，资讯
 * 
 *
 */
public class MainInformationFragment extends Fragment {

	/**
	 * Tab header layouts; changeTabView styles the TextView that is each one's first child, and
	 * tabClickListener parses each one's view tag as the page index.
	 */
	private LinearLayout hotLayout,ideaLayout,classLayout,topicLayout;
	private ViewPager viewPager;
	/**
	 * Selected tab: 0 hot, 1 idea, 2 class, 3 topic. getListByTag, setPageByTag,
	 * getCurrentJsonArray and getCurrentLoadMoreView all switch on it, so it must be set before a
	 * reply for that tab is handled.
	 */
	private int pageChooseTag = 0;
	private LoadMoreView loadMoreView;
	
	/**
	 * Last first-page item array per tab, kept as a string; a first-page reply equal to it is not
	 * re-rendered while the list still has rows.
	 */
	private String hotJsonStr = null,ideaJsonStr = null,classJsonStr = null,topicJsonStr = null;
	
	/**
	 * What the handler treats as a usable reply; 20001 leads to the failure toast path and 20002
	 * to the generic request-error toast.
	 */
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	
	/**
	 * Last loaded page per tab; a load-more asks for this plus one, and setPageByTag stores the
	 * PAGE echoed back in the reply.
	 */
	private int pageOfHot = 1,pageOfIdea = 1,pageOfClass = 1,pageOfTopic = 1;
	private List<Information> listOfHot = new ArrayList<Information>();
	private List<Information> listOfIdea = new ArrayList<Information>();
	private List<Information> listOfClass = new ArrayList<Information>();
	private List<Information> listOfTopic = new ArrayList<Information>();
	
	/**
	 * Built without a Looper, so it runs on the thread that creates the fragment; every message
	 * closes the progress dialog before being routed.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressDialog.cancel();
			// A reply that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			case 20002:
				onDataReadyForErrorMessage();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_information_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView calls getView(), which only returns the layout after onCreateView, so view
		// setup happens here.
		initView();
	}
	
	private void initView() {
		hotLayout = (LinearLayout) getView().findViewById(R.id.information_top_tab_hot_layout);
		ideaLayout = (LinearLayout) getView().findViewById(R.id.information_top_tab_idea_layout);
		classLayout = (LinearLayout) getView().findViewById(R.id.information_top_tab_class_layout);
		topicLayout = (LinearLayout) getView().findViewById(R.id.information_top_tab_topic_layout);
		viewPager = (ViewPager) getView().findViewById(R.id.information_viewpager);
		
		setViewClickListener();
		initViewPager();
	}
	
	private void setViewClickListener() {
		hotLayout.setOnClickListener(tabClickListener);
		ideaLayout.setOnClickListener(tabClickListener);
		classLayout.setOnClickListener(tabClickListener);
		topicLayout.setOnClickListener(tabClickListener);
	}
	
	private View.OnClickListener tabClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// -1 marks a missing or non-numeric tag; clicking the selected tab does nothing,
			// otherwise onPageSelected runs changeTabView for the new page.
			int tag = -1;
			try {
				tag = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(tag != -1) {
				if(tag != pageChooseTag) {
					viewPager.setCurrentItem(tag);
				}
			}
		}
	};
	
	private View.OnClickListener hotDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			// The tag is an index into the selected tab's list (carousel pages set position % 3),
			// so an index past the list end, e.g. carousel slot 2 with only 2 items, is ignored.
			int selectTag = -1;
			try {
				selectTag = Integer.parseInt(paramView.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(selectTag != -1) {
				if(selectTag < getListByTag().size()) {
					Information infor = getListByTag().get(selectTag);
					Intent intent = new Intent(getActivity(), InformationDetailActivity.class);
					intent.putExtra("INFORMATION", infor);
					// The topic tab (3) leaves type_text as it came from the JSON.
					if(pageChooseTag == 0) {
						infor.type_text = getString(R.string.information_tab_hot);
					}else if(pageChooseTag == 1) {
						infor.type_text = getString(R.string.information_tab_idea);
					}else if(pageChooseTag == 2) {
						infor.type_text = getString(R.string.information_tab_class);
					}
					startActivity(intent);
				}
			}
		}
	};
	
	private void changeTabView(int select_tag) {
		// Set first, because the list, view and data lookups below all depend on it.
		pageChooseTag = select_tag;
		TextView textViewHot = (TextView) hotLayout.getChildAt(0);
		TextView textViewIdea = (TextView) ideaLayout.getChildAt(0);
		TextView textViewClass = (TextView) classLayout.getChildAt(0);
		TextView textViewTopic = (TextView) topicLayout.getChildAt(0);
		
		textViewHot.setBackgroundResource(select_tag == 0 ? 
				R.drawable.infor_tab_orange_bg_select : R.color.color_transparent);
		textViewIdea.setBackgroundResource(select_tag == 1 ? 
				R.drawable.infor_tab_orange_bg_select : R.color.color_transparent);
		textViewClass.setBackgroundResource(select_tag == 2 ? 
				R.drawable.infor_tab_orange_bg_select : R.color.color_transparent);
		textViewTopic.setBackgroundResource(select_tag == 3 ? 
				R.drawable.infor_tab_orange_bg_select : R.color.color_transparent);
		
		textViewHot.setTextAppearance(getActivity(), select_tag == 0 ? 
				R.style.text_style_font16_white : R.style.text_style_font16_reg_info_black);
		textViewIdea.setTextAppearance(getActivity(), select_tag == 1 ? 
				R.style.text_style_font16_white : R.style.text_style_font16_reg_info_black);
		textViewClass.setTextAppearance(getActivity(), select_tag == 2 ?
				R.style.text_style_font16_white : R.style.text_style_font16_reg_info_black);
		textViewTopic.setTextAppearance(getActivity(), select_tag == 3 ? 
				R.style.text_style_font16_white : R.style.text_style_font16_reg_info_black);
		
		// The page is found by the id instantiateItem gave it, which equals its position.
		ListView listView = (ListView) viewPager.findViewById(pageChooseTag).findViewById(R.id.information_tab_view_list);
		int listSize = listView.getCount();
		if(listSize == 0) {		// 列表为空时加载数据（允许使用缓存）
			loadMoreViewDoFunction(select_tag, false, true);
		}
		
	}
	
	/**
	 * The first data load for the starting tab comes from onResume, which loads whatever
	 * pageChooseTag holds.
	 */
	private void initViewPager(){
		viewPager.setAdapter(new MainViewPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				changeTabView(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int position) {
			}
		});
		viewPager.setCurrentItem(0);
	}
	
	/**
	 * position is already reduced to 0..2 by position % 3; it lights one of three dots and shows
	 * that item's title.
	 */
	private void changeCircleByPosition(int position,View rel_layout) {
		ImageView imgCirclePage1 = (ImageView) rel_layout.findViewById(R.id.fragment_infor_hot_idea_page1_circle_img);
		ImageView imgCirclePage2 = (ImageView) rel_layout.findViewById(R.id.fragment_infor_hot_idea_page2_circle_img);
		ImageView imgCirclePage3 = (ImageView) rel_layout.findViewById(R.id.fragment_infor_hot_idea_page3_circle_img);
		imgCirclePage1.setBackgroundResource(position == 0 ? R.drawable.room_circle_orange_bg : R.drawable.room_circle_trans_bg);
		imgCirclePage2.setBackgroundResource(position == 1 ? R.drawable.room_circle_orange_bg : R.drawable.room_circle_trans_bg);
		imgCirclePage3.setBackgroundResource(position == 2 ? R.drawable.room_circle_orange_bg : R.drawable.room_circle_trans_bg);
		
		TextView hotTxtView = (TextView) rel_layout.findViewById(R.id.fragment_infor_hot_txt);
		// A tab with fewer than 3 items leaves the title of a missing item empty.
		hotTxtView.setText(position < getListByTag().size() ? getListByTag().get(position).title : "");
	}
	
	
	private void getDataOfHot(boolean isLoadMore,boolean get_cache_Information){
		// Refresh always asks for page 1; load-more asks for the next page, e.g. pageOfHot 2 gives
		// 3.
		int pageNo = !isLoadMore ? 1 : pageOfHot + 1;
		InformationManager inforManager = new InformationManager();
		inforManager.get_DataOfHot(pageNo,new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject jsonObj) {
						try {
							// PAGE and MORE ride along in the reply so onDataReadyForGetData knows
							// which page arrived and whether to append or replace.
							jsonObj.put("PAGE", pageNo);
							jsonObj.put("MORE", isLoadMore);
						} catch (Exception e) {
							e.printStackTrace();
						}
						MethodUtil.SetMessageToSend(getActivity(), "item", "", jsonObj,
								handler, 0, GET_RESPONSE_DATA_SUCCESS);
					}
					@Override
					public void handleError(int requestCode) {
						// When cached data was allowed the failure stays silent; otherwise an
						// error toast follows.
						if(!get_cache_Information){
							handler.sendEmptyMessage(20002);
						}
					}
		},getActivity(),isLoadMore ? false : get_cache_Information);
	}
	
	private void getDataOfIdea(boolean isLoadMore,boolean get_cache_Information){
		// Same flow as getDataOfHot for tab 1, with pageOfIdea as the counter.
		int pageNo = !isLoadMore ? 1 : pageOfIdea + 1;
		InformationManager inforManager = new InformationManager();
		inforManager.get_DataOfIdea(pageNo,new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject jsonObj) {
						try {
							jsonObj.put("PAGE", pageNo);
							jsonObj.put("MORE", isLoadMore);
						} catch (Exception e) {
							e.printStackTrace();
						}
						MethodUtil.SetMessageToSend(getActivity(), "item", "", jsonObj,
								handler, 1, GET_RESPONSE_DATA_SUCCESS);
					}
					@Override
					public void handleError(int requestCode) {
						if(!get_cache_Information){
							handler.sendEmptyMessage(20002);
						}
					}
		},getActivity(),isLoadMore ? false : get_cache_Information);
	}
	
	private void getDataOfClass(boolean isLoadMore,boolean get_cache_Information){
		// Same flow as getDataOfHot for tab 2, with pageOfClass as the counter.
		int pageNo = !isLoadMore ? 1 : pageOfClass + 1;
		InformationManager inforManager = new InformationManager();
		inforManager.get_DataOfClass(pageNo,new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject jsonObj) {
						try {
							jsonObj.put("PAGE", pageNo);
							jsonObj.put("MORE", isLoadMore);
						} catch (Exception e) {
							e.printStackTrace();
						}
						MethodUtil.SetMessageToSend(getActivity(), "item", "", jsonObj,
								handler, 2, GET_RESPONSE_DATA_SUCCESS);
					}
					@Override
					public void handleError(int requestCode) {
						if(!get_cache_Information){
							handler.sendEmptyMessage(20002);
						}
					}
		},getActivity(),isLoadMore ? false : get_cache_Information);
	}
	
	private void getDataOfTopic(boolean isLoadMore,boolean get_cache_Information){
		// Same flow as getDataOfHot for tab 3, with pageOfTopic as the counter.
		int pageNo = !isLoadMore ? 1 : pageOfTopic + 1;
		InformationManager inforManager = new InformationManager();
		inforManager.get_DataOfTopic(pageNo,new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject jsonObj) {
						try {
							jsonObj.put("PAGE", pageNo);
							jsonObj.put("MORE", isLoadMore);
						} catch (Exception e) {
							e.printStackTrace();
						}
						MethodUtil.SetMessageToSend(getActivity(), "item", "", jsonObj,
								handler, 3, GET_RESPONSE_DATA_SUCCESS);
					}
					@Override
					public void handleError(int requestCode) {
						if(!get_cache_Information){
							handler.sendEmptyMessage(20002);
						}
					}
		},getActivity(),isLoadMore ? false : get_cache_Information);
	}
	
	private void onDataReadyForProcessData(final Object data) {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject jsonDataObj = (JSONObject) data;
				// resType is compared with pageChooseTag next, to tell which tab the reply is for.
				int type = jsonDataObj.optInt("resType");
				onDataReadyForGetData(jsonDataObj,type);
			}
		});
	}
	
	
	private void onDataReadyForGetData(JSONObject informationObj,int type) {
		// A reply for a tab the user has already left, e.g. a hot-tab reply after switching to
		// topic, is dropped.
		if(type != pageChooseTag){
			return;
		}
		JSONArray informationArr = informationObj.optJSONArray("item");
		boolean isNeedAdd = false;
		if(informationObj != null){
			isNeedAdd = informationObj.optBoolean("MORE", false);
		}
		int totalSize = informationObj.optInt("total", 0);
		
		loadMoreView = getCurrentLoadMoreView();
		// A missing item array ends loading; the failure toast shows only for a first-page load,
		// not a load-more.
		if(informationArr == null) {	// 返回结果失败
			if(!isNeedAdd){
				MethodUtil.showToast(getActivity(), 
						getString(R.string.infor_list_return_failed));
			}
			loadMoreView.setMore(1, 1);
			loadMoreView.updateFootLayout();
			return;
		}else{
			if(!isNeedAdd) {
				String jsonStr = getCurrentJsonArray();
				if(jsonStr != null){
					// An unchanged first page with rows already shown is left as is, so repeated
					// onResume reloads don't rebuild the list.
					if(jsonStr.equals(informationArr.toString())){
						int listSize = loadMoreView.getListViewOfMoreView().getCount();
						if(listSize != 0){
							return;
						}
					}
				}
				setCurrentJsonArray(informationArr.toString());
				// A first-page reply replaces the list; a load-more reply keeps it and appends.
				getListByTag().clear();
			}
		}
		setPageByTag(informationObj.optInt("PAGE"));
		for(int i=0;i < informationArr.length();i++){
			JSONObject jsonObj = informationArr.optJSONObject(i);
			if(jsonObj != null){
				Information information = new Information(jsonObj);
				getListByTag().add(information);
			}
		}
		// Passes 1000 while total exceeds the rows loaded, else 1; e.g. total 25 with 20 loaded
		// gives 1000, with 25 loaded gives 1.
		loadMoreView.setMore(totalSize > getListByTag().size() ? 1000 : 
			1, loadMoreView.getCurPageNo());
		// initDataToShow relies on loadMoreView having been refreshed above for the current tab.
		initDataToShow(isNeedAdd);
	}
	
	private void onDataReadyForFailedMessage(final Object data) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				if (loadMoreView != null) {
					loadMoreView.loadMoreComplete();
				}
				// A non-empty text is replaced by a localized message, "load failed" if rows
				// exist, "return failed" if the list is empty; an empty text shows no toast.
				String tip = data.toString();
				if (tip.length() > 0) {
					if (getListByTag().size() > 0) {
						tip = getString(R.string.infor_list_load_failed);
					} else {
						tip = getString(R.string.infor_list_return_failed);
					}
				}
				if (tip.length() > 0)
					MethodUtil.showToast(getActivity(), tip);
			}
		});
	}
	
	private void onDataReadyForErrorMessage() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				if (loadMoreView != null) {
					loadMoreView.loadMoreComplete();
				}
				MethodUtil.showToast(getActivity(),
						getResources().getString(R.string.request_error));
			}
		});
	}
	
	/**
	 * Four outer pages, one per tab.
	 */
	class MainViewPagerAdapter extends PagerAdapter {
		
		public MainViewPagerAdapter() {
		}
		
		@Override
		public int getCount() {
			return 4;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View rel_layout = LayoutInflater.from(getActivity()).inflate(R.layout.information_view, null);
			// Giving each page an id equal to its position lets
			// viewPager.findViewById(pageChooseTag) find the selected tab's page.
			rel_layout.setId(position);
			try {
				((ViewPager) container).addView(rel_layout,0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rel_layout;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	private List<Information> getListByTag(){
		// Any tag other than 0, 1 or 2 selects the topic list.
		return pageChooseTag == 0 ? listOfHot : (
				pageChooseTag == 1 ? listOfIdea : (pageChooseTag == 2 ? listOfClass : listOfTopic ) );
	}
	
	/**
	 * Tags outside 0..3 store nothing.
	 */
	private void setPageByTag(int pageTemp){
		if(pageChooseTag == 0){
			pageOfHot = pageTemp;
		}else if(pageChooseTag == 1){
			pageOfIdea = pageTemp;
		}else if(pageChooseTag == 2){
			pageOfClass = pageTemp;
		}else if(pageChooseTag == 3){
			pageOfTopic = pageTemp;
		}
	}
	
	//初始化数据到layout中显示
	private void initDataToShow(boolean need_add) {
		// Append mode reuses the list's current adapter; otherwise a new adapter is built and set.
		ListView listView = (ListView) viewPager.findViewById(pageChooseTag).findViewById(R.id.information_tab_view_list);
		BaseAdapter adapter = null;
		List<Information> listTemp = getListByTag();
		if (need_add) {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter instanceof BaseAdapter) {
				adapter = (BaseAdapter) listAdapter;
			}
		} else {
			// Tabs 0..2 use InformationHotAdapter with the shared detail click listener; the topic
			// tab uses InformationClassAdapter.
			if (pageChooseTag < 3) {
				adapter = new InformationHotAdapter(getActivity(),pageChooseTag,listTemp,hotDetailClickListener);
			} else {
				adapter = new InformationClassAdapter(getActivity(),
						listTemp);
			}
			// The carousel header is added only once per list, so repeated refreshes don't stack
			// headers.
			if (pageChooseTag < 3 && listView.getHeaderViewsCount() == 0) {
				listView.addHeaderView(setListHeadView());
			}
			loadMoreView.setRefreshListioner(new loadMoreListener());
			listView.setAdapter(adapter);
		}
		loadMoreView.updateFootLayout();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取当前页对应的LoadMoreView
	 */
	private LoadMoreView getCurrentLoadMoreView(){
		// Null before initView has found the pager.
		if(viewPager == null){
			return null;
		}
		return (LoadMoreView) viewPager.findViewById(pageChooseTag).findViewById(R.id.information_tab_view_loadmoreview);
	}
	
	/**
	 * 按页签加载对应的数据
	 */
	private void loadMoreViewDoFunction(int pageTag,boolean need_add,boolean get_cache_Information){
		// Any tag other than 0, 1 or 2 loads the topic tab.
		if(pageTag == 0){
			getDataOfHot(need_add, get_cache_Information);
		}else if(pageTag == 1){
			getDataOfIdea(need_add, get_cache_Information);
		}else if(pageTag == 2){
			getDataOfClass(need_add, get_cache_Information);
		}else{
			getDataOfTopic(need_add, get_cache_Information);
		}
	}
	
	//设置listview的头（ViewPager）
	private View setListHeadView() {
		final RelativeLayout rel_layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.information_listview_top_viewpager, null);
		ControlledViewPager pageViewPager = (ControlledViewPager) rel_layout.findViewById(R.id.fragment_infor_hot_idea_viewpager);
		pageViewPager.setAdapter(new ViewPagerAdapter());
		pageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Endless positions map onto three dots by position % 3.
				changeCircleByPosition(position % 3, rel_layout);
			}
		});
		// 30000 % 3 is 0, so the carousel opens on item 0 with room to swipe both ways.
		pageViewPager.setCurrentItem(30000);
		
		//设置图片高度
		final int[] screen_sizes = MethodUtil.getPhoneWindowParameter(false, getActivity(), viewPager);
		int screen_width = screen_sizes[0];
		int pageRel_height = 0;
		// Keeps a 557:260 width-to-height ratio with integer division, e.g. width 1080 gives
		// 280800 / 557 = 504.
		pageRel_height = screen_width * 260 / 557;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pageViewPager.getLayoutParams();
		layoutParams.height = pageRel_height;
		pageViewPager.setLayoutParams(layoutParams);
		
		return rel_layout;
	}
	
	/**
	 * Feeds the header carousel from the selected tab's list.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		public ViewPagerAdapter() {
		}
		@Override
		public int getCount() {
			// Endless paging. Pages map to items through position % 3; a page whose item is
			// missing stays blank.
			return Integer.MAX_VALUE;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// A slot past the list end gets no image URL and stays blank.
			String image = position % 3 < getListByTag().size() ? getListByTag().get(position % 3).image : null;
			if(!MethodUtil.isStringEmpty(image)){
				((TwoOrangesApplication) getActivity().getApplication()).getImageLoader().displayImage(
						image, imageView, MethodUtil.GetDisplayImageOptions(0));
			}
			
			// hotDetailClickListener reads this tag as the list index to open.
			imageView.setTag(position % 3);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(hotDetailClickListener);
			
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			try {
				((ViewPager) container).addView(imageView, 0,layoutParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return imageView;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	private class loadMoreListener implements LoadMoreView.OnRefreshListioner {
		
		@Override
		public void loadMore() {
			// Load-more always asks for the next page and never reads the cache.
			loadMoreViewDoFunction(pageChooseTag, true, false);
		}
	}
	
	/**
	 * Reads the stored first-page string for the selected tab; a tag outside 0..3 gives null.
	 */
	private String getCurrentJsonArray(){
		String jsonStr = null;
		switch (pageChooseTag) {
		case 0:
			jsonStr = hotJsonStr;
			break;
		case 1:
			jsonStr = ideaJsonStr;
			break;
		case 2:
			jsonStr = classJsonStr;
			break;
		case 3:
			jsonStr = topicJsonStr;
			break;
		}
		return jsonStr;
	}
	
	/**
	 * Stores the string for the selected tab; a tag outside 0..3 stores nothing.
	 */
	private void setCurrentJsonArray(String setStr){
		switch (pageChooseTag) {
		case 0:
			hotJsonStr = setStr;
			break;
		case 1:
			ideaJsonStr = setStr;
			break;
		case 2:
			classJsonStr = setStr;
			break;
		case 3:
			topicJsonStr = setStr;
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the selected tab's first page from the network on each resume; an unchanged
		// reply is skipped if rows are already shown.
		loadMoreViewDoFunction(pageChooseTag, false, false);
	}
	
}
