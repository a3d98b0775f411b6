/*
 * When the quit popup closes in ad mode 2, shows the top banner again, undoing the hide that was
 * done when Back opened the popup.
 */
package com.selnorex.ads;

import android.view.View;
import android.widget.PopupWindow;

import com.selnorex.GameSettings;

final class DismissListener implements PopupWindow.OnDismissListener {
	private InsAdvActivity owner;

	DismissListener(InsAdvActivity parent) {
		owner = parent;
	}

	@Override
	public final void onDismiss() {
		if (GameSettings.adMode == 2) {
			owner.bannerAd.setVisibility(View.VISIBLE);
		}
	}
}
