/*
 * Draws an on-screen gamepad on a transparent surface and turns touches into a key-value bit mask.
 * The constructor picks a controller layout XML from GameSettings. That XML fills the static
 * DefaultConfig and ConfigValues fields used to place a d-pad, A, B, P, select and start, and the
 * controls in use are kept in touchTargets. onTouchEvent binds each pointer to one control by hit
 * test. A thread started in surfaceCreated redraws the controls about every 30 ms, ORs the values
 * of the pressed ones and reports a changed mask to the listener given to setKeyListener;
 * surfaceDestroyed stops and joins it.
 */
package com.selnorex.input;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selnorex.GameSettings;
import com.selnorex.nes.dalf.R;

import java.util.ArrayList;

public class MameInputView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder holder;
	private Paint paint;
	// set when the surface is destroyed; stops the drawing thread
	private volatile boolean stopped = false;
	/**
	 * A new thread is created for each surface in surfaceCreated and joined in surfaceDestroyed.
	 */
	private Thread drawThread;
	/**
	 * onKeyValueChanged is called from the drawing thread, not the UI thread.
	 */
	private KeyValueListener listener = null;
	
	private ButtonControl aButton;
	private ButtonControl bButton;
	private ButtonControl pButton;
	private RectButtonControl selectButton;
	private RectButtonControl startButton;
	private DPadControl dpad;
	
	/**
	 * Controls in draw and hit-test order, filled only in the constructor. The d-pad is first, so
	 * it gets the first chance at a pointer.
	 */
	private ArrayList<TouchControl> touchTargets = new ArrayList<TouchControl>();
	private ArrayList pendingTargets = new ArrayList();
	/**
	 * The last mask passed to the listener. It starts at 0, so a mask with nothing pressed is
	 * reported only after a press has been.
	 */
	private int lastKeyValue = 0;
	
	public MameInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setKeepScreenOn(true);
				
		holder = getHolder();
		// Registers this view for the surface callbacks that start and stop the drawing thread.
		holder.addCallback(this);
		
		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setAntiAlias(true);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Placed above the window with a transparent format, so the controls overlay what lies
		// beneath and cleared pixels show through.
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
		
		// This runs in the constructor, so the static layout values are filled before any control
		// is built from them.
		loadControllerLayout(context);
	}
	
	// picks the controller layout for the control type and screen size class, falling back to the screen density
	private void loadControllerLayout(Context context) {
		int xmlId = 0;
		
		switch (GameSettings.controlType){
		// For each control type, screenSize codes pick a layout: 0 hdpi, 1 mdpi, 2 xdpi, 3 ldpi, 4
		// 854dpi, 5 1024dpi. Other codes use density: high gives hdpi, extra high gives xdpi, and
		// the rest get mdpi. Types 1 to 3 below follow the same mapping.
		case 0:
			if (GameSettings.screenSize == 0){
				xmlId = R.xml.controller_type0_hdpi;
			} else if (GameSettings.screenSize == 1){
				xmlId = R.xml.controller_type0_mdpi;
			} else if (GameSettings.screenSize == 2){
				xmlId = R.xml.controller_type0_xdpi;
			} else if (GameSettings.screenSize == 3){
				xmlId = R.xml.controller_type0_ldpi;
			} else if (GameSettings.screenSize == 5) {
				xmlId = R.xml.controller_type0_1024dpi;
			} else if (GameSettings.screenSize == 4) {
				xmlId = R.xml.controller_type0_854dpi;
			} else {
				if (GameSettings.screenDpi==DisplayMetrics.DENSITY_HIGH){
					xmlId = R.xml.controller_type0_hdpi;
				} else if (GameSettings.screenDpi==DisplayMetrics.DENSITY_XHIGH){
					xmlId = R.xml.controller_type0_xdpi;
				} else {
					xmlId = R.xml.controller_type0_mdpi;
				}
			}
			break;
		case 1:
			if (GameSettings.screenSize == 0){
				xmlId = R.xml.controller_type1_hdpi;
			} else if (GameSettings.screenSize == 1){
				xmlId = R.xml.controller_type1_mdpi;
			} else if (GameSettings.screenSize == 2){
				xmlId = R.xml.controller_type1_xdpi;
			} else if (GameSettings.screenSize == 3){
				xmlId = R.xml.controller_type1_ldpi;
			} else if (GameSettings.screenSize == 5) {
				xmlId = R.xml.controller_type1_1024dpi;
			} else if (GameSettings.screenSize == 4) {
				xmlId = R.xml.controller_type1_854dpi;
			} else {
				if (GameSettings.screenDpi==DisplayMetrics.DENSITY_HIGH){
					xmlId = R.xml.controller_type1_hdpi;
				} else if (GameSettings.screenDpi==DisplayMetrics.DENSITY_XHIGH){
					xmlId = R.xml.controller_type1_xdpi;
				} else {
					xmlId = R.xml.controller_type1_mdpi;
				}
			}
			break;
		case 2:
			if (GameSettings.screenSize == 0){
				xmlId = R.xml.controller_type2_hdpi;
			} else if (GameSettings.screenSize == 1){
				xmlId = R.xml.controller_type2_mdpi;
			} else if (GameSettings.screenSize == 2){
				xmlId = R.xml.controller_type2_xdpi;
			} else if (GameSettings.screenSize == 3){
				xmlId = R.xml.controller_type2_ldpi;
			} else if (GameSettings.screenSize == 5) {
				xmlId = R.xml.controller_type2_1024dpi;
			} else if (GameSettings.screenSize == 4) {
				xmlId = R.xml.controller_type2_854dpi;
			} else {
				if (GameSettings.screenDpi==DisplayMetrics.DENSITY_HIGH){
					xmlId = R.xml.controller_type2_hdpi;
				} else if (GameSettings.screenDpi==DisplayMetrics.DENSITY_XHIGH){
					xmlId = R.xml.controller_type2_xdpi;
				} else {
					xmlId = R.xml.controller_type2_mdpi;
				}
			}
			break;
		case 3:
			if (GameSettings.screenSize == 0){
				xmlId = R.xml.controller_type3_hdpi;
			} else if (GameSettings.screenSize == 1){
				xmlId = R.xml.controller_type3_mdpi;
			} else if (GameSettings.screenSize == 2){
				xmlId = R.xml.controller_type3_xdpi;
			} else if (GameSettings.screenSize == 3){
				xmlId = R.xml.controller_type3_ldpi;
			} else if (GameSettings.screenSize == 5) {
				xmlId = R.xml.controller_type3_1024dpi;
			} else if (GameSettings.screenSize == 4) {
				xmlId = R.xml.controller_type3_854dpi;
			} else {
				if (GameSettings.screenDpi==DisplayMetrics.DENSITY_HIGH){
					xmlId = R.xml.controller_type3_hdpi;
				} else if (GameSettings.screenDpi==DisplayMetrics.DENSITY_XHIGH){
					xmlId = R.xml.controller_type3_xdpi;
				} else {
					xmlId = R.xml.controller_type3_mdpi;
				}
			}
			break;
		// Unknown control types use type 0 layouts chosen by density alone. Here low density gets
		// ldpi, and extra high falls through to mdpi.
		default:
			if (GameSettings.screenDpi==DisplayMetrics.DENSITY_HIGH){
				xmlId = R.xml.controller_type0_hdpi;
			} else if (GameSettings.screenDpi==DisplayMetrics.DENSITY_LOW){
				xmlId = R.xml.controller_type0_ldpi;
			} else {
				xmlId = R.xml.controller_type0_mdpi;
			}
			break;
		}
		// Attributes are read by index, not by name, so each tag's attribute order in the XML must
		// match the indices used below.
		XmlResourceParser parser = context.getResources().getXml(xmlId);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("Control")) {
						// The Control tag gives the reference passed to every setPosition call and
						// the width and height of the select and start buttons.
						DefaultConfig.scaleReference = parser.getAttributeIntValue(0, 0);
						DefaultConfig.controlWidth = parser.getAttributeIntValue(1, 0);
						DefaultConfig.controlHeight = parser.getAttributeIntValue(2, 0);
					} else if (name.equals("WayControl")) {
						int x = parser.getAttributeIntValue(0, 0);
						int y = parser.getAttributeIntValue(1, 0);
						int outerSize = parser.getAttributeIntValue(2, 0);
						int thumbSize = parser.getAttributeIntValue(3, 0);
						int innerSize = parser.getAttributeIntValue(4, 0);
						ConfigValues.dpadCenter = new Point(x, y);
						ConfigValues.dpadOuterSize = outerSize;
						ConfigValues.dpadThumbSize = thumbSize;
						ConfigValues.dpadInnerSize = innerSize;
					} else if (name.equals("Coin")) {
						int x = parser.getAttributeIntValue(0, 0);
						int y = parser.getAttributeIntValue(1, 0);
						DefaultConfig.coinPosition = new Point(x, y);
					} else if (name.equals("Start")) {
						int x = parser.getAttributeIntValue(0, 0);
						int y = parser.getAttributeIntValue(1, 0);
						DefaultConfig.startPosition = new Point(x, y);
					} else if (name.equals("ButtonA")) {
						int x = parser.getAttributeIntValue(0, 0);
						int y = parser.getAttributeIntValue(1, 0);
						boolean enabled = parser.getAttributeBooleanValue(2, false);
						DefaultConfig.buttonAPosition = new Point(x, y);
						DefaultConfig.buttonAEnabled = enabled;
					} else if (name.equals("ButtonB")) {
						int x = parser.getAttributeIntValue(0, 0);
						int y = parser.getAttributeIntValue(1, 0);
						boolean enabled = parser.getAttributeBooleanValue(2, false);
						DefaultConfig.buttonBPosition = new Point(x, y);
						DefaultConfig.buttonBEnabled = enabled;
					} else if (name.equals("ButtonC")) {
						int x = parser.getAttributeIntValue(0, 0);
						int y = parser.getAttributeIntValue(1, 0);
						boolean enabled = parser.getAttributeBooleanValue(2, false);
						DefaultConfig.buttonCPosition = new Point(x, y);
						DefaultConfig.buttonCEnabled = enabled;
					}

				}
				// Every event is visited, so a tag that appears twice overwrites the earlier
				// values.
				eventType = parser.next();
			}
			parser.close();
		} catch (Exception e) {

		}

		Drawable btnText = null;
		// The d-pad is always added and marked alwaysActive. Once it holds a pointer, it keeps
		// getting that pointer's events even after the finger leaves its bounds.
		dpad = new DPadControl(context);
		dpad.alwaysActive = true;
		this.touchTargets.add(dpad);

		btnText = context.getResources().getDrawable(R.drawable.btn_text_a);
		// Each button is created and placed even when it is disabled. Only enabled ones join
		// touchTargets, so a disabled one is never drawn, touched or counted in the mask.
		aButton = new ButtonControl(context, btnText, DefaultConfig.buttonAKey);
		aButton.setPosition(DefaultConfig.buttonAPosition, DefaultConfig.scaleReference);
		if (DefaultConfig.buttonAEnabled){			
			this.touchTargets.add(aButton);
		}
		btnText = context.getResources().getDrawable(R.drawable.btn_text_b);
		bButton = new ButtonControl(context, btnText, DefaultConfig.buttonBKey);
		bButton.setPosition(DefaultConfig.buttonBPosition, DefaultConfig.scaleReference);
		if (DefaultConfig.buttonBEnabled){
			this.touchTargets.add(bButton);
		}
		btnText = context.getResources().getDrawable(R.drawable.btn_text_p);
		// P (24576) carries the bits of A and B; select (512) and start (256) are given as fixed
		// key values. The run loop combines pressed key values bit by bit.
		pButton = new ButtonControl(context, btnText, 24576);
		pButton.setPosition(DefaultConfig.buttonCPosition, DefaultConfig.scaleReference);
		if (DefaultConfig.buttonCEnabled){
			this.touchTargets.add(pButton);
		}
		Drawable imageText = context.getResources().getDrawable(R.drawable.select);
        // Select and start are always added, sized by the Control tag's width and height.
        selectButton = new RectButtonControl(context, imageText, 512, DefaultConfig.controlWidth, DefaultConfig.controlHeight);
        selectButton.setPosition(DefaultConfig.coinPosition, DefaultConfig.scaleReference);
        this.touchTargets.add(selectButton);
        imageText = context.getResources().getDrawable(R.drawable.start);
        startButton = new RectButtonControl(context, imageText, 256, DefaultConfig.controlWidth, DefaultConfig.controlHeight);
        startButton.setPosition(DefaultConfig.startPosition, DefaultConfig.scaleReference);
        this.touchTargets.add(startButton);
	}

	/**
	 * Can be set at any time. Until then the drawing thread builds masks but reports none and
	 * leaves lastKeyValue unchanged.
	 */
	public final void setKeyListener(KeyValueListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerCount = event.getPointerCount();

		for (int i = 0; i < pointerCount; ++i) {
			int pid = event.getPointerId(i);
			// getAction is the action of the whole event, pointer index bits included, and the
			// same value is passed to the control of every pointer.
			int action = event.getAction();
			int x = (int) event.getX(i);
			int y = (int) event.getY(i);

			boolean handled = false;
			// First pass: a control already bound to this pointer gets the event if the pointer is
			// still inside it or the control is alwaysActive. If the pointer has left an ordinary
			// control, that binding is dropped and handled stays false.
			for (int j = 0; j < touchTargets.size(); ++j) {
				TouchControl control = touchTargets.get(j);
				boolean hit = control.hitTest(x, y);
				if ((control.pointerId == pid && (hit || control.alwaysActive))) {
					control.onTouch(action, x, y, event);
					handled = true;
					break;
				} else if (control.pointerId == pid && (!hit && !control.alwaysActive)) {
					control.pointerId = -1;
					break;
				}
			}
			// Second pass: an unbound pointer, or one just dropped, goes to the first free control
			// under it, which takes it by storing its id. For example, a finger sliding from A
			// onto B is freed by A in the first pass and claimed by B here.
			if (!handled) {
				for (int j = 0; j < touchTargets.size(); ++j) {
					TouchControl control = touchTargets.get(j);
					boolean hit = control.hitTest(x, y);
					if (control.pointerId == -1 && hit) {
						control.pointerId = pid;
						control.onTouch(action, x, y, event);
						break;
					}
				}
			}
		}

		// The event is always consumed, so later moves and pointer changes keep arriving at this
		// view.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Cleared before starting a fresh thread for the new surface.
		stopped = false;
		
		try {
			// A fresh thread is started for each new surface.
			drawThread = new Thread(this);
			drawThread.start();
		} catch (Exception ex) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Signals the drawing thread to exit after its current frame, and waits for it, so no
		// old thread draws on the next surface.
		stopped = true;
		try {
			// The wait lasts until the loop next checks stopped, which takes at most about one
			// frame plus the 30 ms sleep.
			drawThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		// Each pass locks the canvas, clears it, draws every control and then builds the mask. The
		// canvas is posted in finally even when a step throws.
		while (!stopped) {
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				
				// CLEAR mode wipes the previous frame to full transparency instead of blending
				// over it.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				for (int i=0; i<touchTargets.size(); ++i) {
					TouchControl control = touchTargets.get(i);
					control.draw(canvas);
				}
				
				// Pressed controls' key values are combined into one mask, e.g. start 256 with
				// select 512 gives 768, and P with A stays 24576.
				int keyValue = 0;
				for (int i=0; i<touchTargets.size(); ++i) {
					TouchControl control = touchTargets.get(i);
					if (control.isPressed()) {
						keyValue |= control.getKeyValue();
					}
				}

				// A changed mask is stored and handed to the listener, while one is set.
				if (listener != null && lastKeyValue != keyValue) {
					lastKeyValue = keyValue;
					// Called on the drawing thread while the canvas is still locked.
					listener.onKeyValueChanged(keyValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			try {
				// Paces both redrawing and key polling, so at most about 33 masks are checked each
				// second.
				Thread.sleep(30);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
}
