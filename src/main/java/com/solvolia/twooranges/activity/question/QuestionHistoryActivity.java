/*
 * Shows a paged list of the user's past questions and opens a detail screen for the one tapped.
 * onCreate injects views, wires the adapter to the shared questionHistoriesList, then requests
 * page one; the LoadMoreView's loadMore callback requests the next page. Each response gets its
 * page number and a load-more flag written into it, is posted to the handler, and reaches
 * onDataReadyForGetData, which clears the list on a fresh load or appends on load-more, then
 * refreshes the footer and the adapter. Request errors reach the handler as code 20002 and show a
 * toast.
 */
package com.solvolia.twooranges.activity.question;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.adapter.QuestionHistoryAdapter;
import com.solvolia.twooranges.bean.QuestionHistory;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class QuestionHistoryActivity extends Activity{

	@InjectViewFunction(idValue=R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue=R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue=R.id.question_history_view_loadmoreview)
	private LoadMoreView loadMoreView;
	
	/**
	 * Last page number that was processed; it changes only when a response is handled, so a failed
	 * load-more asks for the same next page again.
	 */
	private int page = 1;//获取数据的页数
	
	/**
	 * The adapter is given this list, which is changed in place and followed by
	 * notifyDataSetChanged.
	 */
	private List<QuestionHistory> questionHistoriesList = new ArrayList<QuestionHistory>();
	private QuestionHistoryAdapter adapter;
	
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	
	/**
	 * Receives results posted from the network callbacks; the progress dialog is dismissed first
	 * for every message, whatever its code.
	 */
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	ProgressDialog.cancel();
    		switch (msg.what) {
    		case GET_RESPONSE_DATA_SUCCESS:
    			onDataReadyForProcessData(msg.obj);
    			break;
    		case 20001: // 200xx 表示错误的消息
    			onDataReadyForFailedMessage(msg.obj);
    			break;
    		case 20002:
    			onDataReadyForErrorMessage();
    			break;
    		default:
    			break;
    		}
            super.handleMessage(msg);
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_history);
		MethodUtil.autoInjectAllField(this);
		initView();
		get_question_history(false);
	}
	
	
	/**
	 * 初始化页面显示的组件
	 */
	private void initView(){
		titleView.setText(R.string.question_history_title);
		setViewClickListener();
		setListAndAdapter();
	}
	
	/**
	 * 设置监听响应
	 */
	private void setViewClickListener(){
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * 加载历史提问的列表和adapter
	 */
	private void setListAndAdapter() {
		loadMoreView.setRefreshListioner(new loadMoreListener());
		adapter = new QuestionHistoryAdapter(this, questionHistoriesList, detailClickListener);
		loadMoreView.getListViewOfMoreView().setAdapter(adapter);
	}

	private class loadMoreListener implements LoadMoreView.OnRefreshListioner {

		@Override
		public void loadMore() {
			get_question_history(true);
		}
	}
	
	/**
	 * 获取提问的历史
	 * @param loadMore 是否加载下一页
	 */
	private void get_question_history(final boolean loadMore) {
		// Works out the page to request: load-more asks for page + 1 (page 3 gives 4), while a
		// fresh load always asks for 1.
		double pa = page;

		if (loadMore) {
			pa = pa + 1;
		} else {
			pa = 1;
		}
		final int p = (int) pa;

		IJSONResponseCallback callback = new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject jsonObject) {
				try {
					// Writes the requested page and flag into the response so the handler-side
					// code knows which request it answers, since page itself is not updated until
					// then.
					jsonObject.put("PAGE",p);
					jsonObject.put("MORE",loadMore);
				} catch (Exception e) {
					e.printStackTrace();
				}
				MethodUtil.SetMessageToSend(QuestionHistoryActivity.this, "item", "", jsonObject, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int errorCode) {
				handler.sendEmptyMessage(20002);
			}
		};
		new SetManager().get_question_history(p, callback, this, false);
	}
	
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final JSONObject js = (JSONObject) obj;
				// Only a resType of 0, which is also what optInt returns when the key is absent,
				// is treated as list data; other values are ignored.
				int type = js.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetData(js);
					break;
				default:
					break;
				}
			}
		});
	}
	
	private void onDataReadyForGetData(JSONObject obj){
		
		JSONArray js = obj.optJSONArray("item");
		boolean isMore = false;
		if (obj != null) {
			isMore = obj.optBoolean("MORE", false);
		}
		// Adopts the page number written into the response, so page moves forward only after a
		// fetch is processed.
		page = obj.optInt("PAGE");
		// A fresh load empties the list so only page one's items remain; a load-more keeps
		// existing rows and appends.
		if (!isMore) {
			questionHistoriesList.clear();
		}
		int listOldSize = questionHistoriesList.size();
		if (js != null) {
			
			for(int i=0;i<js.length();i++){
				JSONObject o = js.optJSONObject(i);
				if(o != null){
					QuestionHistory questionHistory = new QuestionHistory(o);
					questionHistoriesList.add(questionHistory);
				}
			}
			
			// Passes 1000 to setMore only when this response added rows and the list now holds
			// more than 5, otherwise 1; e.g. a fresh load of 4 items gives 1 and of 10 gives 1000.
			// A load-more that adds nothing shows the load-failed toast.
			int count = 1;
			if (questionHistoriesList.size() > listOldSize && questionHistoriesList.size() > 5) {
				count = 1000;
			} else if (isMore) {
				MethodUtil.showToast(this, getString(R.string.infor_list_load_failed));
			}
			loadMoreView.setMore(count, loadMoreView.getCurPageNo());
		} else {
			// Without an item array, a fresh load shows the return-failed toast and a load-more
			// shows none.
			if (!isMore) {
				MethodUtil.showToast(this, getString(R.string.infor_list_return_failed));
			}
			loadMoreView.setMore(1, 1);
		}
		
		loadMoreView.updateFootLayout();
		adapter.notifyDataSetChanged();
		ProgressDialog.cancel();
	}
	
	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				if (loadMoreView != null) {
					loadMoreView.loadMoreComplete();
				}
				// Any non-empty message text is replaced by a generic one, load-failed when rows
				// are already shown and return-failed when the list is empty; empty text shows no
				// toast.
				String s = obj.toString();
				if (s.length() > 0) {
					if (questionHistoriesList.size() > 0) {
						s = getString(R.string.infor_list_load_failed);
					} else {
						s = getString(R.string.infor_list_return_failed);
					}
				}
				if (s.length() > 0) {
					MethodUtil.showToast(QuestionHistoryActivity.this, s);
				}
			}
		});
	}

	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				if (loadMoreView != null) {
					loadMoreView.loadMoreComplete();
				}
				MethodUtil.showToast(QuestionHistoryActivity.this, QuestionHistoryActivity.this.getResources().getString(R.string.request_error));
			}
		});

	}
	
	/**
	 * Each row's tag must hold its list index as text; a missing or unparsable tag leaves p at -1
	 * and the tap does nothing. The item's status, id and professor id go to
	 * QuestionDetailActivity as extras.
	 */
	private View.OnClickListener detailClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int p = -1;
			try{
				String pos = v.getTag().toString();
				p = Integer.parseInt(pos);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(p != -1){
				QuestionHistory q = questionHistoriesList.get(p);
				Intent intent = new Intent(QuestionHistoryActivity.this, QuestionDetailActivity.class);
				intent.putExtra("QUESTION_STATE", q.status);
				intent.putExtra("QUESTION_ID", q.id);
				intent.putExtra("PROFESSOR_ID", q.professor_id);
				startActivity(intent);
			}
		}	
	};
	

}
