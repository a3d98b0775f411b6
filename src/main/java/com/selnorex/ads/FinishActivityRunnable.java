/*
 * A Runnable that finishes the given SaveNotifyActivity when it is run.
 */
package com.selnorex.ads;

final class FinishActivityRunnable implements Runnable {
	private SaveNotifyActivity act;
	
	FinishActivityRunnable(SaveNotifyActivity act) {
		this.act = act;
	}

	@Override
	public void run() {
		this.act.finish();
	}
}
