/*
 * Lets the user pick an interval length on cyclic minute and second wheels and returns the total
 * in seconds to the calling activity. Extras preset the wheels and the interval label. The change
 * listener refreshes the labels when no scroll is in progress, and the scroll listener disables
 * the buttons during a scroll and enforces a 3-second minimum when it finishes. updateUI caches
 * secondsOnly, which apply() returns. onStart reports a screen view named by the "page" extra to
 * the analytics tracker.
 */
package net.bralaria.runwalk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class GetIntervalActivity extends Activity {
	/**
	 * _MINUTES, _SECONDS and _INTERVAL_TYPE are read from incoming extras; _SECONDS_ONLY is the
	 * only key put in the result.
	 */
	protected static final String _MINUTES = "net.bralaria.runwalk.minutes",
			_SECONDS = "net.bralaria.runwalk.seconds",
			_INTERVAL_TYPE = "net.bralaria.runwalk.intervaltype",
			_SECONDS_ONLY = "net.bralaria.runwalk.secondsonly";
	/**
	 * Blocks label refreshes from the change listener during a scroll; onScrollingFinished clears
	 * it and refreshes once.
	 */
	private boolean wheelScrolling = false;
	private TextView resultText, resultOr, resultSecondsText, intervalType;
	private Button applyButton, cancelButton;
	private int secondsOnly = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_interval_layout);
        
        resultText = (TextView)this.findViewById(R.id.resultText);
        resultOr = (TextView)this.findViewById(R.id.resultOr);
        resultSecondsText = (TextView)this.findViewById(R.id.resultSecondsText);
        intervalType = (TextView)this.findViewById(R.id.intervalType);
        applyButton = (Button)this.findViewById(R.id.applyButton);
        cancelButton = (Button)this.findViewById(R.id.cancelButton);
        
        
        // setup minutes
		final WheelView wheelMinutes = (WheelView) findViewById(R.id.minutes);
		// The minutes wheel covers 0 to 120 and the seconds wheel 0 to 59. Both wrap around
		// because they are cyclic.
		wheelMinutes.setViewAdapter(new NumericWheelAdapter(this, 0, 120));
		wheelMinutes.setCyclic(true);
		
		// setup seconds
		final WheelView wheelSeconds = (WheelView) findViewById(R.id.seconds);
		wheelSeconds.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
		wheelSeconds.setCyclic(true);

		// add listener
		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Handles changes made outside a scroll, such as the setCurrentItem calls for the
				// presets.
				if (!wheelScrolling) {
					updateUI(wheelMinutes.getCurrentItem(), wheelSeconds.getCurrentItem());
				}
			}
		};
		wheelMinutes.addChangingListener(wheelListener);
		wheelSeconds.addChangingListener(wheelListener);
		
		// add listener
		OnWheelClickedListener click = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// Tapping an item animates the wheel to that item instead of changing its value at
				// once.
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		wheelMinutes.addClickingListener(click);
		wheelSeconds.addClickingListener(click);

		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolling = true;
				// Both buttons are disabled until the scroll ends, which keeps apply from
				// returning a value that is still moving.
				setButtons(false);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				wheelScrolling = false;
				// Rejects only totals under 3 seconds, e.g. 0:02 fails and 0:03 passes. Any whole
				// minute passes no matter what the seconds are.
				if (wheelMinutes.getCurrentItem() == 0 && wheelSeconds.getCurrentItem() < 3) {
					String errMsg = "Interval's total time ";
					resultText.setError(errMsg);
					resultText.setText(errMsg);
					resultOr.setText("MUST BE");
					resultSecondsText.setText("at least 3 seconds!");
					// Apply stays disabled from onScrollingStarted, and secondsOnly keeps its
					// previous valid total.
					cancelButton.setEnabled(true); // only cancel button option
				} else {
					resultText.setError(null);
					updateUI(wheelMinutes.getCurrentItem(), wheelSeconds.getCurrentItem());
					setButtons(true);
				}
			}
		};
		wheelMinutes.addScrollingListener(scrollListener);
		wheelSeconds.addScrollingListener(scrollListener);		
		final Bundle extras = getIntent().getExtras();
		
		if (extras == null)
			intervalType.setText("");
		else {
			if (extras.containsKey(_INTERVAL_TYPE)){
				intervalType.setText(extras.getString(_INTERVAL_TYPE) + " interval");
			}
			if (extras.containsKey(_MINUTES)){
				wheelMinutes.setCurrentItem(extras.getInt(_MINUTES));
			}

			if (extras.containsKey(_SECONDS)){
				wheelSeconds.setCurrentItem(extras.getInt(_SECONDS));
			}
		}
		
		// Fills the labels and secondsOnly before any scroll, so applying without touching a wheel
		// returns the preset total; a preset under 3 seconds leaves apply disabled.
		updateUI(wheelMinutes.getCurrentItem(), wheelSeconds.getCurrentItem());
		// Repeats the scroll-finished rule so an invalid preset can't be applied without a scroll.
		applyButton.setEnabled(wheelMinutes.getCurrentItem() > 0 || wheelSeconds.getCurrentItem() >= 3);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Keeps the activity in portrait whenever a configuration change reaches this callback.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    private void setButtons(boolean value){
    	applyButton.setEnabled(value);
    	cancelButton.setEnabled(value);
    }
    
    private void updateUI(int min, int secs) {

		Resources res = getResources();
		
		String strMin = res.getQuantityString(R.plurals.minutes,min);

		String strSecs = res.getQuantityString(R.plurals.seconds,secs);
		
		// Minutes and seconds share one label, each number followed by its quantity string, e.g. 1
		// and 30.
		resultText.setText(String.valueOf(min) + strMin + String.valueOf(secs) + strSecs);
		
		resultOr.setText(getString(R.string.or));

		// Converts the pick to seconds, e.g. 1 min 30 s gives 90. This cached value is what
		// apply() returns.
		secondsOnly = min*60 + secs;
		strSecs = res.getQuantityString(R.plurals.seconds,secondsOnly);
	
		resultSecondsText.setText(String.valueOf(secondsOnly) + strSecs);
		
		resultText.invalidate(); // force a re-layout

	}
    
    /**
     * Returns the cached total rather than reading the wheels, so it depends on updateUI having
     * run last.
     */
    public void apply(View view){
    	Intent data = new Intent();
    	data.putExtra(_SECONDS_ONLY, secondsOnly);
    	setResult(Activity.RESULT_OK,data);
    	finish();
    }
    
    /**
     * Finishes with RESULT_CANCELED and no data.
     */
    public void cancel(View view){
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Get an Analytics tracker to report app starts &uses.
        EasyTracker.getInstance().setContext(this);
        
    	String page = getIntent().getStringExtra("page");
    	EasyTracker.getTracker().sendView("/" + page);

    }
}
