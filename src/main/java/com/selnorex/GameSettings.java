/*
 * Holds mutable static settings that the ad wrapper and the emulator share, and builds ROM and
 * save directory paths under external storage. InsAdvActivity fills gameType, adMode, controlType,
 * screenDpi and screenSize at start-up, so getRomDir only picks the intended folder after that.
 */
package com.selnorex;

import android.os.Environment;

import java.io.IOException;

public final class GameSettings {
	public static int viewWidth;
	public static int viewHeight;

	/**
	 * Set to true on an ACTION_DOWN over an ad, and cleared by AdPanel when the press lands on its
	 * exit or more button.
	 */
	public static boolean adTouched = false;

	private static int typeNone = 0;
	private static int typeMame = 1;
	private static int typeNes = 2;

	private static int defaultCode = 1001;

	// control type
	public static int controlType = 0;

	// which game
	public static int gameType = typeNone;

	private static String romFolder = "nes";

	private static int defaultTimeout = 10;

	// ad control
	public static int adMode = 2;
	public static int screenSize = -1;
	public static float screenDpi = 240;

	public static boolean soundEnabled = true;

	public static String gameName = "";
	
	/**
	 * Overwrites the shared romFolder from gameType, so an unknown type keeps the last folder
	 * ("nes" at start). If canonicalizing the storage root throws, it falls back to a fixed
	 * /sdcard prefix.
	 */
	public static String getRomDir() {
		if (gameType == typeMame)
			romFolder = "MAME4all";
		else if (gameType == typeNes)
			romFolder = "nes";
		String res;
		try {
			res = Environment.getExternalStorageDirectory().getCanonicalPath()
					+ "/ROMs/" + romFolder + "/roms/";
		} catch (IOException e) {
			e.printStackTrace();
			res = "/sdcard/ROMs/" + romFolder + "/roms/";
		}
		return res;
	}
	
	/**
	 * Uses the same fallback as getRomDir, with one directory per package name and a trailing
	 * slash.
	 */
	public static String getRomDirFor(String packageName) {
		String res;
		try {
			res = Environment.getExternalStorageDirectory().getCanonicalPath()
					+ "/.zzcs/roms/" + packageName + "/";
		} catch (IOException e) {
			e.printStackTrace();
			res = "/sdcard/.zzcs/roms/" + packageName + "/";
		}
		return res;
	}

}
