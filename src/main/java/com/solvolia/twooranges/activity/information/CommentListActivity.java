/*
 * Lists the comments for the item whose id arrives as the "INFORID" extra, loading them page by
 * page into a LoadMoreView. The field page holds the last page loaded. A first load asks for page
 * 1, and each load-more asks for page + 1. The callback writes the requested page and whether this
 * was a load-more into the response as "PAGE" and "MORE", and hands it to the handler. A later
 * step reads both back, so page advances only when a response arrives, and a first load replaces
 * the list while a load-more appends to it.
 */
package com.solvolia.twooranges.activity.information;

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
import com.solvolia.twooranges.service.InformationManager;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
/*
 * 评论列表
 */
public class CommentListActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;
	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;
	@InjectViewFunction(idValue = R.id.act_comment_view_loadmoreview)
	private LoadMoreView loadMoreView;
	private CommentInformationAdapter commentsAdapter;
	/**
	 * Advanced only from a response's "PAGE" value, so a failed request leaves it unchanged and
	 * the next load-more asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Shared by reference with commentsAdapter, so changes show after notifyDataSetChanged.
	 */
	private List<CommentInformation> listComment = new ArrayList<CommentInformation>();
	private String id;

	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_information);
		MethodUtil.autoInjectAllField(this);
		// initInstance must precede getCommentList because the request uses id; injection must
		// precede initView because it sets text and listeners on injected views.
		initInstance();
		initView();
		getCommentList(false);
	}

	private void initInstance() {
		Bundle pageData = getIntent().getExtras();
		if (pageData != null) {
			id = pageData.getString("INFORID");
		}
	}

	private void initView() {
		titleView.setText(R.string.information_detail_input_comment);
		setViewClickListener();
		setListAndAdapter();
	}

	private void setViewClickListener() {
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void setListAndAdapter() {

		loadMoreView.setRefreshListioner(new loadMoreListener());
		commentsAdapter = new CommentInformationAdapter(this, listComment,
				cancelExpertClickListener);
		loadMoreView.getListViewOfMoreView().setAdapter(commentsAdapter);
	}

	private class loadMoreListener implements
			LoadMoreView.OnRefreshListioner {
		@Override
		public void loadMore() {
			getCommentList(true);
		}
	}

	private void getCommentList(final boolean isMore) {
		// For example, with page at 2 a load-more requests page 3, while a first load always
		// requests page 1.
		final int requestPage = isMore ? page + 1 : 1;
		InformationManager informationManager = new InformationManager();
		informationManager.getCommentList(id, requestPage,
				new IJSONResponseCallback() {
					@Override
					public void handleResponse(JSONObject response) {
						try {
							// If these puts fail, "PAGE" reads as 0 and "MORE" as false later, so
							// page resets and the list is replaced.
							response.put("PAGE",
									requestPage);
							response.put("MORE", isMore);
						} catch (Exception e) {
							e.printStackTrace();
						}
						MethodUtil.SetMessageToSend(CommentListActivity.this,
								"item", "", response,
								handler, 0, GET_RESPONSE_DATA_SUCCESS);
					}

					@Override
					public void handleError(int errorCode) {
						handler.sendEmptyMessage(20002);
					}
				}, this, false);
	}

	private final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Every message code closes the progress dialog before dispatching.
			ProgressDialog.cancel();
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

	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The cast assumes a JSONObject, and only a "resType" of 0 or a missing key
				// reaches the list update.
				JSONObject jsonObject = (JSONObject) obj;
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetCommentList(jsonObject);
					break;
				default:
					break;
				}
			}
		});
	}

	private void onDataReadyForGetCommentList(JSONObject jsonObject) {
		JSONArray itemArray = jsonObject
				.optJSONArray("item");
		boolean isMore = false;
		if (jsonObject != null) {
			isMore = jsonObject.optBoolean("MORE",
					false);
		}

		// A missing "total" reads as 0, which makes hasMore false.
		final int total = jsonObject.optInt("total");
		page = jsonObject.optInt("PAGE");

		// A first load clears the old comments even when the new page is empty, and a load-more
		// keeps them and appends.
		if (!isMore) {
			listComment.clear();
		}
		if (itemArray != null && itemArray.length() > 0) {
			for (int i = 0; i < itemArray.length(); i++) {
				JSONObject itemObj = itemArray.optJSONObject(i);
				// Array entries that are not JSON objects are skipped.
				if (itemObj != null) {
					final CommentInformation commentModel = new CommentInformation(
							itemObj);
					listComment.add(commentModel);
				}
			}

			// hasMore is true while fewer comments are held than total. For example, 20 of 25 passes
			// 1000, and 25 of 25 passes 1.
			boolean hasMore = listComment.size() < total;
			loadMoreView.setMore(hasMore ? 1000 : 1,
					loadMoreView.getCurPageNo());
			loadMoreView.updateFootLayout();
			commentsAdapter.notifyDataSetChanged();
		}

		// The toast fires after a first load or a load-more whenever no comments are held at all.
		if (listComment.size() == 0) {
			MethodUtil.showToast(this,
					getString(R.string.infor_list_return_failed));
		}

	}

	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MethodUtil.showToast(CommentListActivity.this, obj.toString());
			}
		});
	}

	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MethodUtil.showToast(CommentListActivity.this,
						getResources().getString(R.string.request_error));
			}
		});
	}

	private View.OnClickListener cancelExpertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A missing or non-numeric tag leaves -1 after the parse.
			int tag = -1;
			try {
				tag = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
