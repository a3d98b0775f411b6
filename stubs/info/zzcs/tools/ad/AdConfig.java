/*
 * Stand-in for the ad service's info.zzcs.tools.ad.AdConfig: no network, so there is nothing to set up.
 */
package info.zzcs.tools.ad;

import android.util.Log;

public final class AdConfig {
	public static void init() {
		Log.i("AdService", "init: placeholder ads, no network");
	}
}
