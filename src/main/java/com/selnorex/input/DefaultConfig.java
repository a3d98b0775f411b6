package com.selnorex.input;

import android.graphics.Point;

/**
 * Holds the same fields as ConfigValues but with different default key bits (16384 and 8192).
 * MameInputView's loader fills it, except the d-pad values, which go to ConfigValues where
 * DPadControl reads them.
 */
public final class DefaultConfig {

	protected static Point dpadCenter;
	protected static int dpadOuterSize;
	protected static int dpadInnerSize;
	protected static int dpadThumbSize;
	protected static Point coinPosition;
	protected static Point startPosition;

	// 矩形按钮的尺寸
	protected static int controlWidth;
	protected static int controlHeight;

	protected static Point buttonAPosition;
	protected static Point buttonBPosition;
	protected static Point buttonCPosition;

	protected static int scaleReference;

	protected static boolean buttonAEnabled;
	protected static boolean buttonBEnabled;
	protected static boolean buttonCEnabled;
	protected static int buttonAKey = 16384;
	protected static int buttonBKey = 8192;

}
