/*
 * Shows a paged list of online tests filtered by grade and sort order, and lets the user follow a
 * test or open its detail screen. Each request goes through TestManager with a callback. The
 * callback adds its own context to the JSON reply: page and load-more flag for lists, or test id,
 * row position and direction for follows. It then passes the reply to the shared handler, which
 * dispatches on message code and then on resType. The fields gradeNo, rankNo and page are read
 * when each request is built, and only a successful list reply moves page. Each onResume reloads
 * page 1, and so does closing a filter popup after picking an option.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.test.TestInfoActivity;
import com.solvolia.twooranges.adapter.TestOnlineAdapter;
import com.solvolia.twooranges.bean.Test;
import com.solvolia.twooranges.net.IJSONResponseCallback;
import com.solvolia.twooranges.service.TestManager;
import com.solvolia.twooranges.util.MethodUtil;
import com.solvolia.twooranges.view.LoadMoreView;
import com.solvolia.twooranges.view.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint warning is suppressed because handler is an anonymous inner Handler that keeps a
 * reference to this fragment.
 */
@SuppressLint("HandlerLeak")
public class TestOnlineFragment extends Fragment {

	private LinearLayout gradeLayout, rankLayout;
	private TextView gradeTxtView, rankTxtView;

	private PopupWindow popupWindowForGrade, popupWindowForRank;
	/**
	 * Success code for the handler switch, kept apart from the 20001 and 20002 failure codes
	 * handled in the same switch.
	 */
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;

	private LoadMoreView loadMoreView;
	private TestOnlineAdapter adapter;

	/**
	 * -1 means no grade chosen yet; a tapped popup option replaces it with that option's view tag,
	 * and it is sent unchanged with every list request.
	 */
	private int gradeNo = -1;
	private int rankNo = -1;
	/**
	 * Page of the last list reply applied; a failed request leaves it as it was, so the next
	 * load-more asks for the same page again.
	 */
	private int page = 1;

