/*
 * Draws a rectangular button, used here for Select and Start, that reports a fixed key bit while a
 * finger owns it. Its pressed and normal backgrounds are stretched to the width and height set in
 * the layout, with the face image centred on top. Because `hitTest` is not overridden, touches are
 * accepted by TouchControl's circle of `radius` around `position`, not by the drawn rectangle.
 * Pressing comes from NesInputView assigning `pointerId`, and `onTouch` only clears it on release.
 */
package com.selnorex.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.selnorex.nes.dalf.R;

final class RectButtonControl extends TouchControl {

    private Drawable faceDrawable;
    private Drawable pressedDrawable;
	private Drawable normalDrawable;
    private int keyValue;
    private int width;
    private int height;
    
    /**
     * The width and height come from the layout's Control element and are shared by every
     * rectangular button.
     */
    public RectButtonControl(Context context, Drawable faceDrawable, int keyValue, int controlWidth, int controlHeight) {
        super(context);
        this.pressedDrawable = context.getResources().getDrawable(R.drawable.btn_press);
        this.normalDrawable = context.getResources().getDrawable(R.drawable.btn_normal);
        this.width = controlWidth;
        this.height = controlHeight;
        this.keyValue = keyValue;
        this.faceDrawable = faceDrawable;
    }

    @Override
    public final int getKeyValue() {
    	
    	return this.keyValue;
    }
    
    @Override
    public final void draw(Canvas canvas) {
    	// The background is a `width` by `height` box centred on `position`. At (400, 300) with
    	// 120 by 50, it spans x 340 to 460 and y 275 to 325.
    	pressedDrawable.setBounds(position.x - width / 2, position.y - height / 2, position.x + width / 2, position.y + height / 2);
    	normalDrawable.setBounds(position.x - width / 2, position.y - height / 2, position.x + width / 2, position.y + height / 2);

    	// The pressed background is chosen from pointer ownership alone, matching what `isPressed`
    	// reports for the key sum.
    	if (pointerId != -1)
    		pressedDrawable.draw(canvas);
    	else
    		normalDrawable.draw(canvas);

    	faceDrawable.setBounds(position.x - faceDrawable.getIntrinsicWidth()/2, position.y - faceDrawable.getIntrinsicHeight()/2, position.x + faceDrawable.getIntrinsicWidth()/2, position.y + faceDrawable.getIntrinsicHeight()/2 );
    	faceDrawable.draw(canvas);    	
    }

    /**
     * Presses are set by NesInputView assigning `pointerId`, so the only job here is giving up the
     * pointer on release.
     */
    @Override
    public final boolean onTouch(int action, int x, int y, MotionEvent event) {
		
    	if (isReleaseEvent(action, event)) {
			pointerId = -1;
		}

		return true;
    }
}
