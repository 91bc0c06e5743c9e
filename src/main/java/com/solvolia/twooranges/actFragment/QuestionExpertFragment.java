/*
 * Shows a paged, filterable list of experts or scholars and opens a detail screen when an entry is
 * tapped. initView, run from onActivityCreated, binds the filter tabs, builds three drop-down
 * popups (province, grade, sort order), wires the LoadMoreView and its adapter over
 * expertOrScholarlist, and requests page one. Each request goes through QuestionManager, and its
 * callback tags the JSON with PAGE and MORE. It then hands the JSON through
 * MethodUtil.SetMessageToSend to handler, whose switch on msg.what routes it to the data path or
 * to one of the failure paths. The filter fields gradeNo, rankNo and provinceNo and the page
 * counter are shared by the popup handlers, the request builder and the response handler.
 */
package com.solvolia.twooranges.actFragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.adapter.QuestionExpertAdapter;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.QuestionManager;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The HandlerLeak lint warning is suppressed because handler is an anonymous inner Handler that
 * keeps a reference back to this fragment.
 */
@SuppressLint("HandlerLeak")
public class QuestionExpertFragment extends Fragment {
	/**
	 * Message code that handler maps to onDataReadyForProcessData; it is passed to
	 * MethodUtil.SetMessageToSend for each successful response.
	 */
	private static final int Get_Response_Data_Success = 10011;

	/**
	 * true selects experts, showing the grade filter and hiding the province filter; false selects
	 * scholars with the opposite. The flag is also sent with every request and to
	 * ExpertDetailActivity.
	 */
	private boolean isQuestionExpertOrScholar = true; 
	
	private LoadMoreView loadMoreView;
	private RelativeLayout provinceLayoutView;
	private RelativeLayout gradeLayoutView;
	private LinearLayout orderLayoutView;
	private TextView provinceTxtView;
	private TextView gradeTxtView;
	private TextView orderTxtView;

	/**
	 * These filter values go with each request; null and -1 are the defaults that
	 * setIsQuestionExpertOrScholar restores. provinceNo holds the tapped province's label text,
	 * while gradeNo and rankNo hold the numeric tag of the tapped entry.
	 */
	private String provinceNo = null;
	private int gradeNo = -1;
	private int rankNo = -1;
	/**
	 * Page number of the last successful response, read back from its PAGE field; a load-more asks
	 * for page + 1, and any other load asks for page 1.
	 */
	private int page = 1;

	/**
	 * Each popup is created once by its showOrDismiss method and then reused; PopupWindowClick
	 * reads isShowing on all three, so each must exist before any entry is tapped.
	 */
	private PopupWindow popupWindowForGrade;
	private PopupWindow popupWindowForProvince;
	private PopupWindow popupWindowForRank;
	
