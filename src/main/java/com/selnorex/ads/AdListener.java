/*
 * Callback that ReadyListener implements to reveal the quit panel once its ad is ready.
 */
package com.selnorex.ads;

public interface AdListener {
	void onReady();
}
