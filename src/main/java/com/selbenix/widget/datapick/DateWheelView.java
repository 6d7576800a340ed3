package com.selbenix.widget.datapick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel that shows its adapter's items around the current one (highlighted, with the label
 * beside it). Dragging or flinging moves the current item; the nearest item to the centre is
 * always the current one, and the wheel snaps to it when it stops.
 */
public class DateWheelView extends View {

	/** Rows shown; the middle one is the current item. */
	private static final int VISIBLE_ITEMS = 5;
	private static final int FRAME_DELAY = 16;
	private static final int JUSTIFY_DURATION = 400;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private String label = "";
	private boolean cyclic = false;

	/** Pixels the items are moved from their rest position, within half an item. */
	private int scrollingOffset = 0;
	private boolean scrollingPerformed = false;
	private boolean justifying = false;
	private int lastScrollY;

	private int itemHeight;
	private int labelGap;
	private Paint itemPaint;
	private Paint currentPaint;
	private Paint labelPaint;
	private Paint bandPaint;

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private List<OnDateChangingListener> changingListeners = new ArrayList<OnDateChangingListener>();
	private List<OnDateScrollingListener> scrollingListeners = new ArrayList<OnDateScrollingListener>();

	public DateWheelView(Context context) {
		this(context, null);
	}

	public DateWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
		itemHeight = (int) (textSize * 2);
		labelGap = (int) (textSize / 4);
		itemPaint = newPaint(0xFF888888, textSize, Paint.Align.CENTER);
		currentPaint = newPaint(0xFF1E88E5, textSize, Paint.Align.CENTER);
		currentPaint.setFakeBoldText(true);
		labelPaint = newPaint(0xFF1E88E5, textSize * 0.7f, Paint.Align.LEFT);
		bandPaint = new Paint();
		bandPaint.setColor(0x221E88E5);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
	}

	private static Paint newPaint(int color, float textSize, Paint.Align align) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setTextAlign(align);
		return paint;
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	/** Keeps the current index; DateTimePicker sets it again after changing the day adapter. */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index the current item and tells the changing listeners. On a cyclic wheel an index
	 * out of range wraps around; otherwise it is ignored.
	 */
	public void setCurrentChooseItem(int index) {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		int count = adapter.getCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChanging(old, currentItem);
		}
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * Sets the interpolator of the snap to the nearest item; flywheel makes successive flings
	 * add up their speed (see Scroller).
	 */
	public void setScrollInterpolator(Interpolator interpolator, boolean flywheel) {
		stopAnimation();
		scroller = new Scroller(getContext(), interpolator, flywheel);
	}

	public void addDateChangingListener(OnDateChangingListener listener) {
		changingListeners.add(listener);
	}

	public void addDateScrollingListener(OnDateScrollingListener listener) {
		scrollingListeners.add(listener);
	}

	private void notifyChanging(int oldValue, int newValue) {
		for (OnDateChangingListener listener : changingListeners) {
			listener.onChanging(this, oldValue, newValue);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (getTextWidth() + labelWidth()) + getPaddingLeft() + getPaddingRight() + labelGap;
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private float getTextWidth() {
		int length = adapter == null ? 0 : adapter.getMaxLength();
		return currentPaint.measureText("0") * Math.max(length, 2);
	}

	private float labelWidth() {
		return label == null || label.length() == 0 ? 0 : labelGap + labelPaint.measureText(label);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centerY = getHeight() / 2;
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, bandPaint);
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		int count = adapter.getCount();
		float textX = (getWidth() - labelWidth()) / 2;
		float baseline = currentPaint.getTextSize() / 3;
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text != null) {
				canvas.drawText(text, textX, centerY + i * itemHeight + scrollingOffset + baseline,
						i == 0 ? currentPaint : itemPaint);
			}
		}
		if (labelWidth() > 0) {
			canvas.drawText(label, textX + getTextWidth() / 2 + labelGap, centerY + baseline, labelPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return true;
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			stopAnimation();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			scrollBy(-Math.round(distanceY));
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			handler.post(animation);
			return true;
		}
	};

	/** Moves the items by dy pixels, changing the current item each time one passes the centre. */
	private void scrollBy(int dy) {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0 || dy == 0) {
			return;
		}
		scrollingOffset += dy;
		int steps = Math.round((float) scrollingOffset / itemHeight);
		int pos = currentItem - steps;
		if (cyclic) {
			pos = ((pos % count) + count) % count;
		} else {
			pos = Math.max(0, Math.min(count - 1, pos));
			steps = currentItem - pos;
		}
		scrollingOffset -= steps * itemHeight;
		if (!cyclic && ((pos == 0 && scrollingOffset > 0) || (pos == count - 1 && scrollingOffset < 0))) {
			scrollingOffset = 0;
		}
		if (pos != currentItem) {
			int old = currentItem;
			currentItem = pos;
			notifyChanging(old, currentItem);
		}
		invalidate();
	}

	private void startScrolling() {
		if (!scrollingPerformed) {
			scrollingPerformed = true;
			for (OnDateScrollingListener listener : scrollingListeners) {
				listener.onScrollStart(this);
			}
		}
	}

	/** Snaps the nearest item to the centre, then ends the scroll. */
	private void justify() {
		if (scrollingOffset != 0) {
			justifying = true;
			lastScrollY = 0;
			scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION);
			handler.post(animation);
		} else {
			justifying = false;
			if (scrollingPerformed) {
				scrollingPerformed = false;
				for (OnDateScrollingListener listener : scrollingListeners) {
					listener.onScrollEnd(this);
				}
			}
		}
	}

	private void stopAnimation() {
		handler.removeCallbacks(animation);
		scroller.forceFinished(true);
		justifying = false;
	}

	/** Applies the scroller's movement frame by frame until it stops. */
	private Runnable animation = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			scrollBy(y - lastScrollY);
			lastScrollY = y;
			if (more && !scroller.isFinished()) {
				handler.postDelayed(this, FRAME_DELAY);
			} else if (justifying) {
				// The snap can end a pixel short after rounding; settle exactly on the item.
				scrollingOffset = 0;
				invalidate();
				justify();
			} else {
				justify();
			}
		}
	};
}
