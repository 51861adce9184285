/*
 * A custom View that draws rows from a WheelViewAdapter around a selected index and turns vertical
 * touch moves into index changes. onTouchEvent adds up drag distance in scrollOffset and turns
 * whole item heights into setCurrentItem calls. On release it adds a snap and a fling estimate.
 * onDraw then renders the rows shifted by the remaining offset. setCurrentItem is the one place
 * the index is wrapped or clamped and listeners are told, and the adapter's data observer calls it
 * again so a shrunken item list re-clamps the index.
 */
package com.dalberix.timewheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel of items: the current item is drawn in the centre band, the ones around it
 * above and below. A vertical drag moves it item by item, a fling moves it further.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * In dp, multiplied by the display density wherever it is used.
	 */
	private static final int DEFAULT_ITEM_HEIGHT = 40;
	/** Items a fling moves for each 1000 px/s of speed. */
	private static final float FLING_ITEMS_PER_SPEED = 2f;
	private static final int CENTER_COLOR = 0x302E7D32;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	/**
	 * Pixel shift of the rows left over from dragging; positive moves the rows down. Each move
	 * handled keeps it under one item height, and release resets it to 0.
	 */
	private int scrollOffset;
	private float lastTouchY;
	private VelocityTracker velocityTracker;
	private final Paint centerPaint = new Paint();
	/**
	 * Row views from the last draw, in draw order, handed back to the adapter as convert views on
	 * the next draw.
	 */
	private final List<View> cachedItems = new LinkedList<View>();
	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Re-applies the current index against the new item count so it is clamped or wrapped
			// back into range.
			setCurrentItem(currentItem, false);
			invalidate();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		centerPaint.setColor(CENTER_COLOR);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		// Views from the previous adapter must not be offered as convert views to the new one.
		cachedItems.clear();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * An index out of range wraps round on a cyclic wheel and is clamped on any other; a wheel
	 * with no items keeps its index.
	 */
	public void setCurrentItem(int index, boolean animated) {
		// With no adapter or no items, the index is left as it is and no listener is told.
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (isCyclic) {
			// The double modulo makes negatives wrap: -1 with 12 items gives ((-1 % 12) + 12) % 12
			// = 11.
			index = ((index % count) + count) % count;
		} else {
			// On a non-cyclic wheel, 15 with 12 items clamps to 11 and -2 clamps to 0.
			index = Math.max(0, Math.min(count - 1, index));
		}
		// Listeners fire only on a real change, so clamping back to the same index is silent.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
			invalidate();
		}
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemHeight() {
		// Five rows share the view height. Before layout the height is 0, so the 40 dp default is
		// used.
		int h = getHeight() / VISIBLE_ITEMS;
		return h > 0 ? h : (int) (DEFAULT_ITEM_HEIGHT * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for five default-height rows, 200 dp in all, and lets the parent's height spec cut
		// or stretch it.
		int height = (int) (DEFAULT_ITEM_HEIGHT * getResources().getDisplayMetrics().density) * VISIBLE_ITEMS;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		// Top of the centre band: with a height of 400 and an item height of 80 it is 160.
		int centerTop = (getHeight() - itemHeight) / 2;
		canvas.drawRect(0, centerTop, getWidth(), centerTop + itemHeight, centerPaint);
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		// Three rows on each side of the current one, one more than the two visible, so a row
		// scrolling in is already drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		int cache = 0;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			// cache counts only rows actually drawn, so skipped out-of-range indexes do not shift
			// the reuse order.
			View convert = cache < cachedItems.size() ? cachedItems.get(cache) : null;
			View item = viewAdapter.getItem(index, convert, null);
			if (item == null) {
				continue;
			}
			// A new view is kept for the next draw, and a view the adapter replaced takes the old
			// slot.
			if (convert == null) {
				cachedItems.add(item);
			} else if (item != convert) {
				cachedItems.set(cache, item);
			}
			cache++;
			// Rows are measured and laid out by hand because they are never added as children of
			// this view.
			item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			item.layout(0, 0, getWidth(), itemHeight);
			canvas.save();
			// Row i sits i item heights from the centre band, plus the drag offset: i = -1 with an
			// offset of 10 lands at 160 - 80 + 10 = 90.
			canvas.translate(0, centerTop + i * itemHeight + scrollOffset);
			item.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			// Touches are still consumed when the wheel is disabled or has no adapter.
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		int itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			// Stops a scrolling parent from taking the vertical drag away from the wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrollOffset += (int) (event.getY() - lastTouchY);
			lastTouchY = event.getY();
			// Dragging down shows earlier items.
			int steps = scrollOffset / itemHeight;
			// Division truncates toward zero. An offset of 170 with a height of 80 gives 2 steps,
			// so the index drops by 2 and 10 px stay in the offset.
			if (steps != 0) {
				int before = currentItem;
				setCurrentItem(currentItem - steps, false);
				// If the index did not move, at an end of a non-cyclic wheel, the offset is
				// dropped so the rows do not slide past the end.
				scrollOffset = before == currentItem ? 0 : scrollOffset - steps * itemHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in px per second, negative when the finger moved up.
			velocityTracker.computeCurrentVelocity(1000);
			float speed = velocityTracker.getYVelocity();
			// An upward speed of -1500 px/s gives round(1.5 * 2) = 3 items forward.
			int fling = Math.round(-speed / 1000f * FLING_ITEMS_PER_SPEED);
			// Rounds the leftover drag to the nearest item: an offset of 50 with a height of 80
			// gives round(-0.625) = -1, one item back.
			int snap = Math.round(-scrollOffset / (float) itemHeight);
			scrollOffset = 0;
			setCurrentItem(currentItem + snap + fling, true);
			// The tracker is recycled at the end of each gesture and obtained again on the next
			// event.
			velocityTracker.recycle();
			velocityTracker = null;
			invalidate();
			break;
		}
		return true;
	}
}
