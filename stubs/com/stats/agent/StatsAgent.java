/*
 * Stand-in for the analytics and online-parameter service com.stats.agent.StatsAgent. No server:
 * it sends nothing, and the online parameters come from the app's shared preferences named
 * "StatsAgent", where the service would keep the ones it fetched.
 */
package com.stats.agent;

import android.content.Context;
import android.util.Log;

public final class StatsAgent {
	private static final String TAG = "StatsAgent";

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void updateConfig(Context context) {
		Log.i(TAG, "updateConfig: parameters from local preferences");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	/** The parameter of that name, or "" where there is none. */
	public static String getConfigParam(Context context, String name) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(name, "");
	}
}
