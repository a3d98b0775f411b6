/*
 * Reveals the quit panel and hides its spinner; setupPopup installs it on AdPanel as the ready
 * callback.
 */
package com.selnorex.ads;

import android.view.View;
import android.widget.ProgressBar;

final class ReadyListener implements AdListener {
	private InsAdvActivity owner;

	ReadyListener(InsAdvActivity parent) {
		owner = parent;
	}

	@Override
	public final void onReady() {
		owner.loadingBar.setVisibility(ProgressBar.INVISIBLE);
		owner.adPanel.setVisibility(View.VISIBLE);
	}
}
