package com.selnorex.input;

import android.graphics.Point;

/**
 *
 * <p>Unit of Geometry Operations</p>
 */
public final class GeometryUtil {
	/**
	 * <p>Calc radian between A-point and B-point</p>
	 * <p>measured from the positive x axis. if B is above A, the sign is negative</p>
	 * @param a:start point
	 * @param b:end point
	 * @return radian
	 */
	public static float angleBetween(Point a, Point b) {
		float x = b.x - a.x;
		float y = b.y - a.y;
		float magnitude = (float) Math.sqrt((x * x) + (y * y));
		// A zero-length vector gives 0/0, so the result is NaN when a equals b.
		float angle = (float) Math.acos(x / magnitude);
		
		// Screen y grows downward, so a point above a gives a negative angle.
		if (b.y < a.y)
			return -angle;
		else
			return angle;
	}
	
	/**
	 * <p>计算两点的直线距离</p>
	 * @param x1:第一点X轴
	 * @param y1:第一点Y轴
	 * @param x2:第二点X轴
	 * @param y2:第二点Y轴
	 * @return 直线距离
	 */
	public static int distance(float x1, float y1, float x2, float y2) {

		return (int) Math.sqrt(Math.pow(x1 - x2, 2)
				+ Math.pow(y1 - y2, 2));
	}
}
