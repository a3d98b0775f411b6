/*
 * Holds the controller layout as shared static state. NesInputView's XML loader writes these
 * values, then builds its controls from them, and the DPadControl constructor reads the d-pad
 * fields directly.
 */
package com.selnorex.input;

import android.graphics.Point;

public final class ConfigValues {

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
	/**
	 * The button A and B key bits default to 1 and 2. The loader replaces them with 256 and 512
	 * only when the layout's virtual-key flag is true. Once set, they keep that value for later
	 * loads in the same process.
	 */
	protected static int buttonAKey = 1;
	protected static int buttonBKey = 2;

}
