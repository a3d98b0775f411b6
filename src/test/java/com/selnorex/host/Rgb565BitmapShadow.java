package com.selnorex.host;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The host's part: Robolectric's legacy Bitmap copies only 4-byte pixels, while a phone also
 * copies the RGB_565 frames the save-state job hands it.
 */
@Implements(Bitmap.class)
public class Rgb565BitmapShadow extends ShadowLegacyBitmap {
	@Implementation
	@Override
	protected void copyPixelsFromBuffer(Buffer source) {
		if (getConfig() != Bitmap.Config.RGB_565) {
			super.copyPixelsFromBuffer(source);
			return;
		}
		// Reading through a duplicate leaves the source buffer's position unchanged. Each pixel is
		// one 16-bit value in the platform's byte order.
		ByteBuffer bytes = ((ByteBuffer) source).duplicate().order(ByteOrder.nativeOrder());
		// The buffer must hold width × height shorts, or getShort() throws
		// BufferUnderflowException.
		int[] colors = new int[getWidth() * getHeight()];
		for (int i = 0; i < colors.length; i++) {
			int pixel = bytes.getShort() & 0xFFFF;
			// Each field is scaled to 8 bits. For example, 0xF800 gives red 31 × 255 / 31 = 255,
			// so the result is 0xFFFF0000. Green 32 gives 32 × 255 / 63 = 129.
			colors[i] = 0xFF000000 | ((pixel >> 11) * 255 / 31) << 16
					| ((pixel >> 5 & 0x3F) * 255 / 63) << 8 | (pixel & 0x1F) * 255 / 31;
		}
		setPixels(colors, 0, getWidth(), 0, 0, getWidth(), getHeight());
	}
}
