/*
 * Fallback run 10 s after a Back press: while the popup still shows, the panel is hidden and the
 * spinner visible, it swaps them as ReadyListener does.
 */
package com.selnorex.ads;

import android.view.View;
import android.widget.ProgressBar;

final class ShowPanelTask implements Runnable {
	private InsAdvActivity owner;

	ShowPanelTask(InsAdvActivity parent) {
		owner = parent;
	}

	@Override
	public final void run() {
		if (owner.quitPopup.isShowing()
				&& owner.adPanel.getVisibility() != View.VISIBLE
				&& owner.loadingBar.getVisibility() == ProgressBar.VISIBLE) {
			owner.loadingBar.setVisibility(ProgressBar.INVISIBLE);
			owner.adPanel.setVisibility(View.VISIBLE);
		}
	}
}