	/**
	 * Backing list shared with the adapter; rows report their index here through their view tag,
	 * which the click listeners parse.
	 */
	private List<Test> listTest = new ArrayList<Test>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_test_online, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MethodUtil.autoInjectAllField(getActivity());
		initView();
	}

	private void initView() {
		gradeLayout = (LinearLayout) getView().findViewById(
				R.id.test_online_top_tab_choose_grade_layout);
		rankLayout = (LinearLayout) getView().findViewById(
				R.id.test_online_top_tab_order_layout);
		gradeTxtView = (TextView) getView().findViewById(
				R.id.test_online_top_tab_choose_grade_txt);
		rankTxtView = (TextView) getView().findViewById(
				R.id.test_online_top_tab_order_txt);
		loadMoreView = (LoadMoreView) getView().findViewById(
				R.id.test_online_view_loadmoreview);

		setViewClickListener();
		setListAndAdapter();
		// Passing false builds both popups without showing them, so PopupWindowClick can call
		// isShowing on both without a null check.
		showOrDismissPopWindowForGrade(false);
		showOrDismissPopWindowForRank(false);
	}

	private void setViewClickListener() {
		gradeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForGrade(true);
			}
		});

		rankLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrDismissPopWindowForRank(true);
			}
		});

	}

	private void setListAndAdapter() {
		loadMoreView.setRefreshListioner(new loadMoreListener());
		adapter = new TestOnlineAdapter(getActivity(), listTest,
				toTestClickListener, addFollowClickListener);
		loadMoreView.getListViewOfMoreView().setAdapter(adapter);
	}

	/**
	 * Builds the popup on first use; with isShow true it toggles, dismissing it if shown, else
	 * dropping it below the grade tab at half the layout width and 205 dp tall.
	 */
	private void showOrDismissPopWindowForGrade(boolean isShow) {
		if (popupWindowForGrade == null) {
			View contentView = LayoutInflater.from(getActivity()).inflate(
					R.layout.popup_module_grade_list, null);
			int width = MethodUtil.getLayoutWidth(getActivity()) / 2;
			popupWindowForGrade = new PopupWindow(contentView, width,
					MethodUtil.dip2px(getActivity(), 205));
			// A non-null background together with focusable lets the popup close on an outside
			// touch or the back key.
			popupWindowForGrade.setBackgroundDrawable(new BitmapDrawable());
			popupWindowForGrade.setFocusable(true);

			TextView grade0Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_0_txt);
			TextView grade1Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_1_txt);
			TextView grade2Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_2_txt);
			TextView grade3Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_3_txt);
			TextView grade4Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_4_txt);
			TextView grade5Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_5_txt);
			TextView grade6Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_6_txt);
			TextView grade7Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_7_txt);
			TextView grade8Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_8_txt);
			TextView grade9Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_9_txt);
			TextView grade10Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_10_txt);
			TextView grade11Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_11_txt);
			TextView grade12Txt = (TextView) contentView
					.findViewById(R.id.popup_grade_12_txt);

			// Every option gets a grade-mode listener; the grade number comes from the view's tag
			// in the layout, not from which TextView it is.
			grade0Txt.setOnClickListener(new PopupWindowClick(true));
			grade1Txt.setOnClickListener(new PopupWindowClick(true));
			grade2Txt.setOnClickListener(new PopupWindowClick(true));
			grade3Txt.setOnClickListener(new PopupWindowClick(true));
			grade4Txt.setOnClickListener(new PopupWindowClick(true));
			grade5Txt.setOnClickListener(new PopupWindowClick(true));
			grade6Txt.setOnClickListener(new PopupWindowClick(true));
			grade7Txt.setOnClickListener(new PopupWindowClick(true));
			grade8Txt.setOnClickListener(new PopupWindowClick(true));
			grade9Txt.setOnClickListener(new PopupWindowClick(true));
			grade10Txt.setOnClickListener(new PopupWindowClick(true));
			grade11Txt.setOnClickListener(new PopupWindowClick(true));
			grade12Txt.setOnClickListener(new PopupWindowClick(true));
		}

		if (isShow) {
			if (popupWindowForGrade.isShowing()) {
				popupWindowForGrade.dismiss();
			} else {
				popupWindowForGrade.showAsDropDown(gradeLayout, 0, 0);
			}
		}
	}

	/**
	 * Same lazy build and toggle as the grade popup, with two options and a height of 150 dp.
	 */
	private void showOrDismissPopWindowForRank(boolean isShow) {
		if (popupWindowForRank == null) {
			View contentView = LayoutInflater.from(getActivity()).inflate(
					R.layout.popup_module_rank_list, null);
			int width = MethodUtil.getLayoutWidth(getActivity()) / 2;
			popupWindowForRank = new PopupWindow(contentView, width,
					MethodUtil.dip2px(getActivity(), 150));
			popupWindowForRank.setBackgroundDrawable(new BitmapDrawable());
			popupWindowForRank.setFocusable(true);

			TextView rank0Txt = (TextView) contentView
					.findViewById(R.id.popup_rank_0_txt);
			TextView rank1Txt = (TextView) contentView
					.findViewById(R.id.popup_rank_1_txt);

			rank0Txt.setOnClickListener(new PopupWindowClick(false));
			rank1Txt.setOnClickListener(new PopupWindowClick(false));
		}

		if (isShow) {
			if (popupWindowForRank.isShowing()) {
				popupWindowForRank.dismiss();
			} else {
				popupWindowForRank.showAsDropDown(rankLayout, 0, 0);
			}
		}
	}

	private class loadMoreListener implements
			LoadMoreView.OnRefreshListioner {
		@Override
		public void loadMore() {
			getDataOfTest(true);
		}
	}

	/**
	 * Works out the page to request: with page 3, load-more asks for 4 and a refresh asks for 1;
	 * page itself is not changed here.
	 */
	private void getDataOfTest(final boolean loadMore) {
		double pa = page;
		if(loadMore){
			pa++;
		}else{
			pa = 1;
		}
		final int p = (int) pa;
		new TestManager().get_DataOfTest(p, gradeNo, rankNo,
				new IJSONResponseCallback() {
			
					@Override
					public void handleResponse(JSONObject response) {
						try {
							// Tags the reply so the handler, which runs later, knows which page
							// and mode it belongs to. If a put fails, optInt later yields page 0
							// and MORE reads as false, so the reply is treated as a refresh.
							response.put("PAGE", p);
							response.put("MORE", loadMore);
						} catch (Exception e) {
							e.printStackTrace();
						}
						MethodUtil.SetMessageToSend(getActivity(), "item", "",
								response, handler, 0,
								GET_RESPONSE_DATA_SUCCESS);
					}

					@Override
					public void handleError(int code) {
						// 20002: request error
						handler.sendEmptyMessage(20002);
					}
				}, getActivity(), false);
	}


	/**
	 * Shows a progress dialog that the handler cancels, then puts position and direction into the
	 * reply so onDataReadyForFollow can update that row.
	 */
	private void addOrCancelFollow(final boolean isAddOrCancel, final String testId,final int position) {
		ProgressDialog.show(getActivity(), false, true);
		new TestManager().addOrCancelFollow(testId, new IJSONResponseCallback() {
			
			@Override
			public void handleResponse(JSONObject response) {
				try {
					response.put("TESTID", testId);
					response.put("POSITION", position);
					response.put("ISADDORCANCEL", isAddOrCancel);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MethodUtil.SetMessageToSend(getActivity(), "errno", "",
						response, handler, 1,
						GET_RESPONSE_DATA_SUCCESS);
			}
			
			@Override
			public void handleError(int code) {
				// 20002: request error
				handler.sendEmptyMessage(20002);
			}
		}, getActivity(), false);
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is cancelled for every message, before the activity check, so a late
			// reply still clears it.
			ProgressDialog.cancel();
			// A reply that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case GET_RESPONSE_DATA_SUCCESS:
				onDataReadyForProcessData(msg.obj);
				break;
			// 20001: response reported a failure
			case 20001:
				onDataReadyForFailedMessage(msg.obj);
				break;
			// 20002: request error
			case 20002:
				onDataReadyForErrorMessage();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	private void onDataReadyForProcessData(final Object obj) {
		// Work is posted with runOnUiThread before the list and adapter are touched; resType 0 is
		// a list reply and 1 a follow reply.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				JSONObject jsonObject = (JSONObject) obj;
				int type = jsonObject.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetData(jsonObject);
					break;

				case 1:
					onDataReadyForFollow(jsonObject);
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * A refresh clears the list before appending, and load-more appends; array entries that are
	 * not objects are skipped. count becomes 1000 only when the list grew and now has more than 5
	 * entries, otherwise 1. Example: a load-more that adds nothing gives count 1 and a toast; a
	 * refresh returning 4 tests gives count 1 with no toast.
	 */
	private void onDataReadyForGetData(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.optJSONArray("item");
		boolean isMore = false;
		if(jsonObject != null){
			isMore = jsonObject.optBoolean("MORE",false);
		}
		// page comes from the reply, not from the request, so it tracks the last page actually
		// shown.
		page = jsonObject.optInt("PAGE");
		if (!isMore) {
			listTest.clear();
		}
		int listOldSize = listTest.size();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = jsonArray.optJSONObject(i);
				if (o != null) {
					Test test = new Test(o);
					listTest.add(test);
				}
			}

			int count = 1;
			if (listTest.size() > listOldSize && listTest.size()>5) {
				count = 1000;
			} else {
				if(isMore){
					MethodUtil.showToast(getActivity(),getString(R.string.infor_list_load_failed));
				}
			}
			loadMoreView.setMore(count, loadMoreView.getCurPageNo());
		} else {
			if (!isMore) {
				MethodUtil.showToast(getActivity(),getString(R.string.infor_list_return_failed));
			}
			loadMoreView.setMore(1, 1);
		}

		loadMoreView.updateFootLayout();
		adapter.notifyDataSetChanged();
		ProgressDialog.cancel();
	}
	
	/**
	 * Updates the tapped row in place: follow becomes "1" or "0" and fans_count is taken from the
	 * reply's data.
	 */
	private void onDataReadyForFollow(JSONObject jsonObject) {
		boolean isAddOrCancel = jsonObject.optBoolean("ISADDORCANCEL");
		int  position = jsonObject.optInt("POSITION");
		int data = jsonObject.optInt("data");
		// Checks the position against the current list, because a refresh may have shrunk it while
		// the follow request was in flight.
		if(position < listTest.size()){
			Test test = listTest.get(position);
			test.follow = isAddOrCancel?"1":"0";
			test.fans_count = String.valueOf(data);
			listTest.set(position, test);
			adapter.notifyDataSetChanged();
			MethodUtil.showToast(getActivity(),(isAddOrCancel?getString(R.string.test_online_add_follow_success):getString(R.string.test_online_cancel_follow_failed)));
		}
	}

	/**
	 * Any non-empty failure text is replaced with a load-more or first-load message, depending on
	 * whether the list already has tests; empty text shows no toast.
	 */
	private void onDataReadyForFailedMessage(final Object obj) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();
				if (loadMoreView != null) {
					loadMoreView.loadMoreComplete();
				}
				String s = obj.toString();
				if (s.length() > 0) {
					if(listTest.size() > 0){
						s = getString(R.string.infor_list_load_failed);
					}else{
						s = getString(R.string.infor_list_return_failed);
					}
				}
				if (s.length() > 0) {
					MethodUtil.showToast(getActivity(), s);
				}
			}
		});
	}

	/**
	 * Ends any pending load-more footer state and shows a generic request-error toast.
	 */
	private void onDataReadyForErrorMessage() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();

				if (loadMoreView != null) {
					loadMoreView.loadMoreComplete();
				}
				MethodUtil.showToast(getActivity(), getResources()
						.getString(R.string.request_error));
			}
		});
	}

	/**
	 * A row tag that is missing or cannot be parsed leaves -1 and nothing happens; otherwise the
	 * Test at that index is passed as an extra to the detail screen.
	 */
	private View.OnClickListener toTestClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = -1;
			try {
				tag = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (tag != -1) {
				Test test = listTest.get(tag);
				Intent intent = new Intent(getActivity(), TestInfoActivity.class);
				intent.putExtra("TAGTEST", test);
				getActivity().startActivity(intent);
			}
		}
	};

	private View.OnClickListener addFollowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tag = -1;
			try {
				tag = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The size check skips stale tags left after a refresh shrank the list.
			if (tag != -1 && tag < listTest.size()) {
				Test test = listTest.get(tag);
				// A request is sent only when follow is "0", so the first argument passed here is
				// always true and this listener never cancels.
				if(test.follow.equals("0")){
					addOrCancelFollow(test.follow.equals("0"), test.id,tag);
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Reloads page 1 with the current filters on every resume, including the first display.
		getDataOfTest(false);
	}

	/**
	 * One listener class serves both popups; isGradeOrRank true means grade mode, false rank mode.
	 */
	class PopupWindowClick implements View.OnClickListener {
		private boolean isGradeOrRank = true;

		public PopupWindowClick(boolean isGradeOrRank) {
			this.isGradeOrRank = isGradeOrRank;
		}

		@Override
		public void onClick(View v) {
			int tag = -1;
			try {
				tag = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (tag != -1) {
				if (isGradeOrRank) {
					gradeNo = tag;
					// The popup is showing while its option is tapped, so this toggle call
					// dismisses it.
					showOrDismissPopWindowForGrade(true);
				}else{
					rankNo = tag;
					showOrDismissPopWindowForRank(true);
				}
				
				// Reloads only once both popups are closed; this relies on initView having created
				// both popups.
				if (!popupWindowForGrade.isShowing() && !popupWindowForRank.isShowing()) {
					getDataOfTest(false);
				}

				TextView view;
				if (isGradeOrRank) {
					view = gradeTxtView;
				} else {
					view = rankTxtView;
				}
				TextView textView = (TextView) v;
				// Copies the chosen option's text into the matching tab label.
				view.setText(textView.getText());
			}
		}
	}
}
