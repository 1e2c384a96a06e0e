/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: only the
 * members that this app's pickers call.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
