/*
 * Drives the game activity that the launcher embeds and checks its work through the lines the
 * engine logs under the tag "Emulator". The tests cover the ROM and config copied on first start,
 * a start that cannot copy, and the surface size and centred region. They also cover save and load
 * through the slot list, failures on unmounted storage, the sound menu item, and pausing, resuming
 * and unloading. Menu items are clicked on the embedded activity, while activities it starts for a
 * result are recorded on the launcher.
 */
package com.selnorex.nes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Environment;
import android.view.Menu;
import android.view.SurfaceHolder;

import com.selnorex.GameSettings;
import com.selnorex.ads.InsAdvActivity;
import com.selnorex.ads.SaveSlotsActivity;
import com.selnorex.host.AppHost;
import com.selnorex.host.CanvasSurfaceViewShadow;
import com.selnorex.nes.dalf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class NBNesMainActivityTest {
	private static List<String> engineLog() {
		// Collects the messages logged under that tag, oldest first.
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Emulator")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Chooses a slot from the list that menu item 0 (save) or 1 (load) opens, and hands it back. */
	private static SaveSlotsActivity chooseSlot(InsAdvActivity app, int menuItem, int slot) {
		// The slot list is started through the launcher, so its request is read from the
		// launcher's shadow, not the game's.
		shadowOf(AppHost.game(app)).clickMenuItem(menuItem);
		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		SaveSlotsActivity slots = Robolectric.buildActivity(SaveSlotsActivity.class, pick.intent).setup().get();
		// Clicking a row makes the list set its result; the returned activity lets callers check
		// its title.
		slots.getListView().performItemClick(null, slot, slot);
		// The host's part: ActivityGroup hands an embedded child's result to that child, a step that
		// Robolectric skips
		((NBNesMainActivity) AppHost.game(app)).onActivityResult(pick.requestCode,
				shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
		return slots;
	}

	@Test
	public void firstStartCopiesRomAndConfigAndLaterStartReusesThem() throws Exception {
		AppHost.start();
		File rom = new File(GameSettings.getRomDir(), "game.nes");
		File config = new File(GameSettings.getRomDirFor("com.selnorex.nes.dalf"), "config.xml");
		// 16 + 16384 + 8192 = 24592 bytes: a 16-byte header plus blocks of 16384 and 8192 bytes.
		assertEquals(16 + 16384 + 8192, rom.length());
		assertTrue(config.exists());
		assertTrue(engineLog().contains("loadROM " + rom.getPath() + " ok, video 256x240"));

		// The deleted config stays absent after a later start, so the copy happens only once, yet
		// the ROM is still loaded, as the second loadROM line shows.
		config.delete();
		AppHost.start();
		assertFalse(config.exists());
		assertEquals(2, engineLog().stream().filter(l -> l.equals("loadROM " + rom.getPath() + " ok, video 256x240")).count());
	}

	@Test
	public void romThatCannotBeCopiedFinishesTheGame() throws Exception {
		// A plain file named ROMs in external storage blocks the copy, which should finish the
		// game activity.
		new File(Environment.getExternalStorageDirectory(), "ROMs").createNewFile();
		assertTrue(AppHost.game(AppHost.start().get()).isFinishing());
	}

	@Test
	@Config(shadows = CanvasSurfaceViewShadow.class)
	public void emulatorViewSurfaceTakesTheVideoSizeAndCallbacksHandItAndCentredVideoToEngine() {
		NBNesMainActivity game = (NBNesMainActivity) AppHost.game(AppHost.start().get());
		NBNesEmuView view = (NBNesEmuView) game.findViewById(R.id.emulator);
		// The view fixes its buffer at the engine's video size, 256x240.
		assertEquals(new Point(256, 240), ((CanvasSurfaceViewShadow) Shadow.extract(view)).fixedSize);
		SurfaceHolder holder = view.getHolder();
		game.surfaceCreated(holder);
		// On an 800x480 surface the video is centred: x = (800 - 256) / 2 = 272 and y = (480 -
		// 240) / 2 = 120.
		game.surfaceChanged(holder, 0, 800, 480);
		game.surfaceDestroyed(holder);
		assertEquals(List.of("setSurface true", "setSurfaceRegion 272 120 256 240", "setSurface false"),
				engineLog().subList(engineLog().size() - 3, engineLog().size()));
	}

	@Test
	public void saveWritesScreenshotAndStateIntoChosenSlotThenLoadRestoresIt() throws Exception {
		// Storage must read as mounted; the unmounted test shows that save and load fail
		// otherwise.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InsAdvActivity app = AppHost.start().get();
		ShadowLog.clear();
		// Item 0 saves into row index 2, whose file is save.sv2.
		SaveSlotsActivity slots = chooseSlot(app, 0, 2);
		assertEquals(slots.getString(R.string.save), slots.getTitle());
		File slot = new File(GameSettings.getRomDirFor("com.selnorex.nes.dalf"), "save.sv2");
		// The engine is paused before anything else is logged.
		assertEquals("pause", engineLog().get(0));
		assertTrue(engineLog().contains("saveState " + slot.getPath() + " ok"));
		List<String> entries = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(slot))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		// The screenshot entry is written first, and the engine's state is added after it while
		// the screenshot is kept.
		assertEquals(List.of("screenshot.png", "emulator.state"), entries);

		// Loading from the same row must restore the state saved for this ROM.
		slots = chooseSlot(app, 1, 2);
		assertEquals(slots.getString(R.string.load), slots.getTitle());
		assertTrue(engineLog().contains("loadState " + slot.getPath() + " ok"));
	}

	@Test
	public void unmountedStorageShowsFailedToastsAndOpensNoSlotList() {
		InsAdvActivity app = AppHost.start().get();
		Activity game = AppHost.game(app);
		shadowOf(game).clickMenuItem(0);
		assertEquals(game.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		shadowOf(game).clickMenuItem(1);
		assertEquals(game.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
		// Neither item opens a slot list while storage is unmounted.
		assertNull(shadowOf(app).getNextStartedActivityForResult());
	}

	@Test
	public void soundItemFlipsTitleAndEngineSoundOption() {
		GameSettings.soundEnabled = true;
		Activity game = AppHost.game(AppHost.start().get());
		Menu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu sets the title from the sound setting, so it runs again after each
		// click.
		game.onPrepareOptionsMenu(menu);
		assertEquals(game.getString(R.string.disableSound), menu.findItem(2).getTitle());
		shadowOf(game).clickMenuItem(2);
		game.onPrepareOptionsMenu(menu);
		assertEquals(game.getString(R.string.enableSound), menu.findItem(2).getTitle());
		// Turning sound off passes false to the engine, and clicking again turns it back on as the
		// last logged line.
		assertTrue(engineLog().contains("setOption soundEnabled false"));
		shadowOf(game).clickMenuItem(2);
		assertEquals("setOption soundEnabled true", engineLog().get(engineLog().size() - 1));
	}

	@Test
	public void focusAndMenuPauseFocusBackClearsKeysAndResumesFinishUnloads() {
		Activity game = AppHost.game(AppHost.start().get());
		Menu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		// Clearing the log after the menu is built keeps start-up lines out of the expected order.
		ShadowLog.clear();
		game.onWindowFocusChanged(false);
		game.onPrepareOptionsMenu(menu);
		game.onWindowFocusChanged(true);
		game.finish();
		// Losing focus pauses and preparing the menu pauses again. Regaining focus clears the keys
		// before resuming, and finish then unloads the ROM.
		assertEquals(List.of("pause", "pause", "setKeyStates 0", "resume"), engineLog().subList(0, 4));
		assertTrue(engineLog().get(4).startsWith("unloadROM "));
	}
}
