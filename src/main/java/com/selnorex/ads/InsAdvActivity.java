/*
 * Hosts NBNesMainActivity inside this ActivityGroup and lays a top-right banner ad and a
 * Back-triggered quit popup over it. onCreate loads config.xml into GameSettings before it creates
 * any ad view, because adMode decides whether the banner exists. setupPopup builds the popup once,
 * either ten seconds after start through DelayedPopupTask or on a Back release, whichever comes
 * first. ReadyListener or the fallback ShowPanelTask then swaps the spinner for the AdPanel, and
 * DismissListener restores the banner. On destroy it may post a status-bar notification that opens
 * a configured URL.
 */
package com.selnorex.ads;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.stats.agent.StatsAgent;
import com.selnorex.GameSettings;
import com.selnorex.nes.NBNesMainActivity;
import com.selnorex.nes.dalf.R;

import info.zzcs.tools.ad.AdAlign;
import info.zzcs.tools.ad.AdConfig;
import info.zzcs.tools.ad.AdLayout;
import info.zzcs.tools.ad.AdTargeting;
import info.zzcs.tools.ad.AdType;

import java.io.File;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class InsAdvActivity extends ActivityGroup {
	// outer frame
	private FrameLayout rootLayout;
	// internal frame for activity
	private FrameLayout activityHolder;
	/**
	 * Explicit intent that starts the emulator as the embedded child "realApk".
	 */
	private Intent launchIntent;

	/**
	 * Stays null until setupPopup runs, and is then reused for every Back press.
	 */
	public PopupWindow quitPopup;
	/**
	 * adPanel and loadingBar are created by setupPopup and toggled by ReadyListener and
	 * ShowPanelTask.
	 */
	AdPanel adPanel = null;
	ProgressBar loadingBar = null;
	/**
	 * Only created when adMode is 2, otherwise null, which dispatchTouchEvent checks for.
	 */
	public AdLayout bannerAd;

	/**
	 * The child activity's window decor view, embedded in activityHolder.
	 */
	private View decorView;
	private Bitmap unusedBitmap;
	private BitmapDrawable pendingDrawable;

	/**
	 * Decoded from the asset adborder.png. It stays null if decoding fails and is recycled in
	 * onDestroy.
	 */
	private Bitmap borderBitmap;
	private BitmapDrawable borderDrawable;

	/**
	 * The display density, used to scale the popup from 160-dpi units.
	 */
	private int screenDpi = 240;

	private String suggestApkUrl = "";

	/**
	 * Set to this in onCreate and used for config lookups during onDestroy.
	 */
	private Context ownerContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// StatsAgent is set up before anything later calls getConfigParam.
		StatsAgent.init(this);
		StatsAgent.updateConfig(this);
		ownerContext = this;
		// requestFeature must run before setContentView or Android rejects it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final DisplayMetrics dpi = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dpi);
		screenDpi = dpi.densityDpi;
		GameSettings.screenDpi = screenDpi;
		// Only exact width and height pairs in this orientation map to a screenSize code. A
		// portrait 480x800 display, for example, falls through to -1.
		if (dpi.widthPixels == 800 && dpi.heightPixels == 480)
			GameSettings.screenSize = 0;
		else if (dpi.widthPixels == 1280 && dpi.heightPixels == 800)
			GameSettings.screenSize = 2;
		else if (dpi.widthPixels == 480 && dpi.heightPixels == 320)
			GameSettings.screenSize = 1;
		else if (dpi.widthPixels == 854 && dpi.heightPixels == 480)
			GameSettings.screenSize = 4;
		else if (dpi.widthPixels == 320 && dpi.heightPixels == 240)
			GameSettings.screenSize = 3;
		else if (dpi.widthPixels == 1024 && dpi.heightPixels == 600)
			GameSettings.screenSize = 5;
		else
			GameSettings.screenSize = -1;

		// Must run before the adMode check below, since config.xml can replace the default adMode
		// of 2.
		loadConfig();
		AdConfig.init();
		AdTargeting.setKeywords("online games gaming");
		AdTargeting.refresh();
		// The data is a file URI for /sdcard/, and the explicit component means only
		// NBNesMainActivity handles it.
		File f = new File("/sdcard/");
		Uri uri = Uri.fromFile(f);
		launchIntent = new Intent(Intent.ACTION_VIEW, uri, this,
				NBNesMainActivity.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		rootLayout = new FrameLayout(this);
		setContentView(rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		activityHolder = new FrameLayout(this);
		final FrameLayout parent = activityHolder;
		final LocalActivityManager am = getLocalActivityManager();
		if (am == null) {
			throw new IllegalStateException(
					"Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
		}
		final String childId = "realApk";
		// The child is started under a fixed id, and its Window's decor view is the part that gets
		// embedded.
		final Window w = am.startActivity(childId, launchIntent);
		final View wd = w != null ? w.getDecorView() : null;
		// decorView starts as null, so nothing is removed on first creation. Later, a different
		// decor view would replace the old one.
		if (decorView != wd && decorView != null) {
			if (decorView.getParent() != null) {
				activityHolder.removeView(decorView);
			}
		}
		decorView = wd;
		// FOCUS_AFTER_DESCENDANTS lets views inside the child take focus before the decor view
		// itself.
		if (decorView != null) {
			decorView.setVisibility(View.VISIBLE);
			decorView.setFocusableInTouchMode(true);
			((ViewGroup) decorView)
					.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		parent.addView(decorView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		rootLayout
				.addView(activityHolder, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT,
						Gravity.CENTER_HORIZONTAL));
		// 右上角
		if (GameSettings.adMode == 2) {
			// Added after activityHolder, so the banner overlays the top of the emulator.
			bannerAd = new AdLayout(this, AdType.Banner, "topbanner",
					AdAlign.Right);
			bannerAd.setGravity(Gravity.TOP | Gravity.RIGHT);
			rootLayout.addView(bannerAd, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Any failure leaves borderDrawable null, and the popup layout then gets no border
		// background.
		try {
			borderBitmap = BitmapFactory.decodeStream(getAssets().open(
					"adborder.png"));
			if (borderBitmap != null) {
				borderDrawable = new BitmapDrawable(borderBitmap);
			}
		} catch (Exception e) {

		}
		final Handler handler = new Handler();
		// After 10000 ms, DelayedPopupTask calls setupPopup. The initialized flag turns a second
		// call from a Back press into a no-op.
		handler.postDelayed(new DelayedPopupTask(this), 10000);
	}

	/**
	 * Reads the package name from config "CenterPkgName", keeping the built-in name if the lookup
	 * throws. Any failure in getPackageInfo, including an unknown package, yields false.
	 */
	public final boolean isCenterAppInstalled() {
		PackageManager pm = getPackageManager();
		String targetPkg = "info.zzcs.appcenter";
		try {
			targetPkg = StatsAgent.getConfigParam(this, "CenterPkgName");
		} catch (Exception e) {
		}
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(targetPkg, 0);
		} catch (Exception e) {
		}
		if (packageInfo == null) {
			return false;
		}
		return true;
	}

	/**
	 * Makes setupPopup build the popup, spinner and panel only once.
	 */
	private boolean initialized = false;

	protected final void setupPopup() {
		if (!initialized) {
			initialized = true;
			RelativeLayout relativeLayout = new RelativeLayout(this);
			relativeLayout.setBackgroundDrawable(borderDrawable);

			loadingBar = new ProgressBar(this);
			loadingBar.setIndeterminate(true);
			loadingBar.setVisibility(ProgressBar.GONE);
			RelativeLayout.LayoutParams loadingLp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			loadingLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// This later call wins over the GONE above, so the spinner shows while the panel is
			// still invisible.
			loadingBar.setVisibility(ProgressBar.VISIBLE);
			relativeLayout.addView(loadingBar, loadingLp);

			adPanel = new AdPanel(this);
			AdListener listener = new ReadyListener(this);
			adPanel.setListener(listener);
			// Stays hidden until ReadyListener.onReady or ShowPanelTask makes it visible.
			adPanel.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			relativeLayout.addView(adPanel, adLp);

			quitPopup = new PopupWindow(this);
			adPanel.setPopupWindow(quitPopup);
			quitPopup.setBackgroundDrawable(borderDrawable);
			quitPopup.setContentView(relativeLayout);
			// 300x250 density-independent units scaled by screenDpi/160, multiplied first to avoid
			// truncation. At 240 dpi this gives 300*240/160 = 450 by 375 px.
			quitPopup.setWidth(300 * screenDpi / 160);
			quitPopup.setHeight(250 * screenDpi / 160);
			// Outside-touchable plus focusable lets taps outside close the popup and sends Back to
			// the popup while it shows.
			quitPopup.setOutsideTouchable(true);
			quitPopup.setFocusable(true);
			// Replaces the border set above with a fully transparent drawable. The border still
			// appears through relativeLayout's own background.
			quitPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
			quitPopup.setOnDismissListener(new DismissListener(this));
		}
	}

	/**
	 * On a Back release: builds the popup if needed, hides the banner in mode 2, shows the popup
	 * centred, and consumes the event so the child never sees it. Back presses down and all other
	 * keys go to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_UP) {
				setupPopup();
				if (GameSettings.adMode == 2) {
					bannerAd.setVisibility(View.GONE);
				}
				quitPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
				final Handler handler = new Handler();
				// Fallback: if no ready callback has revealed the panel within 10 s, ShowPanelTask
				// swaps it in.
				handler.postDelayed(new ShowPanelTask(this), 10000);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Only ACTION_DOWN sets adTouched here, and nothing in this method clears it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// the banner only exists in ad mode 2
		if (bannerAd != null && bannerAd.getVisibility() == View.VISIBLE) {
			Rect viewRect = new Rect();
			bannerAd.getGlobalVisibleRect(viewRect);

			// The right 30 px of the banner are excluded. For a banner spanning x 0 to 800,
			// presses at x 770 and above don't count, since contains() excludes the right edge.
			Rect clickRect = new Rect(viewRect.left, viewRect.top,
					viewRect.right - 30, viewRect.bottom);
			if (clickRect.contains((int) ev.getX(), (int) ev.getY())) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					GameSettings.adTouched = true;
					break;
				default:
					break;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * After recycling the bitmaps, it posts a notification only when "OpenSuggestApk" is non-empty
	 * and not "off", "SuggestApkName" is non-empty, that package is not installed, and
	 * isCenterAppInstalled returns false. Each failed check returns early.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (unusedBitmap != null) {
			unusedBitmap.recycle();
			pendingDrawable = null;
		}
		if (borderBitmap != null) {
			borderBitmap.recycle();
			borderDrawable = null;
		}

		// If the lookup throws, the value stays "off" and the method returns without posting.
		String suggestApk = "off";
		try {
			suggestApk = StatsAgent.getConfigParam(ownerContext, "OpenSuggestApk");
		} catch (Exception e) {
		}
		if (suggestApk.equals("off") || suggestApk.length() == 0) {
			return;
		}

		String suggestId = "";
		try {
			suggestId = StatsAgent.getConfigParam(ownerContext, "SuggestApkName");
		} catch (Exception e) {
		}
		if (suggestId.length() == 0) {
			return;
		}
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = null;
		// Only NameNotFoundException is caught here, which leaves packageInfo null, meaning not
		// installed.
		try {
			packageInfo = packageManager
					.getPackageInfo(suggestId, 0);
		} catch (PackageManager.NameNotFoundException e) {

		}
		if (packageInfo != null) {
			return;
		}
		// if ad center is installed, do not post notification
		if(isCenterAppInstalled()) {
			return;
		}
		// The URL from "SuggestApk" becomes the data of the VIEW intent that a tap on the
		// notification fires.
		try {
			suggestApkUrl = StatsAgent.getConfigParam(ownerContext, "SuggestApk");
		} catch (Exception e) {
			suggestApkUrl = "";
		}
		// A custom layout that shows the notification icon and a fixed promotional text.
		final RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.suggest_notification);
		contentView.setImageViewResource(R.id.suggest_notification_icon,
				R.drawable.ic_notification);
		contentView.setTextViewText(R.id.suggest_notification_text,
				"Free games for all the clasic days! Have fun!");
		final Intent intentOpenUrl = new Intent(Intent.ACTION_VIEW);
		intentOpenUrl.setData(Uri.parse(suggestApkUrl));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intentOpenUrl, 0);

		final String ticker = "Try more free games:-)";
		final int icon = R.drawable.ic_notification;
		Notification notification = new Notification(icon, ticker,
				System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification once tapped, and FLAG_NO_CLEAR keeps "clear
		// all" from removing it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_NO_CLEAR;
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Send the notification to the status bar
		int notificationId = 10010;
		// A fixed id, so a repeat post replaces the earlier notification instead of adding
		// another.
		nm.notify(notificationId, notification);
	}

	/**
	 * Lifecycle reporting to StatsAgent, paired with onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatsAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatsAgent.onResume(this);
	}

	/**
	 * Pull-parses assets/config.xml, and for each start tag named Type, Magic or GameControlType
	 * stores the first attribute, parsed as an int, into gameType, adMode or controlType. A later
	 * duplicate tag overwrites an earlier one. Any exception, such as a missing asset, bad XML or
	 * a non-numeric value, stops parsing silently and keeps the values set so far. For example, a
	 * Magic tag whose first attribute is 0 sets adMode 0, so neither the banner nor the quit ad is
	 * built.
	 */
	private void loadConfig() {
		InputStream in = null;
		try {
			in = getAssets().open("config.xml");
			if (in != null) {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				XmlPullParser parser = factory.newPullParser();

				parser.setInput(in, "UTF-8");
				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if (name.equals("Type")) {
							GameSettings.gameType = Integer.parseInt(parser
									.getAttributeValue(0));
						} else if (name.equals("Magic")) {
							GameSettings.adMode = Integer.parseInt(parser
									.getAttributeValue(0));
						} else if (name.equals("GameControlType")) {
							GameSettings.controlType = Integer.parseInt(parser
									.getAttributeValue(0));
						}
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
		} finally {
			// The stream is closed whether or not parsing succeeded, and close errors are ignored.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
