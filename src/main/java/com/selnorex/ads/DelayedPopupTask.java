/*
 * Runnable that InsAdvActivity posts so that setupPopup builds the quit popup after a delay.
 */
package com.selnorex.ads;

final class DelayedPopupTask implements Runnable {
	private InsAdvActivity owner;

	DelayedPopupTask(InsAdvActivity parent) {
		owner = parent;
	}

	@Override
	public final void run() {
		owner.setupPopup();
	}
}
