package com.selnorex.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part: a phone's surface holder locks a canvas, Robolectric's gives none. This one
 * locks a canvas on a bitmap, so a view's drawing loop runs as on a phone, and keeps the buffer
 * size a view asks for.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceViewShadow extends ShadowSurfaceView {
	/**
	 * Holds the size from the last setFixedSize, and stays (0, 0) until a view calls it.
	 */
	public final Point fixedSize = new Point();
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// Each lock gives a fresh 800x480 bitmap, the screen size the gamepad layout in the
			// tests assumes.
			return new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void setFixedSize(int width, int height) {
			fixedSize.set(width, height);
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		// The same holder is returned on every call, so fixedSize keeps what any caller set.
		return holder;
	}
}
