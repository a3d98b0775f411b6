/*
 * Draws an analog-style direction pad and turns the thumb's direction into one of eight key-bit
 * combinations. `onTouch` moves the thumb within the pad and records a direction angle once the
 * finger reaches the edge of travel. `getKeyValue` maps that angle to 45-degree sectors.
 * `isPressed` reports a press only while a pointer is owned and an angle has been recorded, and
 * release resets both.
 */
package com.selnorex.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.selnorex.nes.dalf.R;

final class DPadControl extends TouchControl {
    private Drawable navDrawable;
    private Drawable thumbDrawable;
    private Point centerPosition;
    private Point thumbPosition;
    /**
     * Holds degrees from 0 to 359, counted counterclockwise from the right on screen, so up is 90.
     * A value of -1 means no direction.
     */
    private int angle;
    private int outerRadius;
    private int hitRadius;
    private int thumbRadius;

    public DPadControl(Context context) {
        super(context);
        this.angle = -1;
        // The thumb gets its own copy of the centre, so moving it leaves `ConfigValues.dpadCenter`
        // unchanged. The centre itself shares that same Point object.
        this.thumbPosition = new Point(ConfigValues.dpadCenter);
        this.centerPosition = ConfigValues.dpadCenter;
        this.outerRadius = ConfigValues.dpadOuterSize;
        this.hitRadius = ConfigValues.dpadInnerSize;
        this.thumbRadius = ConfigValues.dpadThumbSize;
        this.navDrawable = context.getResources().getDrawable(R.drawable.circle_nav);
        this.thumbDrawable = context.getResources().getDrawable(R.drawable.circle_btn);
    }

	@Override
	public final int getKeyValue() {
		// Each direction covers 45 degrees. For example, 100 falls in (67.5, 112.5] and gives 16
		// (up). Both -1 and angles near 0 or 360 fall to 128, but `isPressed` keeps -1 from ever
		// being counted.
		int keyValue = 0;
		double a = angle;
        if (22.5 < a && a <= 67.5) keyValue = 144; // right + up
        else if (67.5 < a && a <= 112.5) keyValue = 16; // up
        else if (112.5 < a && a <= 157.5) keyValue = 80; // left + up
        else if (157.5 < a && a <= 202.5) keyValue = 64; // left
        else if (202.5 < a && a <= 247.5) keyValue = 96; // left + down
        else if (247.5 < a && a <= 292.5) keyValue = 32; // down
        else if (292.5 < a && a <= 337.5) keyValue = 160; // right + down
        else keyValue = 128; // right
        
        return keyValue;
	}
	
    @Override
    public final void draw(Canvas canvas) {

    	
        navDrawable.setBounds(new Rect(centerPosition.x - outerRadius, centerPosition.y - outerRadius, centerPosition.x + outerRadius, centerPosition.y + outerRadius));
        navDrawable.draw(canvas);

        thumbDrawable.setBounds(new Rect(thumbPosition.x - thumbRadius, thumbPosition.y - thumbRadius, thumbPosition.x + thumbRadius, thumbPosition.y + thumbRadius));
        thumbDrawable.draw(canvas);
    }

    @Override
    public final boolean hitTest(int x, int y) {
    	// A touch is accepted only within `hitRadius` of the configured centre.
    	int distance = GeometryUtil.distance(ConfigValues.dpadCenter.x, ConfigValues.dpadCenter.y, x, y);
        return distance <= hitRadius;
    }

    @Override
    public final boolean onTouch(int action, int x, int y, MotionEvent ev) {
        Point pos = new Point(x,y);
        int distance = GeometryUtil.distance(centerPosition.x, centerPosition.y,
                x, y);

        // 按下或移动时更新摇杆位置，超出范围时限制在外圈上
        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_DOWN + 0x100 || action == MotionEvent.ACTION_POINTER_DOWN + 0x200)) {
            // Inside the travel limit the thumb follows the finger. Beyond it, the thumb is placed
            // on the circle of radius `outerRadius - thumbRadius` in the finger's direction.
            if (distance <= outerRadius - thumbRadius)
                thumbPosition.set(x, y);
            else {
                int length = outerRadius - thumbRadius;
                int offsetY = centerPosition.y - centerPosition.x;
                float radian = GeometryUtil.angleBetween(centerPosition, pos);
                // The `offsetY` term cancels `centerPosition.x`, so y works out to centre.y +
                // sin·length. With outer 100 and thumb 30, a touch far to the right puts the thumb
                // at centre.x + 70, at the same height.
                thumbPosition = new Point(centerPosition.x + (int) (length * Math.cos(radian)),
                        centerPosition.x + (int) (Math.sin(radian) * length) + offsetY);
            }
        }
        
        // The direction changes only at or past the edge of travel. A touch that stays near the
        // centre keeps the previous angle, or -1 on a fresh press, so no key is reported.
        if (distance >= outerRadius - thumbRadius) {
        	double radian = GeometryUtil.angleBetween(centerPosition, pos);
	        // A touch straight above the centre gives a radian of -π/2, which is -90 degrees, so
	        // the angle is 90 (up). A touch straight left gives π, 180 degrees, and 180 (left).
	        int degrees = (int) Math.round((radian / Math.PI) * 180);
	        int angle = 0;
	        if (degrees < 0) {
	            angle = -degrees;
	        } else {
	            // For example, 30 degrees (below centre) gives 330, which is down-right.
	            angle = 180 - degrees + 180;
	        }

	        this.angle = angle;
        }

        

        // On release this clears the field `angle`, because the local of that name has gone out of
        // scope. It also recentres the thumb and frees the pointer, so the pad reports nothing
        // until the next press.
        if (isReleaseEvent(action, ev)) {
	        angle = -1;
	        thumbPosition = new Point(centerPosition);
	        pointerId = -1;
        }

        return true;
    }

    @Override
    public final boolean isPressed() {
        // A pointer can own the pad while no direction has been set yet. This check keeps that
        // state from being read as a press.
        return super.isPressed() && angle >= 0;
    }
}
