/*
 * Shows a paged list of question messages. It reloads page 0 on every resume and fetches
 * searchPage + 1 when the list view asks for more. Each request tags the reply with ISMORE and
 * PAGE so the handler, back on the UI thread, knows whether to replace or append and which page is
 * now current. After each load it sets the application's show-message flag from whether any new
 * item has a status other than 1, then asks MainActivity to refresh its badge. A popup marks every
 * loaded message read, and tapping an item opens its question detail by list position.
 */
package com.solvolia.twooranges.actFragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.MainActivity;
import com.solvolia.twooranges.activity.question.QuestionDetailActivity;
import com.solvolia.twooranges.adapter.FragmentMsgAdapter;
import com.solvolia.twooranges.bean.PushMessage;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.AuthManager;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSlideRightFragment extends Fragment{
	
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	private LoadMoreView loadMoreView;
	private PopupWindow popupWindowForSet;
	private LinearLayout setDataToReadLayout;
	private FragmentMsgAdapter adapter;
	/**
	 * Last page loaded successfully. It is 0 after a refresh, and the next load-more asks for one
	 * more.
	 */
	private int searchPage = 0;
	/**
	 * The adapter is built over this same list object, so changes here appear after
	 * notifyDataSetChanged.
	 */
	private List<PushMessage> msgList = new ArrayList<PushMessage>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initView();
	}
	
	private void initView(){
		View view = getView();
		
		setDataToReadLayout = (LinearLayout)view.findViewById(R.id.frag_msg_more_layout);
		loadMoreView = (LoadMoreView)view.findViewById(R.id.frag_msg_view_pullview);

		setDataToReadLayout.setVisibility(View.GONE);

		setListAndAdapter();

		// Called with false only to build the popup and its listener before the first tap.
		this.showOrDismissPopWindowForDisease(false);
		this.setViewClickListener();
	}
	
	private void setListAndAdapter() {
		loadMoreView.setRefreshListioner(new loadMoreListener());
		adapter = new FragmentMsgAdapter(getActivity(), msgList,detailQuestionOnClickListener);
		loadMoreView.getListViewOfMoreView().setAdapter(adapter);
	}
	
	private void setViewClickListener(){
		setDataToReadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForDisease(true);
			}
		});
	}
	
	private void showOrDismissPopWindowForDisease(boolean isShow) {
		if (popupWindowForSet == null) {
			// -----------------------add popu_view for height
			View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popuwindow_top_right_bg, null);
			popupWindowForSet = new PopupWindow(contentView, MethodUtil.dip2px(getActivity(), 170f), MethodUtil.dip2px(getActivity(), 74f));
			// -----------------------popuWindow点击外部属性
			popupWindowForSet.setBackgroundDrawable(new BitmapDrawable());
			popupWindowForSet.setFocusable(true);
			
			TextView deseaseTxtView = (TextView)contentView.findViewById(R.id.popwindow_set_txt);
			deseaseTxtView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks every loaded message read in place and refreshes the adapter, then
					// closes the popup; nothing is sent to the server here.
					int size = msgList.size();
					for(int i = 0; i < size; i ++){
						PushMessage msg = msgList.get(i);
						msg.setIsRead(true);
						msgList.set(i, msg);
						
						adapter.notifyDataSetChanged();
					}
					popupWindowForSet.dismiss();
				}
			});
		}
		if (isShow) {
			// Tapping the layout toggles the popup: if it is showing it is dismissed, otherwise it
			// drops 2 dp below the layout.
			if (popupWindowForSet.isShowing()) {
				popupWindowForSet.dismiss();
			} else {
				popupWindowForSet.showAsDropDown(setDataToReadLayout, 0, MethodUtil.dip2px(getActivity(), 2f));
			}
		}
	}
	
	/**
	 * 获取提问消息列表
	 * @param loadMore 是否加载下一页
	 */
	public void getProblemsList(final boolean loadMore){
		
		// For example, searchPage 2 with loadMore asks for page 3; a refresh always asks for page
		// 0.
		int page = loadMore ? searchPage + 1 : 0;
	    final int requestPage = page;
	    new AuthManager().get_problem_message(page, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				try {
					response.put("ISMORE",loadMore);
					response.put("PAGE", requestPage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The read_num key and GET_RESPONSE_DATA_SUCCESS go with the tagged response to
				// MethodUtil.SetMessageToSend; the handler routes that code to
				// onDataReadyForProcessData.
				MethodUtil.SetMessageToSend(getActivity(), "read_num", "", response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}
			@Override
			public void handleError(int errorCode) {
				handler.sendEmptyMessage(20002);
			}
		},getActivity(),false);
	}
	
	private void onDataReadyForProcessData(final Object response) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) response;
				// Only resType 0 is handled; any other value leaves the list untouched.
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
				    onDataReadyForGetData(jsonObject);
				break;
				}
			}
		});
	}
	
	private void onDataReadyForGetData(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.optJSONArray("list");
		boolean isMore = false;
		if(jsonObject != null)
			isMore = jsonObject.optBoolean("ISMORE",false);
		// A failed load-more never reaches this line, so searchPage stays put and the same page is
		// asked for next time.
		searchPage = jsonObject.optInt("PAGE");
		
		// A refresh discards old items before adding; a load-more appends.
		if(!isMore)
			msgList.clear();
		
		int listOldSize = msgList.size();
		boolean isShow = false;
		if(jsonArray != null){
			for(int i = 0; i < jsonArray.length(); i ++){
				JSONObject item =  jsonArray.optJSONObject(i);
				if(item != null){
					PushMessage pushMessage = new PushMessage(item);
					if(!isShow){
						// isShow turns true at the first message whose status is not 1 and then
						// stays true. Only items from this reply count, not earlier pages.
						isShow = pushMessage.status == 1 ? false : true;
					}
					msgList.add(pushMessage);
				}
			}
			// Gives 1000 when this reply grew the list and it now holds more than five items, else
			// 1. For example, 0 to 8 items gives 1000, 0 to 4 gives 1, and 8 to 8 gives 1.
			int count = msgList.size() > listOldSize && msgList.size() > 5 ? 1000 : 1;
			loadMoreView.setMore(count, loadMoreView.getCurPageNo());
		}else{
			loadMoreView.setMore(1, 1);
		}
		//替换左边红点
		((TwoOrangesApplication)getActivity().getApplication()).setIsShowMsg(isShow);
		Activity activity = getActivity();
		// Only a hosting MainActivity is told to refresh its message badge.
		if(activity instanceof MainActivity){
			MainActivity mainActivity = ((MainActivity)getActivity());
			mainActivity.setMsgCountTxtShowOrDismiss();
		}
		loadMoreView.updateFootLayout();

		adapter.notifyDataSetChanged();
	}
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// A reply that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			case 20002:
				// A failed request still ends the list's loading state before the toast appears.
				loadMoreView.loadMoreComplete();
				MethodUtil.showToast(getActivity(), getString(R.string.request_error));
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	public void onResume() {
		super.onResume();
		getProblemsList(false);
	}
	
	//下拉加载更多的监听事件
	private class loadMoreListener implements LoadMoreView.OnRefreshListioner{
		@Override
		public void loadMore() {
			getProblemsList(true);
		}
	}
	
	private View.OnClickListener detailQuestionOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = -1;
			try {
				// The clicked view's tag is read as a list position. A missing or non-numeric tag
				// leaves -1, and the tap does nothing.
				position = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (position != -1) {
				if (position < msgList.size()) {
				   PushMessage pushMessage = msgList.get(position);
			       Intent intent = new Intent(getActivity(),QuestionDetailActivity.class);
				   intent.putExtra("QUESTION_ID", pushMessage.problem_id);
				   intent.putExtra("QUESTION_STATE", pushMessage.problem_status);
				   startActivity(intent);
				}
			}
		}
	};
	
}
