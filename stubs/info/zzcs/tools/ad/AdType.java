/*
 * Stand-in for the ad service's info.zzcs.tools.ad.AdType: the two ad sizes the app asks for.
 */
package info.zzcs.tools.ad;

public enum AdType {
	Banner, Rect
}
