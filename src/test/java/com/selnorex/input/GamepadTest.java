/*
 * Checks the touch gamepad, starting with how NesInputView and MameInputView pick a layout into
 * the static ConfigValues. It also covers how DPadControl maps a touch to one of eight direction
 * masks, and how touches on the d-pad and A button become one key mask for the engine or a
 * listener. The surface shadow gives the views a canvas, so their loops run once surfaceCreated is
 * called. Masks then arrive from another thread, so the tests poll in real time and call
 * surfaceDestroyed in a finally block.
 */
package com.selnorex.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.selnorex.GameSettings;
import com.selnorex.host.AppHost;
import com.selnorex.host.CanvasSurfaceViewShadow;
import com.selnorex.nes.dalf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceViewShadow.class)
public class GamepadTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** One event with a pointer (ids 0, 1, ...) at each x, y pair. */
	private static MotionEvent touch(int action, int... xy) {
		// xy holds x, y pairs, so n values give n / 2 pointers with ids counting up from 0.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			places[i] = new MotionEvent.PointerCoords();
			places[i].x = xy[2 * i];
			places[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, ids.length, ids, places, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Polls the Emulator log up to 200 times at 10 ms intervals, about two seconds, for the exact
	 * setKeyStates line. The mask reaches the engine from another thread while this one sleeps.
	 */
	private static void awaitKeyStates(int mask) throws InterruptedException {
		for (int wait = 0; wait < 200; wait++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Emulator")) {
				if (item.msg.equals("setKeyStates " + mask)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the engine never got key states " + mask);
	}

	@Test
	public void dpadAndButtonTouchesReachEngineAsOneMaskAndReleaseClearsIt() throws Exception {
		ViewGroup frame = (ViewGroup) AppHost.game(AppHost.start().get()).findViewById(R.id.frame);
		NesInputView pad = (NesInputView) frame.getChildAt(1);
		ShadowLog.clear();
		pad.surfaceCreated(pad.getHolder());
		try {
			// 800x480 layout: d-pad centred at (110, 370) with outer radius 90, A at (740, 400)
			pad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 370));
			// 0x100 puts pointer index 1 in the action's index bits, so a second finger goes down
			// on A while the first stays on the d-pad, 90 right of centre at its rim.
			pad.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 200, 370, 740, 400));
			// The d-pad's rightward direction gives 128 and A gives 1, sent together as one mask,
			// 129.
			awaitKeyStates(128 + 1);
			pad.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 0x100, 200, 370, 740, 400));
			pad.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 370));
			// Lifting both fingers must clear the mask to 0.
			awaitKeyStates(0);
		} finally {
			// Ends what surfaceCreated started even when a wait throws.
			pad.surfaceDestroyed(pad.getHolder());
		}
	}

	@Test
	public void dpadSetsOneOfEightDirectionsOnlyAtItsRim() {
		ConfigValues.dpadCenter = new Point(100, 100);
		ConfigValues.dpadOuterSize = 90;
		ConfigValues.dpadThumbSize = 30;
		ConfigValues.dpadInnerSize = 90;
		DPadControl dpad = new DPadControl(context);
		dpad.pointerId = 0;
		// A touch 10 from the centre is short of the rim, so the pad is not pressed.
		dpad.onTouch(MotionEvent.ACTION_DOWN, 110, 100, null);
		assertFalse(dpad.isPressed());
		// Sector 0 points right of centre and sectors run anticlockwise in 45° steps, with screen
		// y growing downward. Each diagonal is the sum of its two neighbours, so sector 1's 144 is
		// 128 + 16.
		int[] keys = { 128, 144, 16, 80, 64, 96, 32, 160 };
		for (int sector = 0; sector < 8; sector++) {
			double angle = Math.toRadians(45 * sector);
			// Every move lands 80 from the centre, between the untouched middle and the outer size
			// of 90.
			dpad.onTouch(MotionEvent.ACTION_MOVE, 100 + (int) Math.round(80 * Math.cos(angle)),
					100 - (int) Math.round(80 * Math.sin(angle)), null);
			assertEquals("sector " + sector, keys[sector], dpad.getKeyValue());
		}
	}

	@Test
	public void layoutIsChosenByScreenSizeThenByDpi() {
		GameSettings.controlType = 0;
		// Screen size 2 has its own layout, while size -1 falls back to choosing by dpi, so 240
		// and 120 dpi give different centres.
		GameSettings.screenSize = 2;
		new NesInputView(context, null);
		assertEquals(new Point(176, 617), ConfigValues.dpadCenter);
		GameSettings.screenSize = -1;
		GameSettings.screenDpi = 240;
		new NesInputView(context, null);
		assertEquals(new Point(110, 370), ConfigValues.dpadCenter);
		GameSettings.screenDpi = 120;
		new NesInputView(context, null);
		assertEquals(new Point(66, 247), ConfigValues.dpadCenter);
	}

	@Test
	public void mameViewBuildsAloneFromItsLayoutAndHandsItsDpadTouchToTheListener() throws Exception {
		// Clearing dpadCenter makes the view build its layout itself rather than reuse one a
		// previous test left in the static ConfigValues.
		ConfigValues.dpadCenter = null;
		GameSettings.controlType = 0;
		GameSettings.screenSize = 0;
		MameInputView view = new MameInputView(context, null);
		// dpad is private, so it is read by reflection.
		TouchControl dpad = ReflectionHelpers.getField(view, "dpad");
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 370));
		assertEquals(0, dpad.pointerId);
		assertTrue(dpad.isPressed());
		// CopyOnWriteArrayList because the view's loop adds masks from another thread while this
		// one reads the list.
		List<Integer> masks = new CopyOnWriteArrayList<Integer>();
		view.setKeyListener(masks::add);
		view.surfaceCreated(view.getHolder());
		try {
			for (int wait = 0; wait < 200 && masks.isEmpty(); wait++) {
				Thread.sleep(10);
			}
		} finally {
			view.surfaceDestroyed(view.getHolder());
		}
		// Exactly one mask, the d-pad's 128, is expected before the surface is torn down.
		assertEquals(List.of(128), masks);
	}
}
