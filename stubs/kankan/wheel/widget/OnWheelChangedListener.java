/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: only the
 * members that this app's pickers call.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	/** Called when the wheel's current item changes from oldValue to newValue. */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
