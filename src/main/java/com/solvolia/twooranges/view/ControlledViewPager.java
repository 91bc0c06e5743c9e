/*
 * A ViewPager whose swiping can be switched off with setIsControlled(true). Both touch handlers
 * then return false, so the pager neither claims nor handles drags, while its children still get
 * touches. dispatchTouchEvent asks the parent not to intercept on every event, so enclosing scroll
 * containers don't take the gesture.
 */
package com.solvolia.twooranges.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ControlledViewPager extends ViewPager {
	private boolean isControlledToNoScrell = false;

	public void setIsControlled(boolean ev) {
		isControlledToNoScrell = ev;
	}
	
	public ControlledViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isControlledToNoScrell) {
			return false;
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isControlledToNoScrell) {
			return false;
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}
}
