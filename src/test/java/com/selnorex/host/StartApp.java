package com.selnorex.host;

import android.app.Activity;

import com.selnorex.ads.InsAdvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric from the manifest's launcher and prints what came up.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// Only this test's engine calls are printed, because ShadowLog keeps the log for a single
		// test.
		InsAdvActivity app = AppHost.start().get();
		Activity game = AppHost.game(app);
		System.out.println("launcher activity: " + app.getClass().getName());
		// A game that finished during start, for example because its ROM could not be copied, is
		// reported as "(finished)".
		System.out.println("embedded game activity: " + game.getClass().getName()
				+ (game.isFinishing() ? " (finished)" : " (running)"));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Emulator")) {
			System.out.println("Emulator: " + item.msg);
		}
	}
}
