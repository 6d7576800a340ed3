package com.selbenix.widget.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selbenix.t2.R;

/**
 * Wraps one PullableListView. Pulling the list down at its top past the header's height and
 * letting go refreshes; pulling it up at its end the same way loads more. The list follows the
 * finger at half its distance; a header or footer text above or below it shows the state until
 * the caller reports the result with refreshFinish or loadMoreFinish.
 */
public class PullToRefreshLayout extends FrameLayout {

	private static final int SUCCEED = 0;

	private static final int INIT = 0;
	private static final int REFRESHING = 1;
	private static final int LOADING = 2;

	private int state = INIT;
	/** 1 while pulling down, -1 while pulling up, 0 otherwise. */
	private int pullMode;
	private float downY;
	/** How far the list is moved: down when positive, up when negative. */
	private float distance;
	private final int barHeight;
	private final int touchSlop;

	private PullableListView listView;
	private TextView headerView;
	private TextView footerView;
	private OnRefreshListener listener;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		barHeight = (int) (50 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (PullableListView) getChildAt(0);
		headerView = addBar(Gravity.TOP);
		footerView = addBar(Gravity.BOTTOM);
		moveTo(0);
	}

	private TextView addBar(int gravity) {
		TextView bar = new TextView(getContext());
		bar.setGravity(Gravity.CENTER);
		bar.setTextColor(0xFF757575);
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight, gravity));
		return bar;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return state == REFRESHING;
	}

	/**
	 * Ends a refresh: the header shows the result (0 success, 1 failure) and then hides. Does
	 * nothing when no refresh is running.
	 */
	public void refreshFinish(int result) {
		if (state == REFRESHING) {
			finish(headerView, result == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
		}
	}

	/**
	 * Ends a load more: the footer shows the result (0 success, 1 failure) and then hides. Does
	 * nothing when no load is running.
	 */
	public void loadMoreFinish(int result) {
		if (state == LOADING) {
			finish(footerView, result == SUCCEED ? R.string.load_succeed : R.string.load_failed);
		}
	}

	private void finish(TextView bar, int text) {
		bar.setText(text);
		state = INIT;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Unless a new pull has begun meanwhile.
				if (state == INIT && pullMode == 0) {
					moveTo(0);
				}
			}
		}, 500);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return follow(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		follow(ev);
		return true;
	}

	/**
	 * Tracks one gesture. A pull starts once the finger has moved past the touch slop in a
	 * direction the list allows, and only while nothing is running; returns true while pulling.
	 */
	private boolean follow(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				pullMode = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (pullMode == 0 && state == INIT) {
					if (dy > touchSlop && listView.canPullDown()) {
						pullMode = 1;
					} else if (dy < -touchSlop && listView.canPullUp()) {
						pullMode = -1;
					}
				}
				if (pullMode != 0) {
					pull(dy);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pullMode != 0) {
					pull(dy);
					release();
				}
				pullMode = 0;
				break;
		}
		return pullMode != 0;
	}

	private void pull(float dy) {
		if (pullMode > 0) {
			float d = Math.max(0, dy / 2);
			headerView.setText(d >= barHeight ? R.string.release_to_refresh : R.string.pull_to_refresh);
			moveTo(d);
		} else {
			float d = Math.min(0, dy / 2);
			footerView.setText(-d >= barHeight ? R.string.release_to_load : R.string.pull_to_load);
			moveTo(d);
		}
	}

	private void release() {
		if (pullMode > 0 && distance >= barHeight) {
			state = REFRESHING;
			headerView.setText(R.string.refreshing);
			moveTo(barHeight);
			listener.onRefresh(this);
		} else if (pullMode < 0 && -distance >= barHeight) {
			state = LOADING;
			footerView.setText(R.string.loading);
			moveTo(-barHeight);
			listener.onLoadMore(this);
		} else {
			moveTo(0);
		}
	}

	private void moveTo(float d) {
		distance = d;
		listView.setTranslationY(d);
		headerView.setTranslationY(d - barHeight);
		footerView.setTranslationY(d + barHeight);
	}

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
