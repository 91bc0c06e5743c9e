/*
 * Lists comments for the expert whose id comes from the "EXPERTID" extra, paging through them with
 * a LoadMoreView. QuestionManager callbacks post messages to a Handler: 20002 on network errors,
 * or GET_RESPONSE_DATA_SUCCESS through MethodUtil.SetMessageToSend. The JSON's resType then splits
 * results into a list page (0) or a sent comment (1). List responses carry the requested PAGE and
 * MORE flag inside the JSON, so the handler knows whether to replace or append. The page field and
 * commentList are shared by all requests and the adapter.
 */
package com.solvolia.twooranges.activity.expert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.adapter.CommentInformationAdapter;
import com.solvolia.twooranges.bean.CommentInformation;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.QuestionManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ExpertCommentsActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.expert_comments_view_loadmoreview)
	private LoadMoreView loadMoreView;

	private CommentInformationAdapter commentsAdapter;
	private List<CommentInformation> commentList = new ArrayList<CommentInformation>();
	private String expertId;
	/**
	 * The last page that arrived, taken from the response's PAGE, so a load-more asks for the page
	 * after it.
	 */
	private int page = 1;

	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_comments);
		MethodUtil.autoInjectAllField(this);
		initInstance();
		initView();
		// The first load asks for page 1 and replaces the list.
		getCommentsList(false, true);
	}

	private void initInstance() {
		Bundle pageData = getIntent().getExtras();
		if (pageData != null) {
			expertId = pageData.getString("EXPERTID");
		}
	}

	private void initView() {
		titleView.setText(getString(R.string.question_comment_title));
		// 设置Listview适配器
		setListAndAdapter();
		// 设置界面点击响应事件
		setViewClickListener();
	}

	private void setListAndAdapter() {
		loadMoreView.setRefreshListioner(new loadMoreListener());
		// The adapter is given commentList itself, so later adds and clears show up once
		// notifyDataSetChanged is called.
		commentsAdapter = new CommentInformationAdapter(this, commentList, null);
		loadMoreView.getListViewOfMoreView().setAdapter(commentsAdapter);
		commentsAdapter.notifyDataSetChanged();
	}

	private class loadMoreListener implements LoadMoreView.OnRefreshListioner {

		public void loadMore() {
			getCommentsList(true, false);
		}
	}

	private void setViewClickListener() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void sendComment(final String content) {
		ProgressDialog.show(this, false, true);
		new QuestionManager().sendQuestionComment(expertId, -1, content, null, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				MethodUtil.SetMessageToSend(ExpertCommentsActivity.this, "errno", "0", response, handler, 1,
						GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int errorCode) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}

	/**
	 * Example: with page at 3, more=true requests page 4 and more=false resets to page 1. The page
	 * field itself changes only when a response arrives.
	 */
	private void getCommentsList(boolean more, boolean showDialog) {
		int p = page;
		if (more) {
			p = p + 1;
		} else {
			p = 1;
		}
		final int p0 = p;
		final boolean loadMore = more;
		QuestionManager manager = new QuestionManager();
		manager.get_CommentListByPage(expertId, p, new IJSONResponseCallback() {
			@Override
			public void handleResponse(JSONObject response) {
				try {
					// The handler sees only the JSON, so the request's page and append mode are
					// written into it here.
					response.put("PAGE", p0);
					response.put("MORE", loadMore);
				} catch (Exception e) {
					e.printStackTrace();
				}
				MethodUtil.SetMessageToSend(ExpertCommentsActivity.this, "item", "", response, handler, 0,
						GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int errorCode) {
				handler.sendEmptyMessage(20002);
			}
		}, this, false);
	}

	/**
	 * 20001 carries a failure message object to show. 20002 is a network error.
	 * GET_RESPONSE_DATA_SUCCESS carries the response JSON.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			case 20002:
				onDataReadyForErrorMessage();
				break;
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void onDataReadyForProcessData(Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetCommentsData(jsonObject);
					break;
				case 1:
					onDataReadyForSendComment(jsonObject);
					break;
				default:
					break;
				}
			}
		});
	}

	private void onDataReadyForGetCommentsData(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.optJSONArray("item");
		// MORE is the flag stored by getCommentsList: true appends to the list, false replaces it.
		boolean more = jsonObject != null ? jsonObject.optBoolean("MORE", false) : false;
		page = jsonObject.optInt("PAGE");
		if (!more) {
			commentList.clear();
		}

		int listOldSize = commentList.size();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.optJSONObject(i);
				if (o != null) {
					CommentInformation comment = new CommentInformation(o);
					commentList.add(comment);
				}
			}
			// 判断是否增加了数据
			int reIndex = 1000;// 下一页
			// A further page is offered (1000) only when this response added items, the list now
			// holds more than 5, and the page itself had more than 5 entries. Example: 10 entries
			// on page 1 give 1000. 4 entries give 1, and on a load-more also a failure toast.
			if (commentList.size() > listOldSize && (commentList.size() > 5)
					&& (jsonArray != null && jsonArray.length() > 5)) {
				reIndex = 1000;
			} else {
				reIndex = 1;
				// 当上拉加载获取失败时
				if (more) {
					MethodUtil.showToast(this, getString(R.string.infor_list_load_failed));
				}
			}
			loadMoreView.setMore(reIndex, loadMoreView.getCurPageNo());
		} else {
			// more为false表明是进入页面获取数据，由该值适配toast显示
			if (!more) {
				MethodUtil.showToast(this, getString(R.string.infor_list_return_failed));
			}
			// With no "item" array, the view is set to a single page with nothing more to load.
			loadMoreView.setMore(1, 1);
		}
		loadMoreView.updateFootLayout();
		commentsAdapter.notifyDataSetChanged();
		if (!more) {
			// After a replace, scroll back to the first comment.
			loadMoreView.getListViewOfMoreView().setSelection(0);
		}
		// Closes the progress dialog opened by sendComment. This also runs for list loads.
		ProgressDialog.cancel();
	}

	private void onDataReadyForSendComment(JSONObject jsonObject) {
		MethodUtil.showToast(this, getString(R.string.information_detail_send_comment_success));
		// Reloads page 1 without appending, replacing the list with fresh data.
		getCommentsList(false, false);
	}

	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is closed before the toast, so a failed send does not leave it on
				// screen.
				ProgressDialog.cancel();
				MethodUtil.showToast(ExpertCommentsActivity.this, obj.toString());
			}
		});
	}

	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(ExpertCommentsActivity.this,
						ExpertCommentsActivity.this.getResources().getString(R.string.request_error));
			}
		});

	}
}
