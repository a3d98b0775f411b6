/*
 * Lists save slots under this package's directory from GameSettings.getRomDirFor and returns the
 * chosen slot's file as a file URI in the result. The "extra_mode" extra picks save mode, where
 * any slot can be chosen, or load mode, where only slots whose file exists respond. A long press
 * offers Delete for existing files and refreshes the list. loadScreenshot reads a "screenshot.png"
 * entry from a zip-format save file.
 */
package com.selnorex.ads;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selnorex.GameSettings;
import com.selnorex.nes.dalf.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SaveSlotsActivity extends ListActivity {
	private static final int MENU_DELETE = 0;

	LayoutInflater inflater;
	/**
	 * Read once from the intent, defaulting to load mode. It sets the title and the click rule.
	 */
	private boolean saveMode;

	private SaveSlotAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Intent intent = getIntent();
		saveMode = intent.getBooleanExtra("extra_mode", false);
		if (saveMode)
			setTitle(R.string.save);
		else
			setTitle(R.string.load);

		ListView lv = getListView();
		lv.setOnCreateContextMenuListener(this);

		// The save directory is per package under external storage, and SaveSlotAdapter is built
		// over it.
		String romDir = GameSettings.getRomDirFor(getPackageName());

		adapter = new SaveSlotAdapter(this, romDir);
		setListAdapter(adapter);
	}

	/**
	 * Replaces "%1" in the slot_nth string with the 1-based slot number, so position 0 shows as 1.
	 */
	final String slotTitle(int nth) {
		String title = getString(R.string.slot_nth);
		title = title.replace("%1", String.valueOf(nth + 1));
		return title;
	}

	/**
	 * Walks the zip entries and decodes the one named screenshot.png. It returns null if the file
	 * can't be opened or no such entry is decoded. IO errors are logged, not thrown.
	 */
	static Bitmap loadScreenshot(File file) {
		Bitmap bitmap = null;
		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ZipInputStream zipInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
			zipInputStream = new ZipInputStream(bufferedInputStream);
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				// Entries without a name are skipped, not compared.
				if (entryName == null)
					continue;
				if (entryName.equals("screenshot.png")) {
					DataInputStream dataInputStream = new DataInputStream(
							zipInputStream);
					bitmap = BitmapFactory.decodeStream(dataInputStream);
					dataInputStream.close();
				}
			}
		} catch (FileNotFoundException e) {
			Log.e("SaveSlotsActivity", "FileNotFoundException: "
					+ e.getMessage());
		} catch (IOException e) {
			Log.e("SaveSlotsActivity", "IOException: " + e.getMessage());
		} finally {
			// Closes from the outermost stream inward and ignores close errors, so cleanup never
			// throws.
			if (zipInputStream != null)
				try {
					zipInputStream.close();
				} catch (IOException e) {
				}
			if (bufferedInputStream != null)
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
				}
			if (fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
		}
		return bitmap;
	}

	/**
	 * The header always shows the slot title, but Delete is added only when the slot's file exists
	 * on disk.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		menu.setHeaderTitle(slotTitle(position));
		File item = (File) getListView().getItemAtPosition(position);
		boolean allowDelete = item.exists();
		if (allowDelete) {
			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_delete);
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * In save mode any slot is returned, even one with no file yet. In load mode a tap on a
	 * missing file does nothing and the activity stays open.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		File item = (File) l.getItemAtPosition(position);
		if (saveMode || item.exists()) {
			Intent intent = new Intent();
			intent.setData(Uri.fromFile(item));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Deletes the file behind the long-pressed slot. The list refreshes only if the delete
	 * succeeds, but the selection counts as handled either way.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retValue = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_DELETE: {
			SaveSlotAdapter saveSlots = adapter;
			File f = (File) saveSlots.getItem(info.position);
			if (f.delete()) {
				saveSlots.notifyDataSetChanged();
			}
			retValue = true;
			break;
		}
		default:
			retValue = super.onContextItemSelected(item);
			break;
		}
		return retValue;
	}
}
