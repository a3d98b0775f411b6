package com.selnorex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selnorex.ads.InsAdvActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does: the manifest's launcher activity, then the main looper. */
public final class AppHost {
	/**
	 * Idling after setup runs the messages posted during start, such as embedding the game, before
	 * the caller looks.
	 */
	public static ActivityController<InsAdvActivity> start() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<InsAdvActivity> app = Robolectric.buildActivity(InsAdvActivity.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** The game activity that the launcher embeds as its child "realApk". */
	public static Activity game(InsAdvActivity app) {
		// Gives null when no child was embedded under that id.
		return app.getLocalActivityManager().getActivity("realApk");
	}
}
