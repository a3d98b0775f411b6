/*
 * Shows a full-screen spinner that swallows every key, then finishes itself after a delay. The
 * delay is 2000 ms unless config "AdsShowTime" parses as an integer number of milliseconds.
 */
package com.selnorex.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.stats.agent.StatsAgent;

public class SaveNotifyActivity extends Activity {

	/**
	 * Consuming every key, Back included, means the screen cannot be closed before the timer
	 * fires.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}

	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout relativeLayout = new RelativeLayout(this);

		progressBar = new ProgressBar(this);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.GONE);
		RelativeLayout.LayoutParams loadingLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		loadingLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		relativeLayout.addView(progressBar, loadingLp);

		final Handler handler = new Handler();
		int delay = 2000;
		// A missing or non-numeric value throws, which keeps 2000. For example, "3500" gives a 3.5
		// s display.
		try {
			delay = Integer.parseInt(StatsAgent.getConfigParam(this, "AdsShowTime"));
		} catch (Exception e) {
		}
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				SaveNotifyActivity.this.finish();
			}
		}, delay);

		setContentView(relativeLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("GameAds", " destroy save notify *************** ");
	}
}
