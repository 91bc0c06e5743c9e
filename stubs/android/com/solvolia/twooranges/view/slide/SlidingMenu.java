/* Stand-in for the vendored SlidingMenu library: the activity's content over a left and a right
 * menu; showing a menu moves the content aside so that only the behind offset of it stays on screen. */
package com.solvolia.twooranges.view.slide;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private View content;
	private View menu;
	private View secondaryMenu;
	private int behindOffset;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	// Only LEFT_RIGHT (2) is used: both menus are always there.
	public void setMode(int mode) {
	}

	// There are no swipes, so the touch mode has nothing to set.
	public void setTouchModeAbove(int touchMode) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	// The menus do not fade or scroll with the content.
	public void setFadeEnabled(boolean enabled) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void setFadeDegree(float degree) {
	}

	// SLIDING_CONTENT (1): the content view of the activity moves into this view, which takes its place.
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, so SLIDING_WINDOW (0) moves only the content here, where the
		// library would move the whole window with its title bar.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		addView(content);
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		menu = addMenu(layoutRes, false);
	}

	public void setSecondaryMenu(int layoutRes) {
		secondaryMenu = addMenu(layoutRes, true);
	}

	// A menu lies under the content, on its side, leaving the behind offset free.
	private View addMenu(int layoutRes, boolean right) {
		View view = inflate(getContext(), layoutRes, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (right) {
			params.leftMargin = behindOffset;
		} else {
			params.rightMargin = behindOffset;
		}
		view.setVisibility(View.GONE);
		addView(view, 0, params);
		return view;
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == View.VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		show(menu, secondaryMenu, 1);
	}

	public void showSecondaryMenu() {
		show(secondaryMenu, menu, -1);
	}

	public void showContent() {
		menu.setVisibility(View.GONE);
		secondaryMenu.setVisibility(View.GONE);
		content.setTranslationX(0);
	}

	private void show(View shown, View hidden, int direction) {
		hidden.setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
		// The screen width: a menu may be shown before the first layout.
		content.setTranslationX(direction * (getResources().getDisplayMetrics().widthPixels - behindOffset));
	}

	// There are no swipes, so no view needs to be kept out of them.
	public void addIgnoredView(View view) {
	}
}
