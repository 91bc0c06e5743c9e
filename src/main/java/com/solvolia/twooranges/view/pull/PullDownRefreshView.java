/*
 * A FrameLayout that lays a refresh header above a ListView and lets a downward drag pull both
 * into view. dispatchTouchEvent feeds the GestureDetector, whose onScroll moves both views through
 * move(). On release, release() starts FlingRunnable, which animates toward mDestPading: the
 * closed position (-MAX_LENGHT) or the refresh position (0). Reaching 0 in SCROLL_TO_REFRESH calls
 * onRefresh and the listener. The caller must then call onRefreshComplete to close the header.
 * mPading holds the header top between layouts, and onLayout rebuilds both children's positions
 * from it.
 */
package com.solvolia.twooranges.view.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.CLog;
import com.solvolia.twooranges.util.MethodUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 带下拉刷新头部的容器，第二个子View须为ListView。
 */
public class PullDownRefreshView extends FrameLayout implements
		GestureDetector.OnGestureListener, AnimationListener {

	private String TAG = "SimplePullDownView";

	// PullDown控件整体的高度。
	private int MAX_LENGHT = 0;

	/**
	 * mState is one of these three values or -1, which FlingRunnable sets when a close animation
	 * finishes; any value other than STATE_REFRESH shows the pull/release prompts.
	 */
	private final int STATE_REFRESH = 1;
	private final int SCROLL_TO_CLOSE = 2;
	private final int SCROLL_TO_REFRESH = 3;

	/**
	 * Finger travel is scaled by this before it moves the header, so a 20px drag moves it 14px.
	 */
	private final double SCALE = 0.7;

	private final int CLOSEDELAY = 300;

	private final int REFRESHDELAY = 300;

	private OnRefreshListioner mRefreshListioner;

	private Animation mAnimationUp;

	private Animation mAnimationDown;

	/**
	 * Target header top for the running fling: 0 to refresh, -MAX_LENGHT to close; move(..., true)
	 * never passes it.
	 */
	private int mDestPading;

	private LinearLayout mFirstChild;

	/**
	 * Current header top, read by onLayout, so every move must update it or the next layout pass
	 * would snap the views back.
	 */
	private int mPading;

	private TextView mTitle;

	private ProgressBar mProgressBar;

	private ImageView mArrow;

	private int mState = STATE_REFRESH;

	private boolean mPendingRemoved;

	/**
	 * Header top at the previous updateView call, compared with the new top to detect crossing
	 * zero and flip the arrow once.
	 */
	private int mLastTop;

	private FlingRunnable mFlinger;

	private GestureDetector mDetector;

	/**
	 * While true, every event except ACTION_DOWN is refused, so a gesture that turned into a long
	 * press cannot also drag the header.
	 */
	private boolean mLongPressing;

	private MotionEvent downEvent;

	private ListView mListView;

	private CheckForLongPress mPendingCheckForLongPress = new CheckForLongPress();

	private CheckForLongPress2 mPendingCheckForLongPress2 = new CheckForLongPress2();

	private boolean listviewDoScroll = false;

	// 刷新中提示语
	private String loading;

	// 更新时间提示语
	private String update_time;

	// 下拉提示语
	private String pulldowntorefresh;

	// 释放更新提示语
	private String releasetorefresh;

	private boolean isFirstLoading = false;

	private String mDate;

	private FrameLayout mUpdateContent;

	private LinearLayout header;

	private float lastY;

	public interface OnRefreshListioner {
		abstract void onRefresh();
	}

	public PullDownRefreshView(Context context) {
		super(context);
		// init must follow the detector's creation because it disables the detector's long-press
		// handling.
		this.mDetector = new GestureDetector(context, this);
		this.mFlinger = new FlingRunnable();
		init();
		addRefreshBar();
	}

	public PullDownRefreshView(Context context, AttributeSet att) {
		super(context, att);
		this.mDetector = new GestureDetector(this);
		this.mFlinger = new FlingRunnable();
		init();
		addRefreshBar();
	}

	public ListView getmListView() {
		return mListView;
	}

	/**
	 * Header is added here in the constructor, before any XML children are attached, so it is
	 * always child 0.
	 */
	private void addRefreshBar() {
		CLog.info(TAG, "addRefreshBar()");
		mAnimationUp = AnimationUtils.loadAnimation(this.getContext(),
				R.anim.rotate_up);
		mAnimationUp.setAnimationListener(this);

		mAnimationDown = AnimationUtils.loadAnimation(this.getContext(),
				R.anim.rotate_down);
		mAnimationDown.setAnimationListener(this);

		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.pulldown_refresh_view, null);
		addView(view);
		mFirstChild = (LinearLayout) view;

		mUpdateContent = (FrameLayout) getChildAt(0)
				.findViewById(R.id.iv_content);
		mArrow = new ImageView(getContext());
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		mArrow.setScaleType(ScaleType.FIT_CENTER);
		mArrow.setLayoutParams(fp);
		mArrow.setImageResource(R.drawable.arrow_down);
		mUpdateContent.addView(mArrow);
		mArrow.setVisibility(View.GONE);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				MethodUtil.dip2px(getContext(), 18), MethodUtil.dip2px(
						getContext(), 18));
		params.gravity = Gravity.CENTER;
		mProgressBar = new ProgressBar(getContext(), null,android.R.attr.progressBarStyleSmallInverse);
		mProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_style_one_black));
		mProgressBar.setLayoutParams(params);
		mUpdateContent.addView(mProgressBar);

		mTitle = (TextView) findViewById(R.id.tv_title);
		// Needs mArrow, mTitle and mFlinger already built; it starts the header in the closing
		// state and stamps the current time.
		onRefreshComplete();
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		CLog.info(TAG, "onFinishInflate()");
		// The first child declared in XML ends up at index 1 because the header already occupies
		// index 0.
		mListView = (ListView) getChildAt(1);
		// 底部和头部不显示item之间的分隔线
		mListView.setFooterDividersEnabled(false);
		mListView.setHeaderDividersEnabled(false);
	}

	public void moveToTop() {
		CLog.info(TAG, "moveToTop()");
		mState = STATE_REFRESH;
		int startdistance = 0;
		// Only a header above the top is pulled down: a top of -40 gives an offset of +40, leaving
		// the header at 0 with the progress spinner showing; the listener is not called.
		if (mFirstChild.getTop() < 0) {
			startdistance = mFirstChild.getTop();
		}
		mFirstChild.offsetTopAndBottom(-startdistance);
		mListView.offsetTopAndBottom(-startdistance);
		mPading = mFirstChild.getTop();

		mTitle.setText(R.string.pulldownview_update);
		mProgressBar.setVisibility(View.VISIBLE);
		mArrow.setVisibility(View.GONE);
		mLastTop = mFirstChild.getTop();
		invalidate();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// Header height is 40dp; a value of 0 turns off all pull handling throughout the class.
		this.MAX_LENGHT = MethodUtil.dip2px(getContext(), 40);
		this.setDrawingCacheEnabled(false);
		this.setBackgroundDrawable(null);
		this.setClipChildren(false);
		mDetector.setIsLongpressEnabled(false);
		this.mPading = -MAX_LENGHT;
		this.mLastTop = -MAX_LENGHT;

		pulldowntorefresh = getContext().getText(R.string.pulldownview_drop_dowm)
				.toString();
		releasetorefresh = getContext().getText(
				R.string.pulldownview_release_update).toString();
		loading = getContext().getText(R.string.pulldownview_doing_update).toString();
		update_time = getContext().getText(R.string.pulldownview_update_time)
				.toString();
	}

	public void setRefreshTextForDown() {
		pulldowntorefresh = getContext().getText(R.string.pulldownview_drop_dowm_2)
				.toString();
		releasetorefresh = getContext().getText(
				R.string.pulldownview_release_update_2).toString();
	}

	/**
	 * Positive offset moves the views up, negative pulls them down. Returns whether the header
	 * actually moved, which dispatchTouchEvent uses to decide between consuming the gesture and
	 * passing it to the list.
	 */
	private boolean move(float offset, boolean force) {
		boolean flag = false;
		// 如果已经是最顶端了，上滑不作处理
		if (offset > 0 && mFirstChild.getTop() == -MAX_LENGHT) {
			mPading = -MAX_LENGHT;

		} else if (force) {
			// 自动滚动时不超过目标位置
			if (mFirstChild.getTop() - offset < mDestPading) {
				// Clamps an automatic scroll at the target: top 25, dest 0, offset 30 gives 25-30
				// < 0, so offset becomes 25 and the top lands exactly on 0.
				offset = mFirstChild.getTop() - mDestPading;
			}
			mFirstChild.offsetTopAndBottom((int) -offset);
			mListView.offsetTopAndBottom((int) -offset);
			mPading = mFirstChild.getTop();
			flag = true;
			if (mDestPading == 0 && mFirstChild.getTop() == 0
					&& mState == SCROLL_TO_REFRESH) {
				CLog.error(TAG, "onRefresh 刷新方法执行 --->");
				onRefresh();

			} else if (mDestPading == -MAX_LENGHT) {
			}
			updateView();
			invalidate();
			requestLayout();

		} else {
			// Outside refresh the drag is free; during refresh only upward drags pass here, and
			// downward ones use the capped branch below.
			if ((mState != STATE_REFRESH || (mState == STATE_REFRESH && offset > 0))) {
				mFirstChild.offsetTopAndBottom((int) -offset);
				mListView.offsetTopAndBottom((int) -offset);
				mPading = mFirstChild.getTop();
			} else if (mState == STATE_REFRESH && offset < 0
					&& mFirstChild.getTop() <= 0) {
				// 刷新中继续下拉时，头部最多拉到顶端位置
				if (mFirstChild.getTop() - offset > 0) {
					// Top -10 with offset -15 would end at +5, so the offset is reduced to -10 and
					// the header stops at 0.
					offset = mFirstChild.getTop();
				}
				mFirstChild.offsetTopAndBottom((int) -offset);
				mListView.offsetTopAndBottom((int) -offset);
				mPading = mFirstChild.getTop();
			}

			// Dragging up past the closed position is undone: top -50 with MAX 40 gives offset 10,
			// returning the top to -40; flag stays false so the list takes over scrolling.
			if (offset > 0 && mFirstChild.getTop() <= -MAX_LENGHT) {
				mPading = -MAX_LENGHT;
				offset = -MAX_LENGHT - mFirstChild.getTop();
				mFirstChild.offsetTopAndBottom((int) offset);
				mListView.offsetTopAndBottom((int) offset);
				mPading = mFirstChild.getTop();
				updateView();
				invalidate();
			} else {
				updateView();
				invalidate();
				flag = true;

			}
		}

		return flag;
	}

	/**
	 * Chooses the prompt and arrow from the sign of the header top: below zero the header is not
	 * fully out (pull text), above zero it is over-pulled (release text); exactly zero leaves the
	 * view as it was.
	 */
	private void updateView() {
		String time = "";
		if (mDate != null) {
			time = update_time + mDate;
		}
		if (mState != STATE_REFRESH) {
			if (mFirstChild.getTop() < 0) {
				mProgressBar.setVisibility(View.INVISIBLE);
				mArrow.setVisibility(View.VISIBLE);
				mTitle.setText(pulldowntorefresh + time);
				// The flip animation runs only on the move that crosses from zero or above to
				// below zero, and not while closing after a refresh.
				if (mLastTop >= 0 && mState != SCROLL_TO_CLOSE) {
					mArrow.startAnimation(mAnimationUp);
				}
			} else if (mFirstChild.getTop() > 0) {
				mTitle.setText(releasetorefresh + time);
				mProgressBar.setVisibility(View.INVISIBLE);
				mArrow.setVisibility(View.VISIBLE);
				if (this.mLastTop <= 0) {
					mArrow.startAnimation(mAnimationDown);
				}
			}
		}
		mLastTop = mFirstChild.getTop();
	}

	/**
	 * A top of exactly 0 counts as not over-pulled and closes the header.
	 */
	private boolean release() {
		boolean b = false;
		if (listviewDoScroll) {
			listviewDoScroll = false;
			b = true;
		} else {
			if (mFirstChild.getTop() > 0) {
				scrollToUpdate();
			} else {
				scrollToClose();
			}
			invalidate();
		}
		return b;
	}
	
	private void scrollToClose() {
		CLog.info(TAG, "scrollToClose()");
		mDestPading = -this.MAX_LENGHT;
		// The scroller travels MAX_LENGHT upward, and move clamps the final step at -MAX_LENGHT.
		mFlinger.startUsingDistance(MAX_LENGHT, this.CLOSEDELAY);
	}
	
	private void scrollToUpdate() {
		CLog.info(TAG, "scrollToUpdate()");
		mState = SCROLL_TO_REFRESH;
		mDestPading = 0;
		// Distance equals the current top, so the header scrolls up until it sits at 0, where move
		// triggers onRefresh.
		mFlinger.startUsingDistance(mFirstChild.getTop(), REFRESHDELAY);
	}
	

	/**
	 * Entering STATE_REFRESH keeps the header open and blocks further pulls beyond 0 until
	 * onRefreshComplete.
	 */
	private void onRefresh() {
		mState = STATE_REFRESH;
		String time = "";
		if (mDate != null) {
			time = update_time + mDate;
		}
		mTitle.setText(loading + time);
		mProgressBar.setVisibility(View.VISIBLE);
		mArrow.setVisibility(View.INVISIBLE);
		if (mRefreshListioner != null) {
			if (header != null) {
				header.removeAllViews();
			}
			mRefreshListioner.onRefresh();
		}
	}

	
	/**
	 * With MAX_LENGHT 0, dispatchTouchEvent, onLayout, onScroll and the runnables all fall through
	 * to plain FrameLayout behaviour.
	 */
	public void setNoRefresh() {
		this.MAX_LENGHT = 0;
		if (this.getChildCount() == 2) {
			this.removeView(mFirstChild);
		}
	}

	/**
	 * 设置刷新时间
	 */
	public void onRefreshComplete() {
		onRefreshComplete(null);
	}

	/**
	 * 设置刷新时间为当前时间并收起头部
	 */
	public void onRefreshComplete(String date) {
		// The stored stamp always comes from getTime; the string argument is not read.
		this.mDate = getTime();
		mState = SCROLL_TO_CLOSE;
		mArrow.setImageResource(R.drawable.arrow_down);
		this.scrollToClose();
	}

	/**
	 * Events go to the detector first; its result (from onScroll) tells whether the header is
	 * being dragged.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (this.MAX_LENGHT > 0) {
			if (isFirstLoading) {
				return false;
			}
			float currentY = ev.getY();
			int action = ev.getAction();
			if (mLongPressing && action != MotionEvent.ACTION_DOWN) {
				return false;
			}

			if(action == MotionEvent.ACTION_DOWN){
				mLongPressing = true;
			}
			boolean flag = mDetector.onTouchEvent(ev);

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downEvent = MotionEvent.obtain(ev);
				mLongPressing = false;
				// 长按定时器
				postDelayed(mPendingCheckForLongPress,
						ViewConfiguration.getLongPressTimeout() + 100);
				// The first MOVE after DOWN cancels the long-press timer once; this flag keeps it
				// from being removed repeatedly.
				mPendingRemoved = false;
				super.dispatchTouchEvent(ev);
				break;

			case MotionEvent.ACTION_UP:
				removeCallbacks(mPendingCheckForLongPress);
				boolean listViewHit = false;
				// Hit test in this view's coordinates, so it follows the list's current offset.
				if (mListView.getTop() <= ev.getY()
						&& ev.getY() <= mListView.getBottom()) {
					listViewHit = true;
				}
				// Taps on the list with the header closed, and any release during refresh, go to
				// the children instead of snapping the header.
				if ((!flag && mFirstChild.getTop() == -MAX_LENGHT && listViewHit)
						|| mState == STATE_REFRESH || MAX_LENGHT == 0) {
					super.dispatchTouchEvent(ev);
					if(MAX_LENGHT == 0)
						release();
				} else {
					release();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// 滑动距离
				float dy = lastY - currentY;
				lastY = currentY;
				if (!mPendingRemoved) {
					removeCallbacks(mPendingCheckForLongPress);
					mPendingRemoved = true;
				}
				// Header closed and not dragged: the list scrolls normally.
				if (!flag && mFirstChild.getTop() == -MAX_LENGHT) {
					try {
						return super.dispatchTouchEvent(ev);
					} catch (Exception e) {
						e.printStackTrace();
						return true;
					}
				}

				// While the header is dragged down, the children get a cancel so the list stops
				// tracking the same finger; the event object itself is changed to ACTION_CANCEL.
				if (flag && mListView.getTop() > 0 && dy < 0) {
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture still snaps the header open or closed, as a release would.
				release();
				super.dispatchTouchEvent(ev);
				break;
			default:
				return super.dispatchTouchEvent(ev);
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);

	}

	public void onAnimationEnd(Animation animation) {
		// Sets the final arrow image once a flip ends; at exactly 0 the direction comes from
		// comparing with mLastTop.
		int top = mFirstChild.getTop();
		if (top < 0) {
			mArrow.setImageResource(R.drawable.arrow_down);
		} else if (top > 0) {
			mArrow.setImageResource(R.drawable.arrow_up);
		} else if (top < this.mLastTop) {
			mArrow.setImageResource(R.drawable.arrow_down);
		} else {
			mArrow.setImageResource(R.drawable.arrow_up);
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (this.MAX_LENGHT > 0) {
			try {
				int width = this.getMeasuredWidth();
				// Header spans [mPading, mPading+MAX_LENGHT] and the list starts right below it,
				// keeping its full measured height: closed gives header -40..0 and list 0..H, open
				// gives 0..40 and 40..H+40.
				mFirstChild.layout(0, mPading, width, mPading + this.MAX_LENGHT);
				int childBottom = getMeasuredHeight() + mPading + this.MAX_LENGHT;
				mListView.layout(0, mPading + this.MAX_LENGHT, width,
						childBottom);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.onLayout(changed, left, top, right, bottom);
		}

	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent ee, MotionEvent e, float distanceX,
			float distanceY) {

		boolean flag = true;
		if (this.MAX_LENGHT > 0) {
			// distanceY is positive when the finger moves up, so a negative distance means pulling
			// down.
			float distance = (float) (distanceY * SCALE);
			boolean justFirstVisible = false;
			// The pull may start only when the list is empty or its first item sits flush at the
			// top.
			if (mListView.getCount() == 0) {
				justFirstVisible = true;
			} else {
				View firstChildView = mListView.getChildAt(0);
				if (mListView.getFirstVisiblePosition() == 0
						&& firstChildView != null
						&& firstChildView.getTop() == 0) {
					//listview 最顶端
					justFirstVisible = true;
				}
			}
			// Once the header is partly visible, upward scrolls also go through move so they close
			// it first.
			if ((distance < 0 && justFirstVisible)
					|| getChildAt(0).getTop() > -MAX_LENGHT) {
				flag = move(distance, false);
			} else {
				flag = false;
			}
		}

		return flag;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void setRefreshListioner(OnRefreshListioner RefreshListioner) {
		this.mRefreshListioner = RefreshListioner;
	}

	private class CheckForLongPress implements Runnable {
		public void run() {
			// Only lists with an item long-click listener get the synthetic cancel, 100ms after
			// the long-press timeout plus 100ms.
			if (MAX_LENGHT > 0
					&& mListView.getOnItemLongClickListener() != null) {
				postDelayed(mPendingCheckForLongPress2, 100);
			}
		}
	}

	private class CheckForLongPress2 implements Runnable {

		/**
		 * Sends the children a cancel built from the saved down event and sets mLongPressing, so
		 * the rest of the gesture is refused.
		 */
		public void run() {
			if (MAX_LENGHT > 0) {
				mLongPressing = true;
				MotionEvent e = MotionEvent.obtain(downEvent.getDownTime(),
						downEvent.getEventTime()
								+ ViewConfiguration.getLongPressTimeout(),
						MotionEvent.ACTION_CANCEL, downEvent.getX(),
						downEvent.getY(), downEvent.getMetaState());
				PullDownRefreshView.super.dispatchTouchEvent(e);
			}
		}
	}

	/**
	 * Drives programmatic header scrolls by stepping a Scroller on the UI thread and feeding each
	 * frame's delta to move(..., true).
	 */
	class FlingRunnable implements Runnable {
		private Scroller mScroller;
		private int mLastFlingY;

		public FlingRunnable() {
			this.mScroller = new Scroller(getContext());
		}

		private void startCommon() {
			removeCallbacks(this);
		}

		public void run() {
			if (MAX_LENGHT > 0) {
				// Each frame moves by the difference from the last Y, so the sum of the steps
				// equals the requested distance.
				boolean more = this.mScroller.computeScrollOffset();
				int y = this.mScroller.getCurrY();
				int delta = y - this.mLastFlingY;

				if (more) {
					move(delta, true);
					this.mLastFlingY = y;
					post(this);
				} else {
					removeCallbacks(this);
					// Leaving SCROLL_TO_CLOSE means a later drag is not mistaken for a close in
					// progress, so the arrow flips again.
					if (mState == SCROLL_TO_CLOSE)
						mState = -1;
				}
			}

		}

		public void startUsingDistance(int distance, int duration) {
			if (MAX_LENGHT > 0) {
				// A zero distance becomes -1 so the scroller always has a nonzero span to run.
				if (distance == 0) {
					distance--;
				}
				startCommon();
				this.mLastFlingY = 0;
				this.mScroller.startScroll(0, 0, 0, distance, duration);
				post(this);
			}
		}

	}

	/**
	 * Format is month-day and 24-hour time in the default locale, appended after the update-time
	 * prompt.
	 */
	private String getTime() {
		CLog.info(TAG, "getTime ");
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
		Date date = new Date();
		return df.format(date);
	}

}
