/*
 * Shows the signed-in member's test history as a paged list and opens a report screen for a tapped
 * entry. Every onResume reloads page one, and the LoadMoreView listener requests the following
 * page. SetManager's callback stamps the requested page and an append flag onto the response, and
 * MethodUtil forwards it to the handler. onDataReadyForGetData then either replaces or extends
 * historiesList, stores the page and tells the footer whether more rows exist. Failures and errors
 * reach the same handler; they only close the progress dialog, end the footer's loading state and
 * show a toast.
 */
package com.solvolia.twooranges.activity.test;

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
import com.solvolia.twooranges.adapter.TestHistoryAdapter;
import com.solvolia.twooranges.bean.TestHistory;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.SetManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.util.TwoOrangesApplication;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述:测试历史界面
 */

@SuppressLint("HandlerLeak")
public class TestHistoryActivity extends Activity {

	/** 网络请求成功后的Type */
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;
	/** 返回按钮 */
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	/** 标题 */
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	/** loadMore View */
	@InjectViewFunction(idValue = R.id.test_history_view_loadmoreview)
	private LoadMoreView loadMoreView;

	/** 翻页记录 */
	private int page = 1;
	/** item数据列表 */
	private List<TestHistory> historiesList = new ArrayList<TestHistory>();
	/** 网络请求用到的handler */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Every reply first closes the progress dialog, so each branch below starts with it
			// dismissed.
			ProgressDialog.cancel();

			// 20002 comes from handleError in get_test_history; GET_RESPONSE_DATA_SUCCESS is the
			// message type handed to MethodUtil.SetMessageToSend.
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			// 网络请求失败
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			// 网络请求出错
			case 20002:
				onDataReadyForErrorMessage();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	/** 适配器 */
	private TestHistoryAdapter adapter;
	/** 前往测试报告查看界面 或者 重新做测试 */
	private android.view.View.OnClickListener detailClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The adapter receives this listener, and the clicked view's tag is read as a position
			// in historiesList; a missing or non-numeric tag leaves -1 and the click does nothing.
			int tag = -1;
			try {
				tag = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (tag != -1) {
				TestHistory test = historiesList.get(tag);
				String user_id = ((TwoOrangesApplication) getApplication())
						.getMember().id;
				// The report address combines the entry's testing_id and create_time with the
				// current member's id.
				String url = "http://api.sample-site.example/v1/testing/report?testing_id="
						+ test.testing_id + "&create_time=" + test.create_time
						+ "/html&user_id=" + user_id;
				Intent intent;
				// Entries whose test_status is "2" open TestResultActivity; any other status opens
				// TestDetailActivity, which receives the same extras.
				if (!test.test_status.equals("2")) {
					intent = new Intent(TestHistoryActivity.this,
							TestDetailActivity.class);

				} else {
					intent = new Intent(TestHistoryActivity.this,
							TestResultActivity.class);
				}
				intent.putExtra("CONTENTURL", url);
				intent.putExtra("TESTID", test.testing_id);
				intent.putExtra("TESTING_TEST_ID", test.id);
				intent.putExtra("CREATE_TIME", test.create_time);
				startActivity(intent);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_history);
		MethodUtil.autoInjectAllField(this);

		initView();
	}

	/**
	 * 描述:初始本页面的视图组件以及初始化button的值和状态
	 */
	private void initView() {
		titleView.setText(R.string.test_history_title);
		setViewClickListener();
		setListAndAdapter();
	}

	/**
	 * 描述：设置返回按钮点击事件
	 */
	private void setViewClickListener() {
		backView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}// end setViewClickListener()

	/**
	 * 描述：初始化ListView和Adapter
	 */
	private void setListAndAdapter() {
		loadMoreView.setRefreshListioner(new loadMoreListener());
		adapter = new TestHistoryAdapter(this, historiesList, detailClickListener);
		loadMoreView.getListViewOfMoreView().setAdapter(adapter);
	}// end setListAndAdapter()

