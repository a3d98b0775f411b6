/*
 * On a click, dismisses the owning panel's popup window and then finishes the panel's owner.
 */
package com.selnorex.ads;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	private AdPanel owner;
	
	DismissClickListener(AdPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.popupWindow.dismiss();
		
		this.owner.owner.finish();
	}
}
