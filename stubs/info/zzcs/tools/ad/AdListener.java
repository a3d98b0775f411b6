/*
 * Stand-in for the ad service's info.zzcs.tools.ad.AdListener: told when an ad is on screen.
 */
package info.zzcs.tools.ad;

public interface AdListener {
	void onAdEvent();
}