	/**
	 * 获取测试历史
	 * 
	 * @param loadMore
	 *            是否加载更多
	 */
	private void get_test_history(final boolean loadMore) {

		// The requested page is one past the last page received when appending, otherwise 1. The
		// page field itself changes only when a response arrives, so after page 2 loads, loadMore
		// requests 3.
		double pa = page;

		if (loadMore) {
			pa = page;
			pa++;
		} else {
			// 如果不是加载更多则重置page
			pa = 1;
		}

		final int p = (int) pa;

		SetManager manager = new SetManager();
		manager.get_testing_history(p, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {

				try {
					// PAGE and MORE travel inside the response so the UI-thread code knows which
					// page it holds and whether to append.
					response.put("PAGE", p);
					response.put("MORE", loadMore);
				} catch (Exception e) {
					e.printStackTrace();
				}

				MethodUtil.SetMessageToSend(TestHistoryActivity.this, "item",
						"", response, handler, 0, GET_RESPONSE_DATA_SUCCESS);

			}

			@Override
			public void handleError(int code) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);

	}// end get_test_history()

	/**
	 * 本类内部的事件处理,用于线程处理完后的后续操作使用.
	 * 
	 * @param obj
	 *            Message值
	 */
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;

				// Only resType 0 is handled; other values are ignored.
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetData(jsonObject);
					break;
				}
			}
		});
	}// end onDataReadyForProcessData()

	/**
	 * 获取成功之后的处理,用于更新整个view的数值
	 * 
	 * @param jsonObject
	 *            网络获取的Json对象
	 */
	private void onDataReadyForGetData(final JSONObject jsonObject) {

		JSONArray jsonArray = jsonObject.optJSONArray("item");
		boolean isMore = false;
		if (jsonObject != null)
			isMore = jsonObject.optBoolean("MORE", false);
		// page follows the page the server answered, so a failed request leaves it at the last
		// successful value.
		page = jsonObject.optInt("PAGE");
		int total = jsonObject.optInt("total", 0);
		
		// A fresh load (MORE false) discards the old rows; an append keeps them.
		if (!isMore)
			historiesList.clear();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.optJSONObject(i);
				// Entries that are not JSON objects are skipped.
				if (o != null) {
					TestHistory testHistory = new TestHistory(o);
					historiesList.add(testHistory);
				}
			}// end for
			// 1000表示还有更多数据，1表示没有更多数据
			loadMoreView
					.setMore(
							total > historiesList.size() ? 1000
									: 1,
							loadMoreView.getCurPageNo());

		} else {
			// Without an item array, only a first-page load shows a failure toast; either way the
			// footer is set to no more data.
			if (!isMore)
				MethodUtil.showToast(this,
						getString(R.string.infor_list_return_failed));
			loadMoreView.setMore(1, 1);
		}

		// The footer and adapter are refreshed after the list changes so the ListView matches
		// historiesList.
		loadMoreView.updateFootLayout();
		adapter.notifyDataSetChanged();

		ProgressDialog.cancel();

	}// end onDataReadyForGetData()

	/**
	 * 描述：当网络请求失败时的处理类，message是服务器返回的消息
	 */
	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				ProgressDialog.cancel();
				if (loadMoreView != null)
					loadMoreView.loadMoreComplete();

				// A non-empty message is replaced by a local string chosen by whether rows are
				// already shown; an empty message shows no toast.
				String s = obj.toString();
				if (s.length() > 0) {
					if (historiesList.size() > 0)
						s = getString(R.string.infor_list_load_failed);
					else
						s = getString(R.string.infor_list_return_failed);
				}
				if (s.length() > 0)
					MethodUtil.showToast(TestHistoryActivity.this, s);

			}
		});
	}// end onDataReadyForFailedMessage()

	/**
	 * 描述：当网络请求出错时的处理类
	 */
	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.cancel();
				if (loadMoreView != null)
					loadMoreView.loadMoreComplete();
				MethodUtil
						.showToast(TestHistoryActivity.this, getResources()
								.getString(R.string.request_error));
			}
		});
	}// end onDataReadyForErrorMessage()

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here refreshes the list each time the screen returns to the foreground, for
		// example after leaving a report.
		get_test_history(false);
	}

	private class loadMoreListener implements LoadMoreView.OnRefreshListioner {

		@Override
		public void loadMore() {

			get_test_history(true);
		}
	}

}
