/*
 * Tracks pellets that movers run over on a Board, using up to six pending entries in shared static
 * arrays. collectPellets lowers a hit pellet tile by 2, queues it with a four-call timer, marks
 * its cell dirty for MapRenderer, slows the mover and scores for the player. updatePellets lowers
 * queued tiles by 2 again when their timer expires, and resetPellets raises the tiles back.
 */
package app.map;

public final class PelletManager {
	private static byte[] pelletX = new byte[6];
	private static byte[] pelletY = new byte[6];
	private static byte[] pelletTimer = new byte[6];
	private static byte pelletCount = 0;
	private static final short[] pointValues = { 150, 200 };

	public static final boolean collectPellets(Board board, Mover mover, GameState ctx) {
		boolean ate = false;
		// Positions carry 16 fraction bits and tiles are 16 px, so shifting by 20 gives the tile
		// of the corner, and the 2x2 tiles from it are scanned.
		int col = (mover.posX - mover.offsetX) >> 20;
		int row = (mover.posY - mover.offsetY) >> 20;

		for (int c = 0; c < 2; c++) {
			for (int r = 0; r < 2; r++) {
				byte tile;
				if ((tile = board.tiles[(row + r) * board.width + col + c]) >= 47) {
					int dx = (col + c << 4) + 8 - (mover.posX >> 16);
					int dy = (row + r << 4) + 8 - (mover.posY >> 16);
					int r2 = (mover.radius >> 16) + 5;
					// A hit needs the tile centre within the radius plus 5 px. With a 6 px radius
					// the limit is 11, so dx 3 and dy 4 (25 <= 121) hit.
					if (dx * dx + dy * dy > r2 * r2) {
						continue;
					}

					pelletX[pelletCount] = (byte) (col + c);
					pelletY[pelletCount] = (byte) (row + r);
					pelletTimer[pelletCount] = 4;
					MapRenderer.dirtyCols[MapRenderer.dirtyCount] = pelletX[pelletCount];
					MapRenderer.dirtyRows[MapRenderer.dirtyCount] = pelletY[pelletCount];
					MapRenderer.dirtyCount++;
					pelletCount++;
					board.tiles[(row + r) * board.width + col + c] -= 2;
					// Velocity scales by settings[speedIndex][4] / 256, so a value of 192 keeps 75
					// percent of the speed.
					mover.velX = mover.velX * SaveData.settings[mover.speedIndex][4] / 256;
					mover.velY = mover.velY * SaveData.settings[mover.speedIndex][4] / 256;
					ate = true;
					// Other movers keep scanning. The player scores only the first pellet per
					// call, worth 150 or 200 times 10, negated in modes 0 and 3.
					if (mover.playerId != 0) {
						continue;
					}
					// Tile 47 gives 150 and tile 48 gives 200.
					int points = pointValues[tile - 47];
					if (ctx.mode == 0 || ctx.mode == 3) {
						points = -points;
					}
					ctx.score += points * 10;
					MapRenderer.showMessage(col, row, points);
					return true;
				}
			}
		}

		return ate;
	}

	// Eaten pellet tiles step down once more when their timer runs out.
	public static final void updatePellets(Board board, int delta) {
		// The timer counts calls, not milliseconds. When an entry expires the later entries shift
		// down one slot, and i is stepped back so the shifted entry is still checked.
		for (int i = 0; i < pelletCount; i++) {
			pelletTimer[i]--;
			if (pelletTimer[i] == 0) {
				board.tiles[pelletY[i] * board.width + pelletX[i]] -= 2;
				MapRenderer.dirtyCols[MapRenderer.dirtyCount] = pelletX[i];
				MapRenderer.dirtyRows[MapRenderer.dirtyCount] = pelletY[i];
				MapRenderer.dirtyCount++;

				for (int i2 = i; i2 < pelletCount - 1; i2++) {
					pelletX[i2] = pelletX[i2 + 1];
					pelletY[i2] = pelletY[i2 + 1];
					pelletTimer[i2] = pelletTimer[i2 + 1];
				}

				pelletCount--;
				i--;
			}
		}

		if (MapRenderer.messageTimer > 0) {
			MapRenderer.messageTimer -= delta;
		}
	}

	// Raises eaten pellet tiles back to their uneaten values.
	public static final void resetPellets(Board maze) {
		for (int i = 0; i < maze.tiles.length; i++) {
			byte cur;
			// Tiles from 43 up are raised in steps of 2 until they reach 47 or more, so 44 becomes
			// 48 and 43 becomes 47. Pending timers are discarded and messageTimer is set to -1.
			if ((cur = maze.tiles[i]) >= 43) {
				while (cur < 47) {
					cur += 2;
				}

				maze.tiles[i] = cur;
			}
		}

		MapRenderer.messageTimer = -1;
		pelletCount = 0;
	}
}
