/*
 * Exercises the launcher activity that wraps the game. It covers what the launcher's start writes
 * into the static GameSettings, the banner, and the quit popup that the back key opens. It also
 * covers the popup's more and exit buttons, the save notice shown after a banner touch, and the
 * suggestion notification posted on finish. Each test starts the app through AppHost and runs
 * delayed work by moving the main looper's fake clock forward. Behaviour is changed through string
 * parameters stored in the "StatsAgent" preferences before the start that reads them.
 */
package com.selnorex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.appinfo.config.ConfigReader;
import com.selnorex.GameSettings;
import com.selnorex.host.AppHost;
import com.selnorex.nes.NBNesMainActivity;
import com.selnorex.nes.dalf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InsAdvActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * GameSettings fields are static and outlive a single test, so a banner touch recorded by one
	 * test would otherwise carry into the next.
	 */
	@Before
	public void clearAdTouch() {
		GameSettings.adTouched = false;
	}

	private void setParam(String name, String value) {
		// commit writes synchronously, so the value is stored before the activity started next
		// reads it.
		context.getSharedPreferences("StatsAgent", Context.MODE_PRIVATE).edit().putString(name, value).commit();
	}

	/**
	 * Advances the main looper's fake clock, running every post delayed up to that time without
	 * any real waiting.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static InsAdvActivity openQuitPopup() {
		InsAdvActivity app = AppHost.start().get();
		// The popup opens on the key's release, so only an ACTION_UP event is sent.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return app;
	}

	private static View panelButton(InsAdvActivity app, int index) {
		// The panel's last child holds the buttons; the tests treat index 0 as the more button and
		// index 1 as exit.
		ViewGroup buttons = (ViewGroup) app.adPanel.getChildAt(app.adPanel.getChildCount() - 1);
		return buttons.getChildAt(index);
	}

	@Test
	public void startReadsConfigClassifiesScreenEmbedsGameAndShowsBanner() {
		// These presets differ from what start writes, so the asserts below prove start sets 2, 2
		// and 0 rather than keeping old values.
		GameSettings.gameType = 0;
		GameSettings.adMode = 0;
		GameSettings.controlType = 3;
		InsAdvActivity app = AppHost.start().get();
		assertEquals(2, GameSettings.gameType);
		assertEquals(2, GameSettings.adMode);
		assertEquals(0, GameSettings.controlType);
		// Robolectric's default display is a normal-size screen at 160 dpi, which start classifies
		// as size 0.
		assertEquals(0, GameSettings.screenSize);
		assertEquals(160, GameSettings.screenDpi, 0);
		assertTrue(AppHost.game(app) instanceof NBNesMainActivity);
		assertTrue(app.bannerAd.isShown());
		assertNull(app.quitPopup);
		// The popup is built only after ten seconds and stays hidden until back is pressed.
		idle(10);
		assertNotNull(app.quitPopup);
		assertFalse(app.quitPopup.isShowing());
	}

	@Test
	public void backOpensPopupWhosePanelShowsWhenAdIsReadyAndExitClosesApp() {
		InsAdvActivity app = openQuitPopup();
		assertTrue(app.quitPopup.isShowing());
		// While the popup shows, the banner is removed from layout and the loading bar shows in
		// place of the ad panel, which keeps its space as INVISIBLE.
		assertEquals(View.GONE, app.bannerAd.getVisibility());
		assertEquals(View.VISIBLE, app.loadingBar.getVisibility());
		assertEquals(View.INVISIBLE, app.adPanel.getVisibility());
		// Running the pending posts lets the ad report ready, which swaps the loading bar for the
		// panel.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, app.loadingBar.getVisibility());
		assertEquals(View.VISIBLE, app.adPanel.getVisibility());
		// With no OpenMoreLink parameter set, the more button is gone.
		assertEquals(View.GONE, panelButton(app, 0).getVisibility());
		// Exit closes the popup, restores the banner and finishes the launcher.
		panelButton(app, 1).performClick();
		assertFalse(app.quitPopup.isShowing());
		assertEquals(View.VISIBLE, app.bannerAd.getVisibility());
		assertTrue(app.isFinishing());
	}

	@Test
	public void panelShowsAfterTenSecondsWhenNoAdReportsReady() {
		InsAdvActivity app = AppHost.start().get();
		// Start has set adMode to 2, and putting 0 back afterwards leaves no ad to report ready.
		// Only the ten-second fallback then shows the panel: at 9 s the bar still shows, and at 10
		// s the panel does.
		GameSettings.adMode = 0;
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(9);
		assertEquals(View.VISIBLE, app.loadingBar.getVisibility());
		idle(1);
		assertEquals(View.VISIBLE, app.adPanel.getVisibility());
	}

	@Test
	public void moreOpensMoreLinkOnlyWhenOnAndCentreAppAbsent() {
		setParam("OpenMoreLink", "on");
		InsAdvActivity app = openQuitPopup();
		// With OpenMoreLink on, the click starts a view intent on the more link read at start.
		panelButton(app, 0).performClick();
		Intent more = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals(Uri.parse("market://search?q=classic+games"), more.getData());

		// Once the package named by CenterPkgName is installed, a fresh popup hides the more
		// button even though OpenMoreLink is still on.
		setParam("CenterPkgName", "info.example.centre");
		PackageInfo centre = new PackageInfo();
		centre.packageName = "info.example.centre";
		shadowOf(context.getPackageManager()).installPackage(centre);
		assertEquals(View.GONE, panelButton(openQuitPopup(), 0).getVisibility());
	}

	/** The bundled settings of a packager whose MoreLink has no scheme. */
	@Implements(ConfigReader.class)
	public static class SchemelessMoreLink {
		/**
		 * Answers every setting name with one string that has no scheme, so the more link read
		 * from it has none either.
		 */
		@Implementation
		public static String getValue(Context context, String name) {
			return "classic-games.example";
		}
	}

	@Test
	@Config(shadows = SchemelessMoreLink.class, instrumentedPackages = "com.appinfo.config")
	public void moreWithSchemelessLinkOpensNothing() {
		setParam("OpenMoreLink", "on");
		InsAdvActivity app = openQuitPopup();
		panelButton(app, 0).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bannerTouchThenGameStopShowsNoticeThatSwallowsKeysAndFinishes() {
		ActivityController<InsAdvActivity> app = AppHost.start();
		// A down touch at (100, 10), near the top of the window, is expected to count as a banner
		// touch, so stopping the launcher afterwards starts SaveNotifyActivity.
		app.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		app.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		Intent notice = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(SaveNotifyActivity.class.getName(), notice.getComponent().getClassName());

		SaveNotifyActivity shown = Robolectric.buildActivity(SaveNotifyActivity.class, notice).setup().get();
		// The notice consumes back, returning true, instead of closing early.
		assertTrue(shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Without AdsShowTime the notice lasts 2000 ms: it is still open at 1900 ms and finishing
		// after the next 100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(shown.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shown.isFinishing());

		// AdsShowTime 500 shortens the wait: still open at 400 ms, finishing at 500.
		setParam("AdsShowTime", "500");
		shown = Robolectric.buildActivity(SaveNotifyActivity.class, notice).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(shown.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shown.isFinishing());
	}

	@Test
	public void finishingPostsSuggestionOnlyWhenOpenSuggestApkIsOn() {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A full start-to-destroy cycle with no suggestion parameters posts no notification.
		AppHost.start().pause().stop().destroy();
		assertEquals(0, shadowOf(notifications).size());

		setParam("OpenSuggestApk", "on");
		setParam("SuggestApkName", "info.example.suggested");
		setParam("SuggestApk", "market://details?id=info.example.suggested");
		AppHost.start().pause().stop().destroy();
		// With OpenSuggestApk on, finishing posts notification 10010 built from the
		// suggest_notification layout, whose content intent opens the SuggestApk link.
		Notification posted = shadowOf(notifications).getNotification(10010);
		assertEquals(R.layout.suggest_notification, posted.contentView.getLayoutId());
		assertEquals(Uri.parse("market://details?id=info.example.suggested"),
				shadowOf(posted.contentIntent).getSavedIntent().getData());
	}
}
