package net.bralaria.runwalk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows the page named by the "file" extra, such as file:///android_asset/help_asset.html.
 */
public class SimpleContentActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("file"));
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
