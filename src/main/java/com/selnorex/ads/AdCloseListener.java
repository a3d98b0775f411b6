/*
 * Forwards an ad event to the panel's listener, calling its onReady only when that listener is
 * set.
 */
package com.selnorex.ads;

import info.zzcs.tools.ad.AdListener;

final class AdCloseListener implements AdListener {
	private AdPanel panel;
	
	AdCloseListener(AdPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAdEvent() {
		if (this.panel.listener!=null) {
			this.panel.listener.onReady();
		}
	}
}
