package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import org.microemu.device.DisplayGraphics;

/**
 * Stand-in for the phone's Nokia UI API, written from its callers, on top of MIDP 2.0 and
 * MicroEmulator. A manipulation is a counter-clockwise rotation in degrees (0, 90, 180, 270)
 * plus the flips, applied before the rotation.
 */
public final class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	// MIDP transform for (mirrored ? 4 : 0) + clockwise quarter turns
	private static final int[] TRANSFORMS = {
		Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
		Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
	};

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
		// a vertical flip is a mirror turned half round
		int quarters = 4 - (manipulation & 0x1fff) / 90;
		if ((manipulation & FLIP_VERTICAL) != 0) {
			mirror = !mirror;
			quarters += 2;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[(mirror ? 4 : 0) + (quarters & 3)],
				x, y, anchor);
	}

	/** Reads the pixels of the image behind this Graphics, as 4 bits a channel. */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
			int format) {
		int[] argb = new int[width * height];
		((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((c >>> 16 & 0xf000) | (c >> 12 & 0x0f00)
						| (c >> 8 & 0x00f0) | (c >> 4 & 0x000f));
			}
		}
	}

	/** Draws pixels given as 4 bits a channel; the manipulation is not supported here. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int c = (p & 0xf000) << 16 | (p & 0x0f00) << 12 | (p & 0x00f0) << 8 | (p & 0x000f) << 4;
				argb[row * width + col] = c | c >>> 4;
			}
		}
		g.drawRGB(argb, 0, width, x, y, width, height, transparency);
	}
}
