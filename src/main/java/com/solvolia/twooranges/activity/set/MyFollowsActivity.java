/*
 * Shows the user's followed experts and followed tests as two pages of a ViewPager with tab labels
 * above it. Selecting a page, by swipe or by tapping a tab, restyles the tabs, records the page in
 * position and requests page one of that list through SetManager. The network callback tags the
 * JSON with PAGE, MORE and type and passes it with the handler to MethodUtil.SetMessageToSend. The
 * handler routes GET_RESPONSE_DATA_SUCCESS replies whose resType is 0 to onDataReadyForGetData,
 * which ignores replies for a page no longer shown, replaces or appends to the list and sets the
 * load-more state. Scrolling for more calls get_my_follow_list again with loadMore true. Experts
 * and tests keep separate page counters, lists and adapters.
 */
package com.solvolia.twooranges.activity.set;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.activity.expert.ExpertDetailActivity;
import com.solvolia.twooranges.activity.test.TestInfoActivity;
import com.solvolia.twooranges.adapter.MyFollowsExpertAdapter;
import com.solvolia.twooranges.adapter.MyFollowsTestAdapter;
import com.solvolia.twooranges.bean.Expert;
import com.solvolia.twooranges.bean.Test;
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

/**
 * 我的关注页面
 */
@SuppressLint("HandlerLeak")
public class MyFollowsActivity extends Activity {

	@InjectViewFunction(idValue = R.id.top_view_title_txt)
	private TextView titleView;

	@InjectViewFunction(idValue = R.id.top_back_img)
	private ImageView backView;

	@InjectViewFunction(idValue = R.id.my_follows_top_tab_expert_txt)
	private TextView followExpertTxt;
	@InjectViewFunction(idValue = R.id.my_follows_top_tab_test_txt)
	private TextView followTestTxt;
	@InjectViewFunction(idValue = R.id.my_follows_view_viewpager)
	private ViewPager viewPager;

	// 当前页面对应的加载更多视图
	private LoadMoreView loadMoreView;

	/**
	 * Last page number loaded for each list, copied from the PAGE field of a reply; a load more
	 * asks for one past it, a refresh asks for page 1.
	 */
	private int page_expert = 1;
	private int page_test = 1;

	/**
	 * Also the filter for replies: one whose type differs from this value is ignored.
	 */
	private int position = 0;// 用来标识，当前页面是专家关注还是测评关注

	private MyFollowsExpertAdapter adapterExpert;
	private MyFollowsTestAdapter adapterTest;

	private List<Expert> listExpert = new ArrayList<Expert>(); // 关注专家列表数据
	private List<Test> listTest = new ArrayList<Test>(); // 关注测评列表数据

