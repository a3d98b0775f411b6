/*
 * Builds the body of the quit popup: a rectangle ad when adMode is positive, with "more" and
 * "exit" buttons pinned to the bottom right. It also watches touches so that
 * GameSettings.adTouched records whether a press landed on the ad rather than on either button.
 * InsAdvActivity.setupPopup creates it, gives it the PopupWindow and a ReadyListener, and keeps it
 * invisible until it is revealed.
 */
package com.selnorex.ads;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.stats.agent.StatsAgent;
import com.selnorex.GameSettings;
import com.selnorex.nes.dalf.R;

import info.zzcs.tools.ad.AdLayout;
import info.zzcs.tools.ad.AdType;

final class AdPanel extends RelativeLayout {
	PopupWindow popupWindow;
	AdListener listener = null;
	private AdLayout quitBanner = null;
	private ImageButton exitButton = null;
	private ImageButton moreButton = null;
	public InsAdvActivity owner;

	public AdPanel(InsAdvActivity parent) {
		super(parent, null);
		owner = parent;
		FrameLayout frameLayout = new FrameLayout(parent);
		// With adMode 0 or below, no banner or frame is added and quitBanner stays null.
		if (GameSettings.adMode > 0) {
			quitBanner = new AdLayout(parent, AdType.Rect,
					"QuitAdsBanner");
			quitBanner.setAdListener(new AdCloseListener(this));
			frameLayout.addView(quitBanner);
			addView(frameLayout);
		}

		LinearLayout linearLayout = new LinearLayout(parent);
		RelativeLayout.LayoutParams btnLlp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnLlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnLlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		moreButton = new ImageButton(parent);
		moreButton.setBackgroundResource(R.drawable.btn_more);
		moreButton.setOnClickListener(new MoreLinkClickListener(this));
		linearLayout.addView(moreButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// hide 'more' for center
		String openMore = "off";
		// If the config lookup throws, openMore keeps "off" and the more button is hidden below.
		try {
			openMore = StatsAgent.getConfigParam(owner, "OpenMoreLink");
		} catch (Exception e) {
		}
		// if the open more link off or empty hide the btn
		if (openMore.length() == 0 || openMore.equals("off")
				|| owner.isCenterAppInstalled()) {
			moreButton.setVisibility(ImageButton.GONE);
		}

		exitButton = new ImageButton(parent);
		exitButton.setBackgroundResource(R.drawable.btn_exit);
		exitButton.setClickable(true);
		exitButton.setOnClickListener(new DismissClickListener(this));
		linearLayout.addView(exitButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Added after the banner frame, so the button row draws above the ad in the lower right
		// corner.
		addView(linearLayout, btnLlp);
	}

	public final void setPopupWindow(PopupWindow popupWindow) {
		this.popupWindow = popupWindow;
	}

	public final void setListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Only an ACTION_DOWN inside the visible banner's rect changes adTouched. A press inside the
	 * exit rect, or inside the more rect while that button is visible, clears it, and any other
	 * press sets it. Presses outside the banner leave it unchanged.
	 */
	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		// the quit banner only exists when ads are on
		if (quitBanner != null && quitBanner.getVisibility() == View.VISIBLE) {
			Rect viewRect = new Rect();
			quitBanner.getGlobalVisibleRect(viewRect);

			Rect rectExit = new Rect();
			exitButton.getGlobalVisibleRect(rectExit);

			// A plain copy of the banner rect, so contains() tests exactly its visible area.
			Rect clickRect = new Rect(viewRect.left, viewRect.top,
					viewRect.right, viewRect.bottom);
			Rect rectMore = new Rect();
			moreButton.getGlobalVisibleRect(rectMore);
			if (clickRect.contains((int) ev.getX(), (int) ev.getY())) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (rectExit.contains((int) ev.getX(), (int) ev.getY())) {
						GameSettings.adTouched = false;
					} else if (moreButton.getVisibility() == View.VISIBLE
							&& rectMore.contains((int) ev.getX(),
									(int) ev.getY())) {
						GameSettings.adTouched = false;
					}
					else {
						GameSettings.adTouched = true;
					}
					break;
				default:
					break;
				}
			}
		}
		// Every event is still forwarded, so the tracking never blocks clicks on the ad or the
		// buttons.
		return super.dispatchTouchEvent(ev);
	}

}
