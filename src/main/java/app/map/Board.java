package app.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map, row-major. 40 is road, 36-39 curves, 47 and 48 bonuses with 43-46 their eaten
 * steps; the other tiles are not drivable.
 */
public final class Board {
	public static Image minimapImage;
	public final byte[] tiles;
	public final int width;
	public final int height;

	public Board(int width, int height) {
		this.width = width;
		this.height = height;
		this.tiles = new byte[width * height];
		// One pixel a 2x2 block; MapRenderer keeps this image, so tracks redraw it in place.
		minimapImage = Image.createImage(width / 2, height / 2);
	}

	// Off the map is not road.
	public final byte tileAt(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return 0;
		}

		return tiles[y * width + x];
	}

	public static final boolean isDrivable(byte tile) {
		return tile >= 36 && tile <= 40 || tile >= 43 && tile <= 48;
	}

	public final void drawMinimap() {
		Graphics g = minimapImage.getGraphics();
		for (int y = 0; y < height; y += 2) {
			for (int x = 0; x < width; x += 2) {
				boolean road = isDrivable(tileAt(x, y)) || isDrivable(tileAt(x + 1, y))
						|| isDrivable(tileAt(x, y + 1)) || isDrivable(tileAt(x + 1, y + 1));
				g.setColor(road ? 0x9c9c9c : 0x2f7a2f);
				g.fillRect(x >> 1, y >> 1, 1, 1);
			}
		}
	}
}
