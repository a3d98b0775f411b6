/*
 * Serves as the base for on-screen controls. It keeps each control's centre, radius and owning
 * pointer, which NesInputView uses to route touches, draw controls and sum their key bits.
 * Subclasses provide drawing and a key value, and may change the hit area or touch handling.
 * `isReleaseEvent` works out whether an action ends this control's pointer.
 */
package com.selnorex.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

/**
 * 
 * @description 触摸板控件类，主要处理单指以上的触摸响应功能
 */
public abstract class TouchControl {

    protected Context context;
    
    public Point position;
    public int radius;
    private int actionState; // 按钮活动状态
    private int defaultState; // 按钮默认显示状态
    private int lastState;

    /**
     * A value of -1 means no finger owns the control. NesInputView sets it when a touch lands, and
     * subclasses or NesInputView set it back to -1.
     */
    public int pointerId = -1;
    /**
     * When true, NesInputView keeps forwarding a pointer after it leaves the hit area, instead of
     * releasing the control.
     */
    public boolean alwaysActive = false;

    public TouchControl(Context context) {
        this.actionState = 0;
        this.defaultState = 0x00000001;
        this.lastState = defaultState;
        this.context = context;
    }

	/**
	 * The Point is stored as given, not copied, so it is the same object held in ConfigValues.
	 */
	public final void setPosition(Point p, int r) {
        this.position = p;
        this.radius = r;
    }

    public boolean hitTest(int x, int y) {
        // The distance is truncated to an int before the comparison. A touch 40.9 px away
        // therefore counts as a hit on a radius of 40.
        return GeometryUtil.distance(position.x, position.y, x, y) <= radius;
    }

    public boolean onTouch(int action, int x, int y, MotionEvent event) {
        return false;
    }

    public abstract void draw(Canvas canvas);

    public abstract int getKeyValue();
    
    /**
     * Matches the pointer index in the action's upper bits (0, 1 or 2) against this control's
     * `pointerId`. Any up action also counts as a release when at most one pointer remains. For
     * example, an action of `ACTION_POINTER_UP + 0x100` releases only a control whose `pointerId`
     * is 1.
     */
    public final boolean isReleaseEvent(int action, MotionEvent event) {
    	int pid = pointerId;
    	return 	((action == MotionEvent.ACTION_UP) && pid == 0) ||
				((action == MotionEvent.ACTION_POINTER_UP) && pid == 0) ||
				((action == MotionEvent.ACTION_POINTER_UP + 0x100) && pid == 1) ||
				((action == MotionEvent.ACTION_POINTER_UP + 0x200) && pid == 2) ||
				((action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)
					&& event.getPointerCount() <= 1);
    }

    /**
     * A control counts as pressed exactly while some pointer owns it. DPadControl adds its own
     * direction requirement on top of this.
     */
    public boolean isPressed() {
        return (pointerId >= 0);
    }
}
