/*
 * Stand-in for the ad service's info.zzcs.tools.ad.AdAlign: where a banner sits in its row.
 */
package info.zzcs.tools.ad;

public enum AdAlign {
	Right
}
