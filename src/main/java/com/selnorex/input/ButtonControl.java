/*
 * Draws a round on-screen button and reports a fixed key bit while a finger owns it. NesInputView
 * gives the button a pointer when a touch first lands inside `hitTest`. `onTouch` only gives the
 * pointer up again on release, and `draw` picks its background from that ownership.
 */
package com.selnorex.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.selnorex.GameSettings;
import com.selnorex.nes.dalf.R;

final class ButtonControl extends TouchControl {
	
	private Drawable faceDrawable;
	private Drawable pressedDrawable;
	private Drawable normalDrawable;
	private int keyValue;
    
	public ButtonControl(Context context, Drawable faceDrawable, int keyValue) {
		super(context);
		this.faceDrawable = faceDrawable;
		// Both backgrounds are loaded once here. `draw` resizes them to the current `position` and
		// `radius` on every frame.
		this.pressedDrawable = context.getResources().getDrawable(R.drawable.circle_press);
		this.normalDrawable = context.getResources().getDrawable(R.drawable.circle_normal);
		this.keyValue = keyValue;
	}
	
	@Override
	public final int getKeyValue() {
	
		return this.keyValue;
	}

    @Override
    public final void draw(Canvas canvas) {
    	pressedDrawable.setBounds(position.x - radius, position.y - radius, position.x + radius, position.y + radius);
    	normalDrawable.setBounds(position.x - radius, position.y - radius, position.x + radius, position.y + radius);
    	
    	// This shows the pressed look as long as NesInputView has a pointer assigned, even before
    	// any `onTouch` call.
    	if (pointerId != -1)
    		pressedDrawable.draw(canvas);
    	else
    		normalDrawable.draw(canvas);
    	
    	// The face image keeps its own intrinsic size, centred on `position`. Integer halving
    	// drops a pixel on odd sizes, so a 31-pixel-wide face spans 30 pixels.
    	faceDrawable.setBounds(position.x - faceDrawable.getIntrinsicWidth()/2, position.y - faceDrawable.getIntrinsicHeight()/2, position.x + faceDrawable.getIntrinsicWidth()/2, position.y + faceDrawable.getIntrinsicHeight()/2 );
    	faceDrawable.draw(canvas);
    }

	@Override
	public final boolean hitTest(int x, int y) {
		// The vertical reach is 100 density-independent pixels, while the horizontal reach is the
		// radius. At a screenDpi of 240 the spread is 100*240/160 = 150 px, so the hit area is a
		// tall strip rather than the drawn circle.
		int spread = (int)(100 * GameSettings.screenDpi/160);

		return (	((position.x - radius) < x && (position.x + radius) > x) &&
					(Math.abs( y - position.y) < spread));
	}

    @Override
    public final boolean onTouch(int action, int x, int y, MotionEvent event) {
    	// Only release is handled here, because pressing is signalled by NesInputView setting
    	// `pointerId`.
    	if (isReleaseEvent(action, event)) {
			pointerId = -1;
    	}

    	return true;
    }
}
