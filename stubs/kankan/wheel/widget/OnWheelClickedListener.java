/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: only the
 * members that this app's pickers call.
 */
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	/** Called when an item of the wheel is tapped. */
	void onItemClicked(WheelView wheel, int itemIndex);
}