	/**
	 * Message code for a successful list reply; the handler also reacts to 20001 (shows the reply
	 * text) and 20002, which handleError sends for the request-error toast.
	 */
	private static final int GET_RESPONSE_DATA_SUCCESS = 10011;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_follows);
		MethodUtil.autoInjectAllField(this);

		initView();
	}

	private void initView() {
		titleView.setText(R.string.my_follows_title);
		setViewClickListener();
		// Both adapters must exist before initViewPager, because selecting page 0 there triggers
		// the first load, which attaches them to the list views.
		setFollowExpertListAndAdapter();
		initViewPager();
	}

	/**
	 * 设置界面点击事件
	 */
	private void setViewClickListener() {
		backView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		followExpertTxt.setOnClickListener(setViewChangeListener);
		followTestTxt.setOnClickListener(setViewChangeListener);
	}

	private void initViewPager() {
		viewPager.setAdapter(new MyFollowsPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int th) {
				// Page 0 is experts and page 1 is tests; with only two pages, the modulo leaves th
				// unchanged.
				boolean isTheFirst = th % 2 == 0 ? true : false;
				position = isTheFirst ? 0 : 1;
				MyFollowsActivity.this.followExpertTxt
						.setTextAppearance(
								MyFollowsActivity.this,
								isTheFirst ? R.style.text_style_font17_set_orange
										: R.style.text_style_font17_userinfo_black);
				MyFollowsActivity.this
						.followTestTxt
						.setTextAppearance(
								MyFollowsActivity.this,
								isTheFirst ? R.style.text_style_font17_userinfo_black
										: R.style.text_style_font17_set_orange);
				// Every selection reloads the chosen list from page 1 with caching allowed, so
				// switching tabs refreshes the list, and a failed request on this path shows no
				// error toast.
				get_my_follow_list(position, false, true);
			}
		});
		// Moving to page 1 and back to 0 makes the listener see page 0 selected, so the expert tab
		// is styled and loaded at start; this also sends a tests request, whose reply is then
		// ignored while position is 0.
		viewPager.setCurrentItem(1);
		viewPager.setCurrentItem(0);
	};

	/**
	 * 初始化关注专家列表以及其适配器
	 * 
	 */
	private void setFollowExpertListAndAdapter() {
		adapterExpert = new MyFollowsExpertAdapter(MyFollowsActivity.this,
				listExpert, detailExpertClickListener);
		adapterTest = new MyFollowsTestAdapter(MyFollowsActivity.this, listTest,
				detailTestClickListener);
	}

	/**
	 * Function:获取关注的专家列表或测评列表
	 * 
	 * @param type
	 *            类型：专家或测评
	 * @param loadMore
	 *            刷新或加载更多数据
	 * @param isCache
	 *            是否缓存
	 * @return void
	 */
	private void get_my_follow_list(final int type, final boolean loadMore,
			final boolean isCache) {
		// The counter only passes through a double and is cast back to int below; with page_expert
		// 2, a load more asks for page 3, and any refresh asks for page 1.
		double page;
		if (type == 0) {
			page = page_expert;
		} else {
			page = page_test;
		}
		if (loadMore) {
			page++;
		} else {
			page = 1;
		}
		final int page1 = (int) page;
		// Type 0 asks for "professor" follows, and any other value asks for "testing".
		new SetManager().my_follow_expertOrTest(type == 0 ? "professor"
				: "testing", page1, new IJSONResponseCallback() {

			@Override
			public void handleResponse(JSONObject response) {
				// These tags let the handler drop stale replies, tell a refresh from a load more,
				// and store the page number.
				try {
					response.put("PAGE", page1);
					response.put("MORE", loadMore);
					response.put("type", type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				MethodUtil.SetMessageToSend(MyFollowsActivity.this, "item", "",
						response, handler, 0, GET_RESPONSE_DATA_SUCCESS);
			}

			@Override
			public void handleError(int code) {
				// Cached refreshes fail silently; only load-more requests, which pass isCache
				// false, post 20002.
				if (!isCache) {
					handler.sendEmptyMessage(20002);
				}
			}
		}, this, isCache);
	}

	/**
	 * Function:数据返回成功后判断属于哪个接口的返回值，然后分别处理
	 * 
	 * @param obj
	 * @return void
	 */
	private void onDataReadyForProcessData(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				JSONObject jobj = (JSONObject) obj;
				// Only resType 0 is processed; any other value leaves the screen unchanged.
				int type = jobj.optInt("resType");
				switch (type) {
				case 0:
					onDataReadyForGetData(jobj);
					break;
				}
			}
		});
	}

	/**
	 * Function:处理获取关注列表数据成功的逻辑
	 * 
	 * @param jobj
	 *            返回的数据
	 * @return void
	 */
	private void onDataReadyForGetData(JSONObject jobj) {
		int type = jobj.optInt("type", 0);
		// Drops a reply for a page the user has left, such as the tests reply from the start-up
		// page flip.
		if (type == position) {
			JSONArray jitem = jobj.optJSONArray("item");

			// 是否为加载更多的请求
			boolean more = false;
			if (jobj != null) {
				more = jobj.optBoolean("MORE", false);
			}
			if (!more) {
				// On a refresh, loadMoreView is rebound to the current page's view and given the
				// matching adapter, so later load-more calls and footer updates act on this page.
				setLoadMoreView(viewPager, position); // 设置加载更多事件和界面样式
			}
			if (position == 0) {
				// The page this reply was for becomes the base for the next load more.
				page_expert = jobj.optInt("PAGE");
				if (!more) {
					listExpert.clear();
				}
				// The size before appending shows whether this reply added any rows.
				int listOldSize = listExpert.size();

				if (jitem != null) {
					for (int i = 0; i < jitem.length(); ++i) {
						JSONObject jobjItem = jitem.optJSONObject(i);
						if (jobjItem != null) {
							Expert rs = new Expert(jobjItem);
							listExpert.add(rs);
						}
					}
					// pageNo is 1000 only when the list holds more than 5 experts and this reply
					// brought more than 5; a refresh returning 10 gives 1000, one returning 3
					// gives 1.
					int pageNo = 1;
					// A refresh replaced the list, so the adapter is told even when it came back
					// empty.
					if (listExpert.size() > listOldSize || !more
							|| loadMoreView.getListViewOfMoreView().getCount() == 0) {
						if (listExpert.size() > 5 && jitem.length() > 5) {
							pageNo = 1000;
						}
						adapterExpert.notifyDataSetChanged();
					} else if (more) {
						MethodUtil.showToast(this, this
								.getString(R.string.infor_list_load_failed));
					}
					loadMoreView.setMore(pageNo, loadMoreView.getCurPageNo());
				} else {
					// A reply without an item array shows the return-failed toast only on a
					// refresh; in either case the load-more state is set to 1, 1.
					if (!more) {
						MethodUtil.showToast(this, this
								.getString(R.string.infor_list_return_failed));
					}
					loadMoreView.setMore(1, 1);
				}
			} else {
				page_test = jobj.optInt("PAGE");
				if (!more) {
					listTest.clear();
				}
				int listOldSize = listTest.size();
				if (jitem != null) {
					for (int i = 0; i < jitem.length(); ++i) {
						JSONObject jobjItem = jitem.optJSONObject(i);
						if (jobjItem != null) {
							Test rs = new Test(jobjItem);
							listTest.add(rs);
						}
					}
					int pageNo = 1;
					// In the tests list, pageNo becomes 1000 when this reply added rows and the
					// list then exceeds 5; a refresh that added nothing shows no toast here.
					if (listTest.size() > listOldSize
							&& listTest.size() > 5) {
						pageNo = 1000;
					} else if (more) {
						MethodUtil.showToast(this, this
								.getString(R.string.infor_list_load_failed));
					}
					loadMoreView.setMore(pageNo, loadMoreView.getCurPageNo());
				} else {
					if (!more) {
						MethodUtil.showToast(this, this
								.getString(R.string.infor_list_return_failed));
					}
					loadMoreView.setMore(1, 1);
				}
				// The tests adapter is notified after every accepted reply, whether or not rows
				// changed.
				adapterTest.notifyDataSetChanged();
			}
			// The footer is redrawn after each accepted reply, in either list.
			loadMoreView.updateFootLayout();
		}
		// The dialog is cancelled even when the reply was dropped as stale.
		ProgressDialog.cancel();
	}

	/**
	 * Function:加载更多和刷新的数据
	 * 
	 * @return void
	 */
	private class loadMoreListener implements LoadMoreView.OnRefreshListioner {

		public void loadMore() {
			// Load more always targets the page now shown and skips the cache, so its failures
			// reach the error toast.
			get_my_follow_list(position, true, false);
		}
	}

	/**
	 * ViewPager数据适配器
	 */
	class MyFollowsPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(MyFollowsActivity.this).inflate(
					R.layout.view_my_follows, null);
			LoadMoreView loadMore = (LoadMoreView) view
					.findViewById(R.id.my_follows_view_loadmoreview);
			// Both pages inflate the same layout, so each LoadMoreView is given a distinct id that
			// setLoadMoreView can search the whole pager for.
			loadMore.setId(position == 0 ? R.id.follow_expert_loadview
					: R.id.follow_text_loadview);
			try {
				((ViewPager) container).addView(view, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int i, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 设置加载更多数据监听器和界面
	 * 
	 * @param view
	 * @param type
	 * @return void
	 */
	private void setLoadMoreView(View view, int type) {
		// Looked up across the whole pager by id, so the page for this type must already be
		// instantiated.
		loadMoreView = (LoadMoreView) view
				.findViewById(type == 0 ? R.id.follow_expert_loadview
						: R.id.follow_text_loadview);
		loadMoreView.getListViewOfMoreView().setAdapter(
				type == 0 ? adapterExpert : adapterTest);
		loadMoreView.setRefreshListioner(new loadMoreListener());
	}

	/**
	 * 顶部标签切换事件
	 */
	private View.OnClickListener setViewChangeListener = new View.OnClickListener() {
		public void onClick(View v) {
			boolean isTheFirst = v.getId() == R.id.my_follows_top_tab_expert_txt ? true
					: false;
			viewPager.setCurrentItem(isTheFirst ? 0 : 1);
		}
	};

	private View.OnClickListener detailExpertClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row's tag carries its list index as text; a missing or non-numeric tag leaves
			// idx at -1 and the click is ignored.
			int idx = -1;
			try {
				idx = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (idx != -1) {
				Expert tagexpert = listExpert.get(idx);
				Intent intent = new Intent(MyFollowsActivity.this,
						ExpertDetailActivity.class);
				intent.putExtra("EXPERT", tagexpert);
				startActivity(intent);
			}
		}

	};

	private View.OnClickListener detailTestClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same tag-to-index rule as the expert rows, here indexing listTest.
			int idx = -1;
			try {
				idx = Integer.parseInt(v.getTag().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (idx != -1) {
				Test tagTest = listTest.get(idx);
				Intent intent = new Intent(MyFollowsActivity.this,
						TestInfoActivity.class);
				intent.putExtra("TAGTEST", tagTest);
				startActivity(intent);
			}
		}
	};

	private void onDataReadyForFailedMessage(final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();

				String msgText = obj.toString();
				// An empty failure message shows no toast, only closes the dialog.
				if (msgText.length() > 0) {
					MethodUtil.showToast(MyFollowsActivity.this, msgText);
				}
			}
		});
	}

	private void onDataReadyForErrorMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog.cancel();
				MethodUtil.showToast(MyFollowsActivity.this, getResources()
						.getString(R.string.request_error));
			}
		});
	}

	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The dialog is cancelled for every message code, including codes no case handles.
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
}
