/*
 * Lets the user choose after how many sets to stop, using one cyclic wheel from 0 to 60, and
 * returns that count to the calling activity. Incoming extras may preset the wheel and a label.
 * The change listener and the scroll listener both call updateUI, which caches stopCount for
 * apply(). Unlike the interval pickers, any value is accepted, so the buttons are always
 * re-enabled when a scroll ends. onStart reports a screen view to the analytics tracker.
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

public class GetStopAfterSetActivity extends Activity {
	/**
	 * _INTERVAL_TYPE is only read from the incoming extras. _STOP_COUNT both presets the wheel and
	 * keys the returned count.
	 */
	protected static final String _INTERVAL_TYPE = "net.bralaria.runwalk.intervaltype",
			_STOP_COUNT = "net.bralaria.runwalk.stopcount";
	private boolean wheelScrolling = false;
	private TextView resultStopCount,intervalType, resultSet;
	private Button applyButton, cancelButton;
	/**
	 * updateUI in onCreate always replaces this initial value.
	 */
	private int stopCount = 1;
	
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_stop_after_set_layout);
        
        intervalType = (TextView)this.findViewById(R.id.intervalType);    
        resultStopCount = (TextView)this.findViewById(R.id.resultStopCount);
        resultSet = (TextView)this.findViewById(R.id.resultSet);
        applyButton = (Button)this.findViewById(R.id.applyButton);
        cancelButton = (Button)this.findViewById(R.id.cancelButton);
        
		// setup stop count
		final WheelView wheelStopCount = (WheelView) findViewById(R.id.stopcount);
		wheelStopCount.setViewAdapter(new NumericWheelAdapter(this, 0, 60));
		wheelStopCount.setCyclic(true);
 
		// add listeners
		final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// While a scroll is in progress the refresh waits for onScrollingFinished; presets
				// from extras refresh at once.
				if (!wheelScrolling) {
					updateUI(wheelStopCount.getCurrentItem());
				}
			}
		};
		wheelStopCount.addChangingListener(wheelListener);
		
		// add listener
		OnWheelClickedListener click = new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		};
		wheelStopCount.addClickingListener(click);
		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				wheelScrolling = true;
				setButtons(false);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				wheelScrolling = false;
				updateUI( wheelStopCount.getCurrentItem());
				// There is no minimum check, so 0 is a valid count.
				setButtons(true);
			}
		};
		wheelStopCount.addScrollingListener(scrollListener);
		
		final Bundle extras = getIntent().getExtras();
		
		if (extras == null)
			intervalType.setText("");
		else {
			if (extras.containsKey(_INTERVAL_TYPE)){
				// Shows the extra as it is, with no " interval" suffix.
				intervalType.setText(extras.getString(_INTERVAL_TYPE));
			}
			if (extras.containsKey(_STOP_COUNT)){
				wheelStopCount.setCurrentItem(extras.getInt(_STOP_COUNT));
			}
		}
		
		// Fills the label and stopCount from the preset, so applying without a scroll returns it.
		updateUI(wheelStopCount.getCurrentItem());
    }

 
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Requests portrait on each configuration change this activity receives.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    private void setButtons(boolean value){
    	applyButton.setEnabled(value);
    	cancelButton.setEnabled(value);
    }
    
    private void updateUI(int count) {

		Resources res = getResources();
		
		// The plural form follows the count, e.g. 1 and 5 can use different forms.
		String strSets = res.getQuantityString(R.plurals.sets,count);

		resultStopCount.setText(String.valueOf(count));
		resultSet.setText(strSets);

		
		stopCount = count;
		resultStopCount.invalidate(); // force a re-layout
	}
    
    /**
     * Sends the cached stopCount, not the wheel's current item.
     */
    public void apply(View view){
    	Intent data = new Intent();
    	
    	data.putExtra(_STOP_COUNT, stopCount);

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
