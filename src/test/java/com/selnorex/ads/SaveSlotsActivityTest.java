/*
 * Checks the save-slot list. It shows ten rows named from 1, fills a row's date and screenshot
 * from an existing slot file and marks the others empty. A long press offers Delete only for an
 * existing slot, and in load mode a click on an empty row is ignored. Slot files live in the
 * game's ROM directory as save.sv followed by the zero-based row index.
 */
package com.selnorex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selnorex.GameSettings;
import com.selnorex.nes.dalf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveSlotsActivityTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The context menu a long press on that row builds. */
	private static ContextMenuBuilder longPress(SaveSlotsActivity slots, int position) {
		// The menu info carries the position as both position and id, with no target view;
		// onCreateContextMenu is called directly and the filled menu is returned.
		ContextMenuBuilder menu = new ContextMenuBuilder(slots);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		menu.setCurrentMenuInfo(info);
		slots.onCreateContextMenu(menu, slots.getListView(), info);
		return menu;
	}

	@Test
	public void listsTenSlotsAndDeletesAnExistingOneOnLongPress() throws Exception {
		File dir = new File(GameSettings.getRomDirFor("com.selnorex.nes.dalf"));
		dir.mkdirs();
		// save.sv0 backs the first row, shown as Slot 1; the entry's bytes only begin like a PNG
		// file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "save.sv0")))) {
			zip.putNextEntry(new ZipEntry("screenshot.png"));
			zip.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		}
		// extra_mode false opens the list in load mode.
		SaveSlotsActivity slots = Robolectric.buildActivity(SaveSlotsActivity.class,
				new Intent().putExtra("extra_mode", false)).setup().get();
		ListView list = slots.getListView();
		// Rows are filled by posted work, so the looper must run before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Slot 1", text(list.getChildAt(0), R.id.name));
		// An existing slot shows its file time as yyyy-MM-dd HH:mm:ss.
		assertTrue(text(list.getChildAt(0), R.id.detail).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.screenshot)).getDrawable());
		assertEquals("Slot 2", text(list.getChildAt(1), R.id.name));
		assertEquals("empty", text(list.getChildAt(1), R.id.detail));

		// An empty slot gets no menu items at all.
		assertEquals(0, longPress(slots, 1).size());
		ContextMenuBuilder menu = longPress(slots, 0);
		assertEquals("Delete", menu.getItem(0).getTitle());
		assertTrue(slots.onContextItemSelected(menu.getItem(0)));
		// Delete removes the file at once, but the row only turns empty after the looper runs.
		assertFalse(new File(dir, "save.sv0").exists());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("empty", text(list.getChildAt(0), R.id.detail));
	}

	@Test
	public void loadModeReturnsOnlyAnExistingSlot() throws Exception {
		SaveSlotsActivity slots = Robolectric.buildActivity(SaveSlotsActivity.class,
				new Intent().putExtra("extra_mode", false)).setup().get();
		// Row index 3 has no save file written in this test, so the click should neither finish
		// the list nor set a result.
		slots.getListView().performItemClick(null, 3, 3);
		assertFalse(slots.isFinishing());
		assertNull(shadowOf(slots).getResultIntent());
	}
}
