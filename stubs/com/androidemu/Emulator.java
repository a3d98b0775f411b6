/*
 * Stand-in for the native NES engine com.androidemu.Emulator, which no registry serves.
 * It emulates nothing and gives no picture or sound: it keeps what the app tells it (options,
 * ROM, key states, paused or running, surface and region), logs each call under the tag
 * "Emulator", and saves and loads its own small state inside the app's slot files.
 */
package com.androidemu;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Emulator {
	private static final String TAG = "Emulator";
	private static final String STATE_ENTRY = "emulator.state";
	private static final byte[] INES_SIGNATURE = { 'N', 'E', 'S', 0x1A };
	private static final int VIDEO_WIDTH = 256;
	private static final int VIDEO_HEIGHT = 240;

	private final Map<String, Boolean> options = new HashMap<String, Boolean>();
	private String romFile;
	private int keyStates;
	private boolean paused;
	private SurfaceHolder surface;

	public static Emulator createInstance(Context context, String engine) {
		Log.i(TAG, "createInstance " + engine);
		return new Emulator();
	}

	public void setOption(String name, boolean value) {
		options.put(name, value);
		Log.i(TAG, "setOption " + name + " " + value);
	}

	/** Takes the file only when it starts with the iNES signature. */
	public boolean loadROM(String file) {
		byte[] head = new byte[INES_SIGNATURE.length];
		try (InputStream in = new FileInputStream(file)) {
			if (in.read(head) == head.length && Arrays.equals(head, INES_SIGNATURE)) {
				romFile = file;
				Log.i(TAG, "loadROM " + file + " ok, video " + VIDEO_WIDTH + "x" + VIDEO_HEIGHT);
				return true;
			}
		} catch (IOException e) {
		}
		Log.w(TAG, "loadROM " + file + " refused");
		return false;
	}

	public void unloadROM() {
		Log.i(TAG, "unloadROM " + romFile);
		romFile = null;
	}

	public int getVideoWidth() {
		return romFile != null ? VIDEO_WIDTH : 0;
	}

	public int getVideoHeight() {
		return romFile != null ? VIDEO_HEIGHT : 0;
	}

	public void setKeyStates(int states) {
		keyStates = states;
		Log.i(TAG, "setKeyStates " + states);
	}

	public void pause() {
		paused = true;
		Log.i(TAG, "pause");
	}

	public void resume() {
		paused = false;
		Log.i(TAG, "resume");
	}

	public void setSurface(SurfaceHolder holder) {
		surface = holder;
		Log.i(TAG, "setSurface " + (holder != null));
	}

	public void setSurfaceRegion(int x, int y, int width, int height) {
		Log.i(TAG, "setSurfaceRegion " + x + " " + y + " " + width + " " + height);
	}

	/** Fills the buffer with the current frame, plain black RGB_565, and leaves its position at 0. */
	public void getScreenshot(ByteBuffer buffer) {
		for (int i = 0; i < VIDEO_WIDTH * VIDEO_HEIGHT * 2 && i < buffer.capacity(); i++) {
			buffer.put(i, (byte) 0);
		}
		buffer.rewind();
		Log.i(TAG, "getScreenshot");
	}

	/** Adds the engine's state to the zip the caller wrote at that path, keeping its entries. */
	public boolean saveState(String file) {
		if (romFile == null) {
			Log.w(TAG, "saveState " + file + " refused: no ROM");
			return false;
		}
		try {
			Map<String, byte[]> entries = readZip(file);
			Properties state = new Properties();
			state.setProperty("rom", romFile);
			state.setProperty("keys", String.valueOf(keyStates));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			state.store(bytes, null);
			entries.put(STATE_ENTRY, bytes.toByteArray());
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
				for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
					out.putNextEntry(new ZipEntry(entry.getKey()));
					out.write(entry.getValue());
					out.closeEntry();
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "saveState " + file + " failed: " + e.getMessage());
			return false;
		}
		Log.i(TAG, "saveState " + file + " ok");
		return true;
	}

	/** Restores the state saved in that file, refusing one without it or saved for another ROM. */
	public boolean loadState(String file) {
		try {
			byte[] saved = readZip(file).get(STATE_ENTRY);
			Properties state = new Properties();
			if (saved != null) {
				state.load(new ByteArrayInputStream(saved));
			}
			if (romFile == null || !romFile.equals(state.getProperty("rom"))) {
				Log.w(TAG, "loadState " + file + " refused");
				return false;
			}
			keyStates = Integer.parseInt(state.getProperty("keys", "0"));
		} catch (IOException | NumberFormatException e) {
			Log.w(TAG, "loadState " + file + " failed: " + e.getMessage());
			return false;
		}
		Log.i(TAG, "loadState " + file + " ok");
		return true;
	}

	private static Map<String, byte[]> readZip(String file) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		if (!new File(file).exists()) {
			return entries;
		}
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int n; (n = in.read(chunk)) > 0;) {
					bytes.write(chunk, 0, n);
				}
				entries.put(entry.getName(), bytes.toByteArray());
			}
		}
		return entries;
	}
}
