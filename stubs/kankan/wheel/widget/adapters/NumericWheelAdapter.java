/*
 * Stand-in for the android-wheel library (kankan.wheel), which no registry serves: the numbers
 * from min to max, one per wheel item.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter {
	private final int minValue, maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItemText(int index) {
		return Integer.toString(minValue + index);
	}
}
