package com.selbenix.widget.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells its PullToRefreshLayout when it may be pulled: down at its top, and up
 * at its end while pulling up is enabled (the default).
 */
public class PullableListView extends ListView {

	private boolean pullUpEnabled = true;

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPullUpEnabled(boolean enabled) {
		pullUpEnabled = enabled;
	}

	/** True when the first row is fully shown, or there are no rows. */
	boolean canPullDown() {
		return getChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	/** True when pulling up is enabled and the last row is fully shown, or there are no rows. */
	boolean canPullUp() {
		return pullUpEnabled && (getChildCount() == 0
				|| (getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom()));
	}
}
