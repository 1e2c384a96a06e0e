/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: a small working
 * wheel with only the members that this app's pickers call. It shows the adapter's number at the
 * current item between its neighbours; a vertical drag moves it item by item, a tap reports the
 * item tapped.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends View {
	private NumericWheelAdapter adapter;
	private boolean cyclic = false;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downY, lastY;
	private boolean dragging = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0)
			return;
		if (cyclic)
			index = ((index % count) + count) % count;
		else if (index < 0 || index >= count)
			return;
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, index);
		invalidate();
	}

	/** With animated set, the change is a scroll: scrolling started, the change, scrolling finished. */
	public void setCurrentItem(int index, boolean animated) {
		if (!animated) {
			setCurrentItem(index);
			return;
		}
		// The library scrolls the wheel over time on an animated change; this stub instead changes
		// the item at once, between the scroll-started and scroll-finished calls.
		notifyScrolling(true);
		setCurrentItem(index);
		notifyScrolling(false);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void notifyScrolling(boolean started) {
		for (OnWheelScrollListener listener : scrollingListeners) {
			if (started)
				listener.onScrollingStarted(this);
			else
				listener.onScrollingFinished(this);
		}
	}

	/** Three rows show: the item above, the current item, the item below. */
	private float itemHeight() {
		return Math.max(1, getHeight() / 3f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				float step = itemHeight();
				if (!dragging && Math.abs(event.getY() - downY) >= step / 2) {
					dragging = true;
					notifyScrolling(true);
				}
				// dragging up brings the next items into view
				while (dragging && lastY - event.getY() >= step) {
					setCurrentItem(currentItem + 1);
					lastY -= step;
				}
				while (dragging && event.getY() - lastY >= step) {
					setCurrentItem(currentItem - 1);
					lastY += step;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					dragging = false;
					notifyScrolling(false);
				} else {
					int row = (int) (event.getY() / itemHeight()) - 1;
					// Unlike the library, which reports only a valid item away from the middle,
					// this stub also reports a tap on the middle row and neither wraps nor
					// range-checks the index.
					int tapped = currentItem + Math.max(-1, Math.min(1, row));
					for (OnWheelClickedListener listener : clickingListeners)
						listener.onItemClicked(this, tapped);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		float step = itemHeight();
		paint.setTextSize(step * 0.6f);
		canvas.drawColor(Color.WHITE);
		for (int row = -1; row <= 1; row++) {
			int index = currentItem + row;
			if (cyclic)
				index = ((index % adapter.getItemsCount()) + adapter.getItemsCount()) % adapter.getItemsCount();
			else if (index < 0 || index >= adapter.getItemsCount())
				continue;
			paint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItemText(index), getWidth() / 2f, step * (row + 1) + step * 0.75f, paint);
		}
	}
}
