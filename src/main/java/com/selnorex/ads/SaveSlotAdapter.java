/*
 * Backs a list of ten save slots, the files save.sv0 to save.sv9 under the game path, for
 * SaveSlotsActivity. Each row shows the activity's slot title. An existing file also shows its
 * modification time and screenshot; a missing one shows the empty-slot text and no image.
 */
package com.selnorex.ads;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnorex.nes.dalf.R;

import java.io.File;

final class SaveSlotAdapter extends BaseAdapter {
	private File[] slotFiles;
	private SaveSlotsActivity activity;
	
	public SaveSlotAdapter(SaveSlotsActivity activity, String gameFile) {
		// Slot i maps to the file save.sv plus i, so position 3 is save.sv3; the file need not
		// exist yet.
		slotFiles = new File[10];
		this.activity = activity;
		for (int i=0; i<10; i++) {
			String saveFile = "save.sv" + i;
			slotFiles[i] = new File(gameFile, saveFile);
		}
	}
	
	@Override
	public int getCount() {
		return slotFiles.length;
	}

	@Override
	public Object getItem(int position) {
		return slotFiles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and every field is set below in both branches, so no earlier
		// slot's text or image survives.
		if (convertView==null) {
			convertView = activity.inflater.inflate(R.layout.save_slot_item, null);
		}
		TextView text = (TextView)convertView.findViewById(R.id.name);
		text.setText(activity.slotTitle(position));
		
		text = (TextView)convertView.findViewById(R.id.detail);
		ImageView image = (ImageView)convertView.findViewById(R.id.screenshot);
		File f = (File) getItem(position);
		if (f.exists()) {
			text.setText(DateFormat.format("yyyy-MM-dd hh:mm:ss", f.lastModified()));
			image.setImageBitmap(SaveSlotsActivity.loadScreenshot(f));
		} else {
			text.setText(activity.getString(R.string.slot_empty));
			image.setImageBitmap(null);
		}
		
		return convertView;
	}
}
