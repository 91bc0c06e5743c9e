/*
 * Declares two ways to hand over a view used as the empty view.
 */
package com.solvolia.twooranges.view.pull.internal;

import android.view.View;

public abstract interface EmptyViewMethodAccessor {
	public abstract void setEmptyView(View emptyView);

	public abstract void setEmptyViewInternal(View emptyView);
}
