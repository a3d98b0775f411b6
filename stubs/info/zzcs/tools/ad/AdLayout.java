/*
 * Stand-in for the ad service's info.zzcs.tools.ad.AdLayout. No network: it shows a placeholder
 * ad, a solid box with the word "Ad" sized by its AdType, and tells its listener once that ad
 * is on screen.
 */
package info.zzcs.tools.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdLayout extends LinearLayout {
	private AdListener listener;

	public AdLayout(Context context, AdType type, String slot) {
		this(context, type, slot, null);
	}

	public AdLayout(Context context, AdType type, String slot, AdAlign align) {
		super(context);
		if (align == AdAlign.Right) {
			setGravity(Gravity.RIGHT);
		}
		TextView ad = new TextView(context);
		ad.setText("Ad");
		ad.setTextColor(Color.BLACK);
		ad.setBackgroundColor(Color.rgb(255, 213, 79));
		ad.setGravity(Gravity.CENTER);
		float density = context.getResources().getDisplayMetrics().density;
		boolean banner = type == AdType.Banner;
		addView(ad, new LinearLayout.LayoutParams((int) ((banner ? 320 : 300) * density),
				(int) ((banner ? 50 : 200) * density)));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdEvent();
				}
			}
		});
	}
}
