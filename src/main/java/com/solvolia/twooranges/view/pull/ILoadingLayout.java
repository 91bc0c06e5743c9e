package com.solvolia.twooranges.view.pull;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Define the behaviour of an Loading Layout. A Loading Layout can be thought
 * of as a Header or Footer Layout, which reflects the current state
 * of what has been triggered.
 * 
 */
public interface ILoadingLayout {

	/**
	 * Set the typeface which will be used to draw all of the text in this
	 * Loading Layout.
	 * 
	 * @param tf Typeface to use.
	 */
	public void setTextTypeface(Typeface tf);

	/**
	 * Set the text to display when the header is being Pulled
	 * 
	 * @param pullLabel - CharSequence to display.
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Set the text to display when the header is refreshing
	 * 
	 * @param refreshingLabel - CharSequence to display.
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Set the text to display when the user has released the header.
	 * 
	 * @param releaseLabel - CharSequence to display.
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Sets the label displayed as an indicator for when the header was last
	 * 'refreshed'.
	 * 
	 * @param label - CharSequence to display.
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Set Drawable to show when the header is in it's default (pulling) state.
	 * 
	 * @param drawable - Drawable to display.
	 */
	public void setLoadingDrawable(Drawable drawable);
}
