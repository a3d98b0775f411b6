/*
 * Shows a transparent touch-controller overlay on top of other views. In the constructor it picks
 * a layout XML by `controlType` and screen size or density, reads that XML into ConfigValues, and
 * builds the controls from those values. On the UI thread, `onTouchEvent` hands each pointer to
 * the control it belongs to. A render thread started in `surfaceCreated` redraws all controls
 * every 30 ms, ORs the key bits of pressed controls together, and calls the listener when the
 * result changes. The touch handler and the render loop share the controls' `pointerId` state, and
 * `surfaceDestroyed` stops the loop and waits for it to end.
 */
package com.selnorex.input;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selnorex.GameSettings;
import com.selnorex.nes.dalf.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class NesInputView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private SurfaceHolder surfaceHolder;
	private Paint paint;
	/**
	 * Written by the surface callbacks on the UI thread and read by the render loop thread.
	 */
	private volatile boolean stopped = false;
	/**
	 * A new thread is created on each `surfaceCreated` and joined in `surfaceDestroyed`.
	 */
	private Thread renderThread;

	/**
	 * 对应的游戏事件处理器
	 */
	private KeyValueListener keyListener = null;

	/**
	 * 游戏手柄的方向键
	 */
	private DPadControl dpad;
	/**
	 * 游戏手柄的A按钮
	 */
	private ButtonControl buttonA;
	/**
	 * 游戏手柄的B按钮
	 */
	private ButtonControl buttonB;
	/**
	 * 游戏手柄的C按钮
	 */
	private ButtonControl buttonC;
	/**
	 * 游戏手柄的Start按钮
	 */
	private RectButtonControl startControl;
	/**
	 * 游戏手柄的Select按钮
	 */
	private RectButtonControl selectControl;

	/**
	 * 触屏控制集合
	 */
	private ArrayList<TouchControl> controls = new ArrayList<TouchControl>();

	/**
	 * Never filled or read; only controls is drawn, hit-tested and summed into key values.
	 */
	private ArrayList extraControls = new ArrayList();

	/**
	 * 键值变化记录器
	 */
	private int lastKeyValue = 0;


	/**
	 * The layout is loaded here, so the controls list is full before the surface exists and the
	 * render thread starts.
	 */
	public NesInputView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 不黑屏
		setKeepScreenOn(true);

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setAntiAlias(true);

		// 顶置焦点
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		// 顶置显示层
		this.setZOrderOnTop(true);
		// With the view drawn on top and a transparent pixel format, whatever lies beneath stays
		// visible between the controls.
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

		loadControllerLayout(context);
	}

	/**
	 * Takes a `controlType` of 0 to 4 and a `screenSize` of 0 to 5, picking one resource for each
	 * pair. Any other `screenSize` falls back to density. For example, type 2 with `screenSize` 7
	 * and `DENSITY_XHIGH` gives `controller_type2_xdpi`. An unknown `controlType` uses the type-0
	 * layouts chosen by density, and only in that case does `DENSITY_LOW` select ldpi.
	 */
	private void loadControllerLayout(Context context) {
		// 读取配置的xml文件
		int xmlId = R.xml.controller_type0_hdpi;

		if (GameSettings.controlType == 0) {
			if (GameSettings.screenSize == 0) // hdpi
				xmlId = R.xml.controller_type0_hdpi;
			else if (GameSettings.screenSize == 1) // mdpi
				xmlId = R.xml.controller_type0_mdpi;
			else if (GameSettings.screenSize == 2) // xdpi
				xmlId = R.xml.controller_type0_xdpi;
			else if (GameSettings.screenSize == 3) // ldpi
				xmlId = R.xml.controller_type0_ldpi;
			else if (GameSettings.screenSize == 5) // 1024dpi
				xmlId = R.xml.controller_type0_1024dpi;
			else if (GameSettings.screenSize == 4) // 854dpi
				xmlId = R.xml.controller_type0_854dpi;
			else {
				if (GameSettings.screenDpi == DisplayMetrics.DENSITY_HIGH)
					xmlId = R.xml.controller_type0_hdpi;
				else if (GameSettings.screenDpi == DisplayMetrics.DENSITY_XHIGH)
					xmlId = R.xml.controller_type0_xdpi;
				else
					xmlId = R.xml.controller_type0_mdpi;
			}
		}
		else if (GameSettings.controlType == 1) {
			if (GameSettings.screenSize == 0) // hdpi
				xmlId = R.xml.controller_type1_hdpi;
			else if (GameSettings.screenSize == 1) // mdpi
				xmlId = R.xml.controller_type1_mdpi;
			else if (GameSettings.screenSize == 2) // xdpi
				xmlId = R.xml.controller_type1_xdpi;
			else if (GameSettings.screenSize == 3) // ldpi
				xmlId = R.xml.controller_type1_ldpi;
			else if (GameSettings.screenSize == 5) // 1024dpi
				xmlId = R.xml.controller_type1_1024dpi;
			else if (GameSettings.screenSize == 4) // 854dpi
				xmlId = R.xml.controller_type1_854dpi;
			else{
				if (GameSettings.screenDpi == DisplayMetrics.DENSITY_HIGH)
					xmlId = R.xml.controller_type1_hdpi;
				else if (GameSettings.screenDpi == DisplayMetrics.DENSITY_XHIGH)
					xmlId = R.xml.controller_type1_xdpi;
				else
					xmlId = R.xml.controller_type1_mdpi;
			}
		}
		else if (GameSettings.controlType == 2) {
			if (GameSettings.screenSize == 0) // hdpi
				xmlId = R.xml.controller_type2_hdpi;
			else if (GameSettings.screenSize == 1) // mdpi
				xmlId = R.xml.controller_type2_mdpi;
			else if (GameSettings.screenSize == 2) // xdpi
				xmlId = R.xml.controller_type2_xdpi;
			else if (GameSettings.screenSize == 3) // ldpi
				xmlId = R.xml.controller_type2_ldpi;
			else if (GameSettings.screenSize == 5) // 1024dpi
				xmlId = R.xml.controller_type2_1024dpi;
			else if (GameSettings.screenSize == 4) // 854dpi
				xmlId = R.xml.controller_type2_854dpi;
			else{
				if (GameSettings.screenDpi == DisplayMetrics.DENSITY_HIGH)
					xmlId = R.xml.controller_type2_hdpi;
				else if (GameSettings.screenDpi == DisplayMetrics.DENSITY_XHIGH)
					xmlId = R.xml.controller_type2_xdpi;
				else
					xmlId = R.xml.controller_type2_mdpi;
			}
		}
		else if (GameSettings.controlType == 3) {
			if (GameSettings.screenSize == 0) // hdpi
				xmlId = R.xml.controller_type3_hdpi;
			else if (GameSettings.screenSize == 1) // mdpi
				xmlId = R.xml.controller_type3_mdpi;
			else if (GameSettings.screenSize == 2) // xdpi
				xmlId = R.xml.controller_type3_xdpi;
			else if (GameSettings.screenSize == 3) // ldpi
				xmlId = R.xml.controller_type3_ldpi;
			else if (GameSettings.screenSize == 5) // 1024dpi
				xmlId = R.xml.controller_type3_1024dpi;
			else if (GameSettings.screenSize == 4) // 854dpi
				xmlId = R.xml.controller_type3_854dpi;
			else{
				if (GameSettings.screenDpi == DisplayMetrics.DENSITY_HIGH)
					xmlId = R.xml.controller_type3_hdpi;
				else if (GameSettings.screenDpi == DisplayMetrics.DENSITY_XHIGH)
					xmlId = R.xml.controller_type3_xdpi;
				else
					xmlId = R.xml.controller_type3_mdpi;
			}
		}
		else if (GameSettings.controlType == 4) {
			if (GameSettings.screenSize == 0) // hdpi
				xmlId = R.xml.controller_type4_hdpi;
			else if (GameSettings.screenSize == 1) // mdpi
				xmlId = R.xml.controller_type4_mdpi;
			else if (GameSettings.screenSize == 2) // xdpi
				xmlId = R.xml.controller_type4_xdpi;
			else if (GameSettings.screenSize == 3) // ldpi
				xmlId = R.xml.controller_type4_ldpi;
			else if (GameSettings.screenSize == 5) // 1024dpi
				xmlId = R.xml.controller_type4_1024dpi;
			else if (GameSettings.screenSize == 4) // 854dpi
				xmlId = R.xml.controller_type4_854dpi;
			else{
				if (GameSettings.screenDpi == DisplayMetrics.DENSITY_HIGH)
					xmlId = R.xml.controller_type4_hdpi;
				else if (GameSettings.screenDpi == DisplayMetrics.DENSITY_XHIGH)
					xmlId = R.xml.controller_type4_xdpi;
				else
					xmlId = R.xml.controller_type4_mdpi;
			}
		}
		else {
			if (GameSettings.screenDpi == DisplayMetrics.DENSITY_HIGH)
				xmlId = R.xml.controller_type0_hdpi;
			else if (GameSettings.screenDpi == DisplayMetrics.DENSITY_LOW)
				xmlId = R.xml.controller_type0_ldpi;
			else 
				xmlId = R.xml.controller_type0_mdpi;
		}
		
		Resources res = context.getResources();
		XmlResourceParser parser = res.getXml(xmlId);

		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;
				switch (eventType) {
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.equals("Control")) {
							// Attributes are read by position, not by name, so their order in the
							// XML decides which field each value fills. A value that can't be read
							// as an int becomes 0.
							ConfigValues.scaleReference = parser.getAttributeIntValue(0, 0);
							ConfigValues.controlWidth = parser.getAttributeIntValue(1, 0);
							ConfigValues.controlHeight = parser.getAttributeIntValue(2, 0);
						}
						else if (name.equals("WayControl")) {
							int centerX = parser.getAttributeIntValue(0, 0);
							int centerY = parser.getAttributeIntValue(1, 0);
							int outerRadius = parser.getAttributeIntValue(2, 0);
							int hitRadius = parser.getAttributeIntValue(3, 0);
							int thumbRadius = parser.getAttributeIntValue(4, 0);

							// DPadControl copies these values in its constructor, so they have to
							// be stored before the pad is built below.
							ConfigValues.dpadCenter = new Point(centerX, centerY);
							ConfigValues.dpadOuterSize = outerRadius;
							ConfigValues.dpadThumbSize = hitRadius;
							ConfigValues.dpadInnerSize = thumbRadius;
						}
						else if (name.equals("Coin")) {
							int x = parser.getAttributeIntValue(0, 0);
							int y = parser.getAttributeIntValue(1, 0);
							ConfigValues.coinPosition = new Point(x, y);
						}
						else if (name.equals("Start")) {
							int x = parser.getAttributeIntValue(0, 0);
							int y = parser.getAttributeIntValue(1, 0);

							ConfigValues.startPosition = new Point(x, y);
						}
						else if (name.equals("ButtonA")) {
							int x = parser.getAttributeIntValue(0, 0);
							int y = parser.getAttributeIntValue(1, 0);
							boolean bEnabled = parser.getAttributeBooleanValue(2, false);
							boolean bVirtualKey = parser.getAttributeBooleanValue(3, false);
							ConfigValues.buttonAPosition = new Point(x, y);
							ConfigValues.buttonAEnabled = bEnabled;
							// When true, the virtual-key flag switches A from bit 1 to bit 256
							// (and B to 512).
							if (bVirtualKey)
								ConfigValues.buttonAKey = 256;
						}
						else if (name.equals("ButtonB")) {
							int x = parser.getAttributeIntValue(0, 0);
							int y = parser.getAttributeIntValue(1, 0);
							boolean bEnabled = parser.getAttributeBooleanValue(2, false);
							boolean bVirtualKey = parser.getAttributeBooleanValue(3, false);
							ConfigValues.buttonBPosition = new Point(x, y);
							ConfigValues.buttonBEnabled = bEnabled;
							if (bVirtualKey)
								ConfigValues.buttonBKey = 512;
						}
						else if (name.equals("ButtonC")) {
							int x = parser.getAttributeIntValue(0, 0);
							int y = parser.getAttributeIntValue(1, 0);
							boolean bEnabled = parser.getAttributeBooleanValue(2, false);

							ConfigValues.buttonCPosition = new Point(x, y);
							ConfigValues.buttonCEnabled = bEnabled;

						}
						break;
				}
				eventType = parser.next();
			}

			// If parsing throws, the loop stops silently and the controls below are built from
			// whatever ConfigValues already holds.
			parser.close();
		}
		catch (Exception e) {
		}

		// The pad is always active, so it keeps receiving its finger after the finger leaves the
		// hit radius. Because it is added first, it also wins the new-hit search wherever it
		// overlaps another control.
		dpad = new DPadControl(context);
		dpad.alwaysActive = true;
		controls.add(dpad);

		// Every button is built and positioned, but a disabled one is never added to `controls`.
		// That means it is not drawn, hit-tested or counted.
		buttonA = new ButtonControl(context, context.getResources().getDrawable(R.drawable.btn_text_a), ConfigValues.buttonAKey);
		buttonA.setPosition(ConfigValues.buttonAPosition, ConfigValues.scaleReference);
		if (ConfigValues.buttonAEnabled)
			controls.add(buttonA);

		buttonB = new ButtonControl(context, context.getResources().getDrawable(R.drawable.btn_text_b), ConfigValues.buttonBKey);
		buttonB.setPosition(ConfigValues.buttonBPosition, ConfigValues.scaleReference);
		if (ConfigValues.buttonBEnabled)
		    controls.add(buttonB);

		// The C button always sends 768, which is 256 | 512, so it presses both virtual bits at
		// once.
		buttonC = new ButtonControl(context, context.getResources().getDrawable(R.drawable.btn_text_p), 768);
		buttonC.setPosition(ConfigValues.buttonCPosition, ConfigValues.scaleReference);
		if (ConfigValues.buttonCEnabled)
			controls.add(buttonC);

		// Select sends bit 4 and Start sends bit 8. Both are always added, and both use the shared
		// control size.
		selectControl = new RectButtonControl(context, context.getResources().getDrawable(R.drawable.select), 4, ConfigValues.controlWidth, ConfigValues.controlHeight);
		selectControl.setPosition(ConfigValues.coinPosition, ConfigValues.scaleReference);
		controls.add(selectControl);

		startControl = new RectButtonControl(context, context.getResources().getDrawable(R.drawable.start), 8, ConfigValues.controlWidth, ConfigValues.controlHeight);
		startControl.setPosition(ConfigValues.startPosition, ConfigValues.scaleReference);
		controls.add(startControl);
	}

	public final void setKeyListener(KeyValueListener listener) {
		keyListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		for (int i = 0; i < event.getPointerCount(); i++) {
			int pointerId = event.getPointerId(i);
			// The same full action, including its pointer-index bits, is passed for every pointer
			// in the loop. Each control's `isReleaseEvent` works out whether the action applies to
			// it.
			int action = event.getAction();
			int x = (int) event.getX(i);
			int y = (int) event.getY(i);

			boolean found = false;

			/* look for already captured events */
			for (int c = 0; c < this.controls.size(); ++c) {
				TouchControl control = this.controls.get(c);
				boolean touched = control.hitTest(x, y);

				if (control.pointerId == pointerId) {
					if (touched || control.alwaysActive) {
						control.onTouch(action, x, y, event);
						found = true;
						break;
					}
					else if (!touched && !control.alwaysActive) {
						// reset if controller was released
						control.pointerId = -1;
						found = false;
						break;
					}
				}
			}

			if (!found) {
				// look for new hits
				for (int c = 0; c < controls.size(); ++c) {
					TouchControl control = controls.get(c);
					boolean touched = control.hitTest(x, y);

					// look for a new target
					if (control.pointerId == -1 && touched) {
						control.pointerId = pointerId;
						control.onTouch(action, x, y, event);
						break;
					}
				}
			}
		}

		return true;
	}

	@Override
	public void run() {
		Canvas c = null;
		while ((!stopped)) {
			try {

				// If no canvas is returned, `drawColor` throws. The catch logs the exception, and
				// the loop sleeps and tries again.
				c = surfaceHolder.lockCanvas();

				// The whole surface is cleared to transparent first, so earlier pressed highlights
				// and thumb positions don't remain.
				c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				// 绘制所有控制面板
				for (int idx = 0; idx < controls.size(); ++idx) {
					TouchControl control = controls.get(idx);
					control.draw(c);
				}

				// 所有按下的标志
				int keyValue = 0;
				// 所有按下的键值
				for (int idx = 0; idx < controls.size(); ++idx) {
					TouchControl control = controls.get(idx);
					// Key values are combined bit by bit. For example, dpad up 16 with A at 1
					// gives 17, and C (768) with A at 256 stays 768.
					keyValue |= control.isPressed() ? control.getKeyValue() : 0;
				}

				// 改变后通知监听器
				if (keyListener != null && lastKeyValue != keyValue) {
					Log.i("NesInput", " key value **********" + keyValue);
					// `lastKeyValue` only advances while a listener is set. A listener added later
					// is therefore told about the first difference from the last value actually
					// delivered.
					lastKeyValue = keyValue;
					keyListener.onKeyValueChanged(keyValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null)
					surfaceHolder.unlockCanvasAndPost(c);
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surface creation starts a new render thread; surfaceDestroyed waits for the old one
		// to end, so two never overlap.
		stopped = false;
		try {
			renderThread = new Thread(this);
			renderThread.start();
		}
		catch (Exception e) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The UI thread blocks in `join` until the loop finishes its current frame and sleep,
		// which is up to about 30 ms plus drawing time. After that, the surface is no longer used.
		stopped = true;
		try {
			renderThread.join();
		}
		catch (InterruptedException e) {
		}
	}

}