	/**
	 * String form of the last first-page item array; a new first page with identical text is
	 * ignored while the list already has rows.
	 */
	private String jsonStr = null;
	/**
	 * Backing list shared with QuestionExpertAdapter and indexed by toQuestionClickListener; it is
	 * only changed in place, so the adapter keeps seeing it after clear and add.
	 */
	private List<Expert> expertOrScholarlist = new ArrayList<Expert>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_question_expert, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView needs getView(), which onCreateView has already produced by this point.
		initView();
	}

	private void initView() {
		this.provinceLayoutView = (RelativeLayout) getView().findViewById(R.id.question_expert_top_tab_province_layout);
		this.gradeLayoutView = (RelativeLayout) getView().findViewById(R.id.question_expert_top_tab_choose_grade_layout);
		this.orderLayoutView = (LinearLayout) getView().findViewById(R.id.question_expert_top_tab_order_layout);
		this.provinceTxtView = (TextView) getView().findViewById(R.id.question_expert_top_tab_province_txt);
		this.gradeTxtView = (TextView) getView().findViewById(R.id.question_expert_top_tab_choose_grade_txt);
		this.orderTxtView = (TextView) getView().findViewById(R.id.question_expert_top_tab_order_txt);
		
		// Called with false to build the three popups now without showing them, so the isShowing
		// checks in PopupWindowClick never meet a null popup.
		showOrDismissPopWindowForGrade(false);
		showOrDismissPopWindowForProvince(false);
		showOrDismissPopWindowForRank(false);
		
		this.loadMoreView = (LoadMoreView) getView().findViewById(R.id.question_expert_view_loadmoreview);
		
		//设置各控件的点击跳转事件
		setViewClickListener();
		
		//设置ListView的Item数据
		setListAndAdapter();
		
		// 隐藏控件
		this.provinceLayoutView.setVisibility(isQuestionExpertOrScholar?View.GONE:View.VISIBLE);
		this.gradeLayoutView.setVisibility(isQuestionExpertOrScholar?View.VISIBLE:View.GONE);
		
		//默认获取全部 专家
		get_ExpertOrScholarList(false, true);
	}

	/**
	 * Each filter tab toggles its own popup: a tap shows it below the tab, and a tap while it is
	 * open dismisses it.
	 */
	private void setViewClickListener(){
		this.provinceLayoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForProvince(true);
			}
		});
		
		this.gradeLayoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForGrade(true);
			}
		});
		
		this.orderLayoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForRank(true);
			}
		});
	}
	
	private void setListAndAdapter(){
		// The adapter reads expertOrScholarlist directly and sends item taps to
		// toQuestionClickListener; loadMoreListener fetches the next page when LoadMoreView asks
		// for more.
		this.loadMoreView.setRefreshListioner(new loadMoreListener());
		QuestionExpertAdapter adapter = new QuestionExpertAdapter(getActivity(), expertOrScholarlist, toQuestionClickListener);
		this.loadMoreView.getListViewOfMoreView().setAdapter(adapter);
	}
	
	/**
	 * 切换专家/学者列表，并恢复默认筛选条件
	 * @param isQuestionExpertOrScholar
	 */
	public void setIsQuestionExpertOrScholar(boolean isQuestionExpertOrScholar){
		// Filters are reset even before the view exists; in that case initView later applies the
		// visibility and makes the first request itself.
		this.isQuestionExpertOrScholar = isQuestionExpertOrScholar;
		//恢复默认数据
		gradeNo = -1; provinceNo = null; rankNo = -1;
		//隐藏/显示 省份选择布局 / 年级选择布局
		if(this.provinceLayoutView != null){
			// A non-null provinceLayoutView means initView has run, so the other views and all
			// three popups exist as well.
			this.provinceLayoutView.setVisibility(isQuestionExpertOrScholar?View.GONE:View.VISIBLE);
			this.gradeLayoutView.setVisibility(isQuestionExpertOrScholar?View.VISIBLE:View.GONE);
			//将上次的选择恢复成默认
			provinceTxtView.setText(R.string.ask_expert_province);
			gradeTxtView.setText(R.string.ask_expert_choose_grade);
			orderTxtView.setText(R.string.ask_expert_order);
			//滚动ListView
			loadMoreView.getListViewOfMoreView().smoothScrollByOffset(0);
			//更新列表内容
			get_ExpertOrScholarList(false, true);
		}
	}

  /**
   * 提问各个专家
   */
  private View.OnClickListener toQuestionClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The tapped view's tag is read as the list position; a missing or non-numeric tag leaves
      // pos at -1 and nothing happens.
      int pos = -1;
      try{pos = Integer.parseInt(v.getTag().toString());}catch(Exception e){e.printStackTrace();}
      if(pos != -1){
        // Example: tag "3" opens the detail screen for expertOrScholarlist.get(3), passing the
        // current expert/scholar flag along with it.
        Expert expert = expertOrScholarlist.get(pos);
        Intent intent = new Intent(getActivity(), ExpertDetailActivity.class);
        intent.putExtra("ISEXPERTORSCHOLAR", isQuestionExpertOrScholar);
        intent.putExtra("EXPERT", expert);
        getActivity().startActivity(intent);
      }
    }
  };
	
	/**
	 * 显示/隐藏 省份选择布局
	 */
	private void showOrDismissPopWindowForProvince(boolean isShow){
		// The popup is built only on the first call; later calls reuse the same window and
		// listeners.
		if(popupWindowForProvince == null){
      View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_module_province_list, null);
      //宽度：布局总宽的一半; 高度：205DIP
      int width = MethodUtil.getLayoutWidth(getActivity())/2;
      popupWindowForProvince = new PopupWindow(contentView, width, MethodUtil.dip2px(getActivity(), 205));
      // A non-null background combined with focusability lets a touch outside the popup or the
      // back key dismiss it.
      popupWindowForProvince.setBackgroundDrawable(new BitmapDrawable());
      popupWindowForProvince.setFocusable(true);

      TextView province0Txt = (TextView) contentView.findViewById(R.id.popup_province_0_txt);
      TextView province1Txt = (TextView) contentView.findViewById(R.id.popup_province_1_txt);
      TextView province2Txt = (TextView) contentView.findViewById(R.id.popup_province_2_txt);
      TextView province3Txt = (TextView) contentView.findViewById(R.id.popup_province_3_txt);
      TextView province4Txt = (TextView) contentView.findViewById(R.id.popup_province_4_txt);
      TextView province5Txt = (TextView) contentView.findViewById(R.id.popup_province_5_txt);
      TextView province6Txt = (TextView) contentView.findViewById(R.id.popup_province_6_txt);
      TextView province7Txt = (TextView) contentView.findViewById(R.id.popup_province_7_txt);
      TextView province8Txt = (TextView) contentView.findViewById(R.id.popup_province_8_txt);
      TextView province9Txt = (TextView) contentView.findViewById(R.id.popup_province_9_txt);
      TextView province10Txt = (TextView) contentView.findViewById(R.id.popup_province_10_txt);
      TextView province11Txt = (TextView) contentView.findViewById(R.id.popup_province_11_txt);
      TextView province12Txt = (TextView) contentView.findViewById(R.id.popup_province_12_txt);
      TextView province13Txt = (TextView) contentView.findViewById(R.id.popup_province_13_txt);
      TextView province14Txt = (TextView) contentView.findViewById(R.id.popup_province_14_txt);
      TextView province15Txt = (TextView) contentView.findViewById(R.id.popup_province_15_txt);
      TextView province16Txt = (TextView) contentView.findViewById(R.id.popup_province_16_txt);
      TextView province17Txt = (TextView) contentView.findViewById(R.id.popup_province_17_txt);
      TextView province18Txt = (TextView) contentView.findViewById(R.id.popup_province_18_txt);
      TextView province19Txt = (TextView) contentView.findViewById(R.id.popup_province_19_txt);
      TextView province20Txt = (TextView) contentView.findViewById(R.id.popup_province_20_txt);
      TextView province21Txt = (TextView) contentView.findViewById(R.id.popup_province_21_txt);
      TextView province22Txt = (TextView) contentView.findViewById(R.id.popup_province_22_txt);
      TextView province23Txt = (TextView) contentView.findViewById(R.id.popup_province_23_txt);
      TextView province24Txt = (TextView) contentView.findViewById(R.id.popup_province_24_txt);
      TextView province25Txt = (TextView) contentView.findViewById(R.id.popup_province_25_txt);

      // All 26 province entries share type code 0; the chosen value is the entry's own text, read
      // in PopupWindowClick, while its tag only has to parse as a number.
      province0Txt.setOnClickListener(new PopupWindowClick(0));
      province1Txt.setOnClickListener(new PopupWindowClick(0));
      province2Txt.setOnClickListener(new PopupWindowClick(0));
      province3Txt.setOnClickListener(new PopupWindowClick(0));
      province4Txt.setOnClickListener(new PopupWindowClick(0));
      province5Txt.setOnClickListener(new PopupWindowClick(0));
      province6Txt.setOnClickListener(new PopupWindowClick(0));
      province7Txt.setOnClickListener(new PopupWindowClick(0));
      province8Txt.setOnClickListener(new PopupWindowClick(0));
      province9Txt.setOnClickListener(new PopupWindowClick(0));
      province10Txt.setOnClickListener(new PopupWindowClick(0));
      province11Txt.setOnClickListener(new PopupWindowClick(0));
      province12Txt.setOnClickListener(new PopupWindowClick(0));
      province13Txt.setOnClickListener(new PopupWindowClick(0));
      province14Txt.setOnClickListener(new PopupWindowClick(0));
      province15Txt.setOnClickListener(new PopupWindowClick(0));
      province16Txt.setOnClickListener(new PopupWindowClick(0));
      province17Txt.setOnClickListener(new PopupWindowClick(0));
      province18Txt.setOnClickListener(new PopupWindowClick(0));
      province19Txt.setOnClickListener(new PopupWindowClick(0));
      province20Txt.setOnClickListener(new PopupWindowClick(0));
      province21Txt.setOnClickListener(new PopupWindowClick(0));
      province22Txt.setOnClickListener(new PopupWindowClick(0));
      province23Txt.setOnClickListener(new PopupWindowClick(0));
      province24Txt.setOnClickListener(new PopupWindowClick(0));
      province25Txt.setOnClickListener(new PopupWindowClick(0));
		}
		
		// With isShow false the method only makes sure the popup exists; with true it toggles
		// between dismissed and shown under provinceLayoutView.
		if(isShow){
			if (popupWindowForProvince.isShowing()) {
				popupWindowForProvince.dismiss();
			} else {
				popupWindowForProvince.showAsDropDown(this.provinceLayoutView, 0, 0);
			}
		}
	}
	
	/**
	 * 显示/隐藏 年级选择布局
	 */
	private void showOrDismissPopWindowForGrade(boolean isShow){
		// Built once, like the province popup, and anchored under gradeLayoutView when toggled.
		if(popupWindowForGrade == null){
      View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_module_grade_list, null);
      //宽度：布局总宽的一半; 高度：205DIP
      int width = MethodUtil.getLayoutWidth(getActivity())/2;
      popupWindowForGrade = new PopupWindow(contentView, width, MethodUtil.dip2px(getActivity(), 205));
      popupWindowForGrade.setBackgroundDrawable(new BitmapDrawable());
      popupWindowForGrade.setFocusable(true);

      TextView grade0Txt = (TextView) contentView.findViewById(R.id.popup_grade_0_txt);
      TextView grade1Txt = (TextView) contentView.findViewById(R.id.popup_grade_1_txt);
      TextView grade2Txt = (TextView) contentView.findViewById(R.id.popup_grade_2_txt);
      TextView grade3Txt = (TextView) contentView.findViewById(R.id.popup_grade_3_txt);
      TextView grade4Txt = (TextView) contentView.findViewById(R.id.popup_grade_4_txt);
      TextView grade5Txt = (TextView) contentView.findViewById(R.id.popup_grade_5_txt);
      TextView grade6Txt = (TextView) contentView.findViewById(R.id.popup_grade_6_txt);
      TextView grade7Txt = (TextView) contentView.findViewById(R.id.popup_grade_7_txt);
      TextView grade8Txt = (TextView) contentView.findViewById(R.id.popup_grade_8_txt);
      TextView grade9Txt = (TextView) contentView.findViewById(R.id.popup_grade_9_txt);
      TextView grade10Txt = (TextView) contentView.findViewById(R.id.popup_grade_10_txt);
      TextView grade11Txt = (TextView) contentView.findViewById(R.id.popup_grade_11_txt);
      TextView grade12Txt = (TextView) contentView.findViewById(R.id.popup_grade_12_txt);

      // All 13 grade entries use type code 1; the grade value comes from each entry's numeric tag.
      grade0Txt.setOnClickListener(new PopupWindowClick(1));
      grade1Txt.setOnClickListener(new PopupWindowClick(1));
      grade2Txt.setOnClickListener(new PopupWindowClick(1));
      grade3Txt.setOnClickListener(new PopupWindowClick(1));
      grade4Txt.setOnClickListener(new PopupWindowClick(1));
      grade5Txt.setOnClickListener(new PopupWindowClick(1));
      grade6Txt.setOnClickListener(new PopupWindowClick(1));
      grade7Txt.setOnClickListener(new PopupWindowClick(1));
      grade8Txt.setOnClickListener(new PopupWindowClick(1));
      grade9Txt.setOnClickListener(new PopupWindowClick(1));
      grade10Txt.setOnClickListener(new PopupWindowClick(1));
      grade11Txt.setOnClickListener(new PopupWindowClick(1));
      grade12Txt.setOnClickListener(new PopupWindowClick(1));
		}
		
		if(isShow){
			if (popupWindowForGrade.isShowing()) {
				popupWindowForGrade.dismiss();
			} else {
				popupWindowForGrade.showAsDropDown(this.gradeLayoutView, 0, 0);
			}
		}
	}
	
	/**
	 * 显示/隐藏 排序选择布局
	 */
	private void showOrDismissPopWindowForRank(boolean isShow){
		if(popupWindowForRank == null){
      View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_module_rank_list, null);
      //宽度：布局总宽的一半; 高度：150DIP
      int width = MethodUtil.getLayoutWidth(getActivity())/2;
      popupWindowForRank = new PopupWindow(contentView, width, MethodUtil.dip2px(getActivity(), 150));
      popupWindowForRank.setBackgroundDrawable(new BitmapDrawable());
      popupWindowForRank.setFocusable(true);

      TextView rank0Txt = (TextView) contentView.findViewById(R.id.popup_rank_0_txt);
      TextView rank1Txt = (TextView) contentView.findViewById(R.id.popup_rank_1_txt);

      // Only two sort entries exist, each with type code 2 and a numeric tag that becomes rankNo.
      rank0Txt.setOnClickListener(new PopupWindowClick(2));
      rank1Txt.setOnClickListener(new PopupWindowClick(2));
		}
		
		if(isShow){
			if (popupWindowForRank.isShowing()) {
				popupWindowForRank.dismiss();
			} else {
				popupWindowForRank.showAsDropDown(this.orderLayoutView, 0, 0);
			}
		}
	}
	
	/**
	 * Shared click handler for every popup entry; the type code fixed at construction picks which
	 * filter field and which tab label it updates.
	 */
	class PopupWindowClick implements View.OnClickListener{
		//0: province; 1: grade; 2: rank
		private int provinceOrGradeOrRank = -1;
		
		public PopupWindowClick(int provinceOrGradeOrRank){
			this.provinceOrGradeOrRank = provinceOrGradeOrRank;
		}
		@Override
		public void onClick(View v) {
			int ranNo = -1;
			// A tag that does not parse leaves ranNo at -1 and the tap is ignored, even for
			// provinces, whose value is taken from the entry's text.
			try{ranNo = Integer.parseInt(v.getTag().toString());}catch(Exception e){e.printStackTrace();}
			if(ranNo != -1){
				TextView txtView = null;
				if(provinceOrGradeOrRank == 0){
					txtView = provinceTxtView;
          provinceNo = ((TextView)v).getText().toString().trim();
          // The popup is showing when one of its entries is tapped, so this call dismisses it.
          showOrDismissPopWindowForProvince(true);
				}else if(provinceOrGradeOrRank == 1){
					txtView = gradeTxtView;
					gradeNo = ranNo;
					showOrDismissPopWindowForGrade(true);
				}else if(provinceOrGradeOrRank == 2){
					txtView = orderTxtView;
					rankNo = ranNo;
					showOrDismissPopWindowForRank(true);
				}

        // A fresh page-one request without cache is sent only when no popup is still open.
        // Example: tapping the grade entry tagged 4 sets gradeNo to 4, closes the grade popup, and
        // requests page 1 with gradeNo 4 and the current rankNo and provinceNo.
        if(!popupWindowForGrade.isShowing() && !popupWindowForRank.isShowing() && !popupWindowForProvince.isShowing()) {
          get_ExpertOrScholarList(false, false);
        }
				// The tab's label shows the tapped entry's text until setIsQuestionExpertOrScholar
				// restores the default.
				txtView.setText(((TextView)v).getText());
			}
		}
	}
	
	/**
	 * @param loadMore true: load More data; false: set new data.
	 */
	private void get_ExpertOrScholarList(final boolean loadMore, final boolean isCache){
		// Example: with page at 3, a load-more requests page 4 while any other call requests page
		// 1. page itself changes only when a response arrives, so a failed load-more asks for page
		// 4 again.
		double pa = page;
		if(loadMore){
			pa ++;
		}else{
			pa = 1;
		}
		final int p = (int)pa;
		QuestionManager questionManager = new QuestionManager();
		// Filters and the flag are sent as they stand at call time; the last argument turns cache
		// off for any load-more, so only page-one requests can use it.
		questionManager.get_ExpertOrScholarList(p, gradeNo, rankNo, provinceNo, isQuestionExpertOrScholar, new IJSONResponseCallback() {
				@Override
				public void handleResponse(JSONObject response) {
					// PAGE and MORE travel with the response so onDataReadyForGetData knows which
					// page arrived and whether to append or replace.
					try {
						//将页码和是否加载更多加入到 response
						response.put("PAGE", p);
						response.put("MORE", loadMore);
					}catch(Exception e){
						e.printStackTrace();
					}
					// The tagged response reaches handler under Get_Response_Data_Success.
					MethodUtil.SetMessageToSend(getActivity(),"item", "", response, handler,0, Get_Response_Data_Success);
				}
				@Override
				public void handleError(int code) {
					// On error a cache-enabled request shows nothing; any other request sends
					// 20002, which handler routes to onDataReadyForErrorMessage.
					if(!isCache){
						handler.sendEmptyMessage(20002);
					}
				}
			},getActivity(),loadMore?false:isCache);
	}
	
	/**
	 * Requests the next page without cache whenever LoadMoreView asks for more.
	 */
	private class loadMoreListener implements LoadMoreView.OnRefreshListioner{
		@Override
		public void loadMore() {
			get_ExpertOrScholarList(true, false);
		}
	}
	
	/**
	 * Only responses whose resType is 0 are processed, and optInt also yields 0 when the key is
	 * absent; any other type is ignored.
	 */
	private void onDataReadyForProcessData(final Object obj) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = ((JSONObject) obj);
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetData(jsonObject);
					break;
				}
			}
		});
	}
	
	/**
	 * List 数据就绪
	 */
	private void onDataReadyForGetData(JSONObject jsonObject) {
		//获取专家或者学者 List
		JSONArray jsonArray = jsonObject.optJSONArray("item");
		// MORE is false for a first page and true for an appended page, as set in the request
		// callback.
		boolean isMore = false;
		if (jsonObject != null) {
			isMore = jsonObject.optBoolean("MORE", false);
		}
		
		//取得数据先清空相应的列表,isMore为false,才清空Adapter和List数据
		if (!isMore) {
			// A repeated first page with the same item text is dropped while the list already has
			// rows, returning before page, the footer or the selection are touched.
			if (jsonStr != null	&& jsonArray != null && jsonStr.equals(jsonArray.toString()) && loadMoreView.getListViewOfMoreView().getCount() != 0){
				return;
			}else{
				// Otherwise the raw text is remembered and the list is emptied before the new rows
				// are added.
				jsonStr = jsonArray != null ? jsonArray.toString() : null;
				expertOrScholarlist.clear();
			}
		}
		
		// page follows the response, so a first page resets it to 1 and an appended page advances
		// it.
		page = jsonObject.optInt("PAGE");
		// The size before appending, compared below to see whether this response added any rows.
		int listOldSize = expertOrScholarlist.size();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.optJSONObject(i);
				// Array entries that are not JSON objects are skipped.
				if (o != null) {
				  Expert expert = new Expert(o);
        	expertOrScholarlist.add(expert);
				}
			}
			int count = 1;
			ListAdapter listAdapter = loadMoreView.getListViewOfMoreView().getAdapter();
			BaseAdapter adapter=null;
			// ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are
			// present, so the inner adapter is unwrapped before notifyDataSetChanged.
			if(listAdapter instanceof HeaderViewListAdapter){					
				HeaderViewListAdapter headerViewListAdapter=(HeaderViewListAdapter)loadMoreView.getListViewOfMoreView().getAdapter();				
				adapter=(BaseAdapter) headerViewListAdapter.getWrappedAdapter();
			}else{
				adapter=(BaseAdapter) listAdapter; 
			}
			
			// count goes to setMore and becomes 1000 only when rows were added or the ListView is
			// empty, and the list then holds more than five entries; otherwise it stays 1.
			// Example: a first page of 10 gives 1000, while one leaving 4 entries gives 1.
			if (expertOrScholarlist.size() > listOldSize || loadMoreView.getListViewOfMoreView().getCount() == 0) {
				if(expertOrScholarlist.size() > 5)count = 1000;
				adapter.notifyDataSetChanged();
			}else{
				adapter.notifyDataSetChanged();
			}
			loadMoreView.setMore(count, loadMoreView.getCurPageNo());
		} else {
			// A missing item array on a first page shows the list-failed toast; on a load-more it
			// only resets the footer through setMore(1,1).
			if(!isMore)
				MethodUtil.showToast(getActivity(), getString(R.string.infor_list_return_failed));
			loadMoreView.setMore(1,1);
		}
		
		loadMoreView.updateFootLayout();
		//将ListView滚动回到顶部
		if(!isMore){
			// A replaced list jumps back to its first row, while appended pages keep the scroll
			// position.
			loadMoreView.getListViewOfMoreView().setSelection(0);
		}
		ProgressDialog.cancel();
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. It cancels the progress
	 * dialog for every message, then dispatches on msg.what: 20002 to the error path, 20001 with
	 * msg.obj to the failure path, and Get_Response_Data_Success to the data path.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		  //获取请求响应结果完成后取消加载窗口.
		  ProgressDialog.cancel();
		  // A reply that arrives after the fragment has left its activity is dropped.
		  if (getActivity() == null)
		    return;
		  switch (msg.what) {// 获取消息
			case 20002:
				onDataReadyForErrorMessage();
				break;
			case 20001:
        onDataReadyForFailedMessage(msg.obj);
				break;
			case Get_Response_Data_Success:
				onDataReadyForProcessData(msg.obj);
				break;
		  }
		  super.handleMessage(msg);
		}

	};

	/**
	 * 请求失败处理
	 */
	private void onDataReadyForFailedMessage(final Object eObj) {
		// loadMoreComplete lets the footer accept another load-more after the failure.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
			    if(loadMoreView != null){
			    	loadMoreView.loadMoreComplete();
			    }
				
				// A non-empty message is replaced by the load-failed text when rows are already
				// shown, or by the list-failed text when the list is empty; an empty message shows
				// no toast.
				String str = eObj.toString();
				if (str.length() > 0) {
					if(expertOrScholarlist.size() > 0){
						str = getString(R.string.infor_list_load_failed);
					}else{
						str = getString(R.string.infor_list_return_failed);
					}
				}
				if (str.length() > 0) {
					MethodUtil.showToast(getActivity(), str);
				}
			}
		});
	}

	/**
	 * 请求错误处理
	 */
	private void onDataReadyForErrorMessage() {
		// Used for request errors from non-cached requests; it resets the load-more footer and
		// shows the request-error text.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
			    if(loadMoreView != null){
			    	loadMoreView.loadMoreComplete();
			    }
				MethodUtil.showToast(getActivity(), getResources().getString(R.string.request_error));
			}
		});
	}
	
}
