/*
 * Adds a "load more" footer under its first child ListView and keeps the paging arithmetic. After
 * XML inflation, initFootView attaches footer_layout and a scroll listener. Stopping a scroll at
 * the last row, or tapping the footer, calls the registered loadMore and switches the footer to a
 * loading state. Callers pass totals through setMore, call updateFootLayout to show or hide the
 * footer, and call loadMoreComplete to remove it.
 */
package com.solvolia.twooranges.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.CLog;

public class LoadMoreView extends FrameLayout {
	private static final String TAG = "LoadMoreView";
	private ListView listView;
	private TextView more;
	private ProgressBar mProgressBar;
	private boolean isEnd = false;
	private int totalNum;
	private int pageSize = 10;
	private int curPageNo = 1; // 已经加载的页面
	private int totalPages;
	private int firstPageSize = 0; // 首页加载个数
	private LinearLayout footer_layout; // 底部layout
	private LinearLayout foot; // 底部点击事件

	public LoadMoreView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor inflates the footer views; after the one-argument constructor,
	 * footer_layout, foot, more and mProgressBar stay null.
	 */
	public LoadMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footer_layout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.load_more_view, null);
		foot = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.load_more_bom_view, null);
		more = (TextView) foot.findViewById(R.id.refresh_bom_txt);
		mProgressBar = (ProgressBar) foot.findViewById(R.id.refbar);
	}

	// XML 布局实例化完毕后的回调。
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initFootView();
	}

	void initFootView() {
		if (listView == null) {
			// The first child must be a ListView; the null check makes repeated calls no-ops.
			listView = (ListView) getChildAt(0);
			listView.addFooterView(footer_layout);
			listView.setFooterDividersEnabled(false);
			listView.setHeaderDividersEnabled(false);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// Fires on the idle state after onScroll flagged the end, and only when a
						// next page exists; clearing isEnd gives one call per stop. loadMore is
						// skipped while the footer already shows the loading text, but onLoadMore
						// still runs.
						if (isEnd) {
							if (isHasNextPage()) {
								CLog.info(TAG, "loadMore!!");
								isEnd = false;
								if (more != null) {
									if (!more.getText()
											.toString()
											.equals(getContext()
													.getResources()
													.getString(
															R.string.load_more_doing_update))) {
										if (mRefreshListioner != null) {
											mRefreshListioner.loadMore();
										}
									}
								}
								onLoadMore();
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Last row visible: e.g. 25 items, 8 visible, first visible 17 gives 25 - 8 =
					// 17. The footer counts in totalItemCount.
					if (totalItemCount - visibleItemCount == firstVisibleItem
							&& totalItemCount > 0 && firstVisibleItem >= 0) {// 可以确定滑动到最后一条数据显示时触发
						isEnd = true;
					}
				}
			});

			foot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRefreshListioner != null) {
						mRefreshListioner.loadMore();
					}
					// A disabled foot gets no clicks, and updateFootLayout and onLoadMore disable
					// it when there is no next page or a load is running.
					onLoadMore();
				}
			});
		}
	}

	public ListView getListViewOfMoreView() {
		return this.listView;
	}

	public void updateFootLayout() {
		if (isHasNextPage()) {
			listView.setFooterDividersEnabled(true);
			more.setText(R.string.load_more_more);
			foot.setEnabled(true);

			// foot is added only once, so footer_layout holds at most this one child.
			if (footer_layout.getChildCount() <= 0)
				footer_layout.addView(foot);
			foot.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		} else {
			
			foot.setEnabled(false);
			if (footer_layout.getChildCount() > 0)
				footer_layout.removeView(foot);
			foot.setVisibility(View.GONE);
		}
	}

	/**
	 * Disabled so taps are ignored; the text set here is the one the scroll listener checks to
	 * skip a second load.
	 */
	public void onLoadMore() {
		foot.setEnabled(false);
		foot.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		more.setText(R.string.load_more_doing_update);
	}
	
	public void loadMoreComplete(){
		foot.setEnabled(false);
		if (footer_layout.getChildCount() > 0)
			footer_layout.removeView(foot);
		foot.setVisibility(View.GONE);
	}

	private OnRefreshListioner mRefreshListioner;

	public void setRefreshListioner(OnRefreshListioner refreshListioner) {
		mRefreshListioner = refreshListioner;
	}

	public interface OnRefreshListioner {
		// 加载更多
		public void loadMore();
	}

	public void setMore(int totalNum, int curPageNo) {
		setTotalNum(totalNum);
		setCurPageNo(curPageNo);
	}

	public boolean isHasNextPage() {
		// True only when curPageNo < totalPages, because getNextPage returns curPageNo when there
		// is no further page.
		return getNextPage() > getCurPageNo();
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getCurPageNo() {
		return curPageNo;
	}

	private void setTotalNum(int totalNum) {
		this.totalNum = totalNum;

		// With pageSize 10 and no first-page size, totalNum 25 gives 2 full pages plus a remainder
		// of 5, so 3 pages; 0 items give 0 pages.
		if (firstPageSize == 0) {
			totalPages = totalNum / pageSize;
			int j = totalNum % pageSize;
			if (j > 0) {
				totalPages++;
			}
		} else {
			// With firstPageSize 5, totalNum 25 gives (25 - 5) / 10 + 1 = 3 and remainder 0, so 3
			// pages; totalNum ≤ firstPageSize gives 1.
			if (totalNum > firstPageSize) {
				totalPages = (totalNum - firstPageSize) / pageSize + 1;
				int j = (totalNum - firstPageSize) % pageSize;
				if (j > 0) {
					totalPages++;
				}
			} else {
				totalPages = 1;
			}
		}
	}

	/**
	 * Values ≤ 0 are ignored and larger ones are clamped to totalPages, so setTotalNum must run
	 * first, as setMore does; with 0 pages, curPageNo becomes 0.
	 */
	public void setCurPageNo(int curPageNo) {
		if (curPageNo > 0) {
			if (curPageNo > totalPages) {
				this.curPageNo = totalPages;
			} else {
				this.curPageNo = curPageNo;
			}
		}
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public int getNextPage() {
		return (curPageNo < totalPages) ? curPageNo + 1 : curPageNo;
	}

	/**
	 * Unlike getNextPage, this advances curPageNo when a next page exists and returns the new
	 * value.
	 */
	public int getAlreadyNextPage() {
		if (curPageNo < totalPages) {
			curPageNo++;
		}
		return curPageNo;
	}

	/**
	 * Must be set before setMore for totalPages to use it.
	 */
	public void setFirstPageSize(int firstSize) {
		this.firstPageSize = firstSize;
	}
}
