/*
 * Stand-in for the ad service's info.zzcs.tools.ad.AdTargeting: keeps the keywords, fetches nothing.
 */
package info.zzcs.tools.ad;

import android.util.Log;

public final class AdTargeting {
	private static String keywords = "";

	public static void setKeywords(String words) {
		keywords = words;
	}

	public static void refresh() {
		Log.i("AdService", "refresh: keywords \"" + keywords + "\", placeholder ads only");
	}
}
