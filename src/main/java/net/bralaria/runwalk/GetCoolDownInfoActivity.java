/*
 * Lets the user pick a cool-down time in minutes and seconds plus a stop count on three cyclic
 * wheels, and returns the total in seconds and the count to the calling activity. Incoming extras
 * preset the wheels and the interval label. The change listener refreshes the labels only while no
 * wheel is scrolling, and the scroll listener locks the buttons during a scroll and checks the
 * 3-second minimum when it ends. updateUI caches secondsOnly and stopCount, and apply() sends
 * exactly those cached values, so every path that changes a wheel must end in updateUI.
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

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class GetCoolDownInfoActivity extends Activity {
	/**
	 * _MINUTES, _SECONDS, _INTERVAL_TYPE and _STOP_COUNT are read from the incoming extras;
	 * _SECONDS_ONLY and _STOP_COUNT are the keys of the result Intent, so _STOP_COUNT works in
	 * both directions.
	 */
	protected static final String _MINUTES = "net.bralaria.runwalk.minutes",
			_SECONDS = "net.bralaria.runwalk.seconds",
			_SECONDS_ONLY = "net.bralaria.runwalk.secondsonly",
			_INTERVAL_TYPE = "net.bralaria.runwalk.intervaltype",
			_STOP_COUNT = "net.bralaria.runwalk.stopcount";
	/**
	 * Set for the length of a scroll so the change listener skips the per-step refreshes; the
	 * scroll-finished handler then does a single refresh.
	 */
	private boolean wheelScrolling = false;
	private TextView resultMinutes, resultSeconds, resultOr, resultSecondsOnly,resultStopCount,resultInterval,
				intervalType;
	private Button applyButton, cancelButton;
	/**
	 * Only updateUI writes these, and onCreate always calls it, so the initial values are
	 * overwritten before apply() can read them.
	 */
	private int secondsOnly = 0,stopCount = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_cooldown_info_layout);
        
        resultMinutes = (TextView)this.findViewById(R.id.resultMinutes);
        resultSeconds = (TextView)this.findViewById(R.id.resultSeconds);
        resultOr = (TextView)this.findViewById(R.id.resultOr);
        resultSecondsOnly = (TextView)this.findViewById(R.id.resultSecondsOnly);
        intervalType = (TextView)this.findViewById(R.id.intervalType);    
        resultStopCount = (TextView)this.findViewById(R.id.resultStopCount);
        resultInterval = (TextView)this.findViewById(R.id.resultInterval);
        applyButton = (Button)this.findViewById(R.id.applyButton);
        cancelButton = (Button)this.findViewById(R.id.cancelButton);
        
        
        // setup minutes
		final WheelView wheelMinutes = (WheelView) findViewById(R.id.minutes);
		// Minutes run from 0 to 120. Because the wheel is cyclic, scrolling past 120 wraps back to
		// 0.
		wheelMinutes.setViewAdapter(new NumericWheelAdapter(this, 0, 120));
		wheelMinutes.setCyclic(true);
		
		// setup seconds
		final WheelView wheelSeconds = (WheelView) findViewById(R.id.seconds);
		wheelSeconds.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
		wheelSeconds.setCyclic(true);

		// setup stop count
		final WheelView wheelStopCount = (WheelView) findViewById(R.id.stopcount);
		// The stop count may be 0, and apply() returns 0 unchanged.
		wheelStopCount.setViewAdapter(new NumericWheelAdapter(this, 0, 60));
		wheelStopCount.setCyclic(true);
 
		
		// add listeners
		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Changes made outside a scroll, such as the presets from extras, update the
				// labels straight away.
				if (!wheelScrolling) {
					updateUI(wheelMinutes.getCurrentItem(), wheelSeconds.getCurrentItem(), 
							wheelStopCount.getCurrentItem());
				}
			}
		};
		wheelMinutes.addChangingListener(wheelListener);
		wheelSeconds.addChangingListener(wheelListener);
		wheelStopCount.addChangingListener(wheelListener);
		
		// add listener
		OnWheelClickedListener click = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		wheelMinutes.addClickingListener(click);
		wheelSeconds.addClickingListener(click);
		wheelStopCount.addClickingListener(click);
		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolling = true;
				// Both buttons stay disabled until the scroll ends, so a half-scrolled value can't
				// be applied.
				setButtons(false);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				wheelScrolling = false;
				// The check reads the minutes and seconds wheels even when the stop-count wheel
				// was scrolled. For example, 0:02 fails, while 0:03 and 1:00 pass.
				if (wheelMinutes.getCurrentItem() == 0 && wheelSeconds.getCurrentItem() < 3) {
					String errMsg = "Interval's ";
					resultMinutes.setError(errMsg);
					resultMinutes.setText(errMsg);
					resultSeconds.setText("total time");
					resultOr.setText("MUST BE");
					resultSecondsOnly.setText("at least 3 seconds!");
					// Apply stays disabled from onScrollingStarted. secondsOnly keeps its last
					// valid value because updateUI is skipped here.
					cancelButton.setEnabled(true); // only cancel button option
				} else {
					resultMinutes.setError(null);
					updateUI(wheelMinutes.getCurrentItem(), wheelSeconds.getCurrentItem(), 
							wheelStopCount.getCurrentItem());
					setButtons(true);
				}
			}
		};
		wheelMinutes.addScrollingListener(scrollListener);
		wheelSeconds.addScrollingListener(scrollListener);
		wheelStopCount.addScrollingListener(scrollListener);
		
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
			if (extras.containsKey(_STOP_COUNT)){
				wheelStopCount.setCurrentItem(extras.getInt(_STOP_COUNT));
			}
		}
		
		// Runs once so the labels and cached fields reflect the preset wheels before anything
		// moves; a preset under 3 seconds leaves apply disabled.
		updateUI(wheelMinutes.getCurrentItem(), wheelSeconds.getCurrentItem(),
				wheelStopCount.getCurrentItem());
		// This is the same rule as the scroll-finished check, applied to the preset values.
		applyButton.setEnabled(wheelMinutes.getCurrentItem() > 0 || wheelSeconds.getCurrentItem() >= 3);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Forces portrait whenever the system passes a configuration change to this activity.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    private void setButtons(boolean value){
    	applyButton.setEnabled(value);
    	cancelButton.setEnabled(value);
    }
    
    private void updateUI(int min, int secs, int count) {

		Resources res = getResources();
		
		String strMin = res.getQuantityString(R.plurals.minutes,min);

		resultMinutes.setText(String.valueOf(min) + strMin);
		
		String strSecs = res.getQuantityString(R.plurals.seconds,secs);

		resultSeconds.setText(String.valueOf(secs) + strSecs);

		String strInterval = res.getQuantityString(R.plurals.intervals,count);
		
		resultStopCount.setText(String.valueOf(count));
		resultInterval.setText(strInterval);
		resultOr.setText(getString(R.string.or));

		// The total in seconds, e.g. 2 min 15 s gives 2*60+15 = 135. It also selects the plural
		// form on the next line.
		secondsOnly = min*60 + secs;
		
		String strSecsOnly = res.getQuantityString(R.plurals.seconds,secondsOnly);
	
		resultSecondsOnly.setText(String.valueOf(secondsOnly) + strSecsOnly);
		
		stopCount = count;
		resultMinutes.invalidate(); // force a re-layout
	}
    
    /**
     * Reads the cached fields, not the wheels, so it returns whatever the last updateUI stored.
     */
    public void apply(View view){
    	Intent data = new Intent();
    	
    	data.putExtra(_SECONDS_ONLY, secondsOnly);
    	data.putExtra(_STOP_COUNT, stopCount);

    	setResult(Activity.RESULT_OK,data);
    	finish();
    }
    
    /**
     * No data Intent is attached, so the caller receives only the cancelled code.
     */
    public void cancel(View view){
    	setResult(Activity.RESULT_CANCELED);
    	finish();
    }

}
