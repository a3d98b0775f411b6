/*
 * On a click, reads the MoreLink config value for the panel's owner and opens it with a view
 * intent when its scheme is market or http. Links with the local or zzcs scheme, any other scheme,
 * or an empty value start nothing.
 */
package com.selnorex.ads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.appinfo.config.ConfigReader;

final class MoreLinkClickListener implements View.OnClickListener {
	private AdPanel owner;
	
	MoreLinkClickListener(AdPanel owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		String moreLink = "";
		try {
			// Any exception while reading the config is swallowed and leaves the empty default, so
			// the click does nothing.
			moreLink = ConfigReader.getValue(this.owner.owner, "MoreLink");
		} catch (Exception e) {
		}
		if (moreLink.length() > 0) {
			Uri uri = Uri.parse(moreLink);
			String scheme = uri.getScheme();
			// getScheme returns null for a link with no scheme, which matches no branch.
			if ("market".equals(scheme)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				this.owner.owner.startActivity(intent);
			} else if ("local".equals(scheme)) {
				
			} else if ("http".equals(scheme)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				this.owner.owner.startActivity(intent);
			} else if ("zzcs".equals(scheme)) {
				
			}
		}
	}
}
