package app.map;

import bto.sh.MathUtil;

/**
 * Track-following mover. Positions are fixed point with 1 << 20 units per tile. Headings and
 * facings use 16 steps, 4 per quarter turn, with 0 = +x and 4 = -y.
 */
public final class Roamer extends Mover {

	public int mode;
	/**
	 * The board is shared by all roamers, like the spawn bounds.
	 */
	public static Board map;
	public short tileX;
	public short tileY;
	public byte dirX;
	public byte dirY;
	public int stepAccum;
	public int speed;
	public byte heading;

	// angle/momentum track the spin while drifting (facing = angle >> 16).
	public int angle;
	public int momentum;

	// Spawn area bounds, in tiles.
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;
	private static boolean boundsValid;

	public boolean active = false;

	public Roamer() {
		this.pauseTicks = 11;
		this.playerId = -1;
	}

	// ── Steering ─────────────────────────────────────────────────────────────

	/**
	 * Moves the roamer along the track while it is inside the spawn area or
	 * inside the area around the leader; otherwise it is deactivated.
	 * In mode 3 it only slows down and spins.
	 */
	public final void steer(Actor leader, int followDist, int followHeight) {
		int ltx = leader.posX >> 20;
		int lty = leader.posY >> 20;

		// The roamer is deactivated only when its tile is outside both the shared spawn area and
		// the box around the leader. A followDist of 9 gives a half-width of 5 tiles.
		if ((tileX < minX || tileX > maxX || tileY < minY || tileY > maxY) &&
			(tileX < ltx - (followDist + 1) / 2 || tileX > ltx + (followDist + 1) / 2 ||
			 tileY < lty - (followHeight + 1) / 2 || tileY > lty + (followHeight + 1) / 2)) {
			active = false;
			return;
		}

		if (mode == 3) {
			// DRIFT: decelerate and spin down
			velX = velX * 4 / 5;
			velY = velY * 4 / 5;
			momentum = momentum * 4 / 5;
			angle = angle + momentum;
			facing = (angle >> 16) & 0xF;
			tileX = (short) (byte) (posX >> 20);
			tileY = (short) (byte) (posY >> 20);
			return;
		}

		// Smooth movement: step speed units per frame, pixels derived from continuous coords
		stepAccum += speed;
		// At most one tile is entered per call. Starting from zero, speed 19 reaches 256 in 14
		// calls and speed 23 in 12.
		if (stepAccum >= 256) {
			step();
			stepAccum -= 256;
		}
		// Gradual 1-step rotation toward current heading
		if (facing != heading) {
			// Differences above 8 wrap: adding 16 to the lower value makes the turn go the short
			// way. Facing 1 with heading 14 becomes 17 against 14, then steps to 0.
			if (Math.abs(facing - heading) > 8) {
				if (facing < 8) facing += 16; else heading += 16;
			}
			if (facing > heading) facing = (facing - 1) & 15;
			else facing = (facing + 1) & 15;
			heading = (byte) (heading & 15);
		}

		// This is the tile centre plus stepAccum/256 of a tile along the direction. For example,
		// tileX 5, dirX 1 and stepAccum 64 give (64 << 12) + (11 << 19), which is 5.75 tiles. dirX
		// * stepAccum is multiplied before the shift.
		posX = (dirX * stepAccum << 12) + ((tileX * 2 + 1) << 19);
		posY = (dirY * stepAccum << 12) + ((tileY * 2 + 1) << 19);
	}

	public final void step() {
		tileX += dirX;
		tileY += dirY;

		// Right vector (perpendicular to heading)
		byte rightDx = (byte) -dirY;
		byte rightDy = dirX;

		// Rules are checked in priority order: floor on the right, curve on the right, curve
		// ahead, blocked ahead. Floor straight ahead keeps the direction. 40 is floor and 36 to 39
		// are curves.
		if (heading % 4 == 0) {
			// Axis-aligned heading
			byte tileRight = map.tileAt(tileX + rightDx, tileY + rightDy);
			byte tileAhead = map.tileAt(tileX + dirX, tileY + dirY);

			if (tileRight == 40) {
				// Is there floor to the right? Turn right.
				dirX = rightDx;
				dirY = rightDy;
				heading = (byte) (heading - 4);
			} else if (tileRight >= 36 && tileRight < 40) {
				// Curve to the right — follow diagonal right
				dirX = (byte) (dirX + rightDx);
				dirY = (byte) (dirY + rightDy);
				speed = 23;
				heading = (byte) (heading - 2);
			} else if (tileAhead >= 36 && tileAhead < 40) {
				// Curve ahead — follow diagonal left
				dirX = (byte) (dirX - rightDx);
				dirY = (byte) (dirY - rightDy);
				speed = 23;
				heading = (byte) (heading + 2);
			} else if (tileAhead != 40) {
				// Blocked ahead — turn left
				dirX = (byte) -rightDx;
				dirY = (byte) -rightDy;
				heading = (byte) (heading + 4);
			}
		} else {
			// Diagonal axis — average current direction with right perpendicular
			byte dx = (byte) ((rightDx + dirX) >> 1);
			byte dy = (byte) ((rightDy + dirY) >> 1);
			byte tileDiag = map.tileAt(tileX + dx, tileY + dy);
			if (tileDiag == 40) {
				// This must be / rather than >>. For direction (1, -1), dirY + dy is -1; -1 / 2 ==
				// 0, while -1 >> 1 would stay -1.
				dirX = (byte) ((dirX + dx) / 2);
				dirY = (byte) ((dirY + dy) / 2);
				speed = 19;
				heading = (byte) (heading - 2);
			} else if (tileDiag < 36 || tileDiag >= 40) {
				dirX = (byte) (dirX - dx);
				dirY = (byte) (dirY - dy);
				speed = 19;
				heading = (byte) (heading + 2);
			}
			// else: a curve tile keeps the current direction
		}

		// Headings wrap into 0..15, so 2 - 4 = -2 becomes 14.
		heading = (byte) (heading & 15);
	}

	// ── Respawn / re-entry ──────────────────────────────────────────────────

	/**
	 * Attempts to place the roamer at a random valid spawn position
	 * within the current [minX, maxX] x [minY, maxY] bounds.
	 * Tries up to 3 random tiles to find a floor tile.
	 */
	public final void respawn() {
		// boundsValid guarantees both spans are positive, so the modulo below never divides by
		// zero.
		if (!boundsValid) {
			return;
		}

		for (int attempt = 0; attempt < 3; attempt++) {
			short tx = (short) (MathUtil.random() % (maxX - minX) + minX);
			short ty = (short) (MathUtil.random() % (maxY - minY) + minY);

			if (map.tileAt(tx, ty) != 40) {
				continue;
			}

			// Found a floor tile — set up the roamer
			tileX = tx;
			tileY = ty;
			mode = 1;

			// Score neighbors: 5 for each curve tile, 1 for any other non-floor tile
			byte north = map.tileAt(tx, ty - 1);
			byte south = map.tileAt(tx, ty + 1);
			byte west  = map.tileAt(tx - 1, ty);
			byte east  = map.tileAt(tx + 1, ty);

			int score = 0;
			if (north >= 36 && north < 40) score += 5;
			else if (north != 40) score++;
			if (south >= 36 && south < 40) score += 5;
			else if (south != 40) score++;
			if (west >= 36 && west < 40) score += 5;
			else if (west != 40) score++;
			if (east >= 36 && east < 40) score += 5;
			else if (east != 40) score++;

			// All four neighbours are floor. Tile and mode are already set, but active is not, and
			// no further tile is tried.
			if (score == 0) {
				return;
			}

			// Determine heading based on adjacency
			if (score > 4) {
				// A curve is adjacent — pick heading from it
				if (north == 36) {
					setHeading(6);
				} else if (north == 38) {
					if (west == 38) setHeading(10);
					else if (west == 40) setHeading(8);
					else setHeading(12);
				} else if (west == 38) {
					setHeading(10);
				} else if (west == 37) {
					if (south == 37) setHeading(14);
					else if (south == 40) setHeading(12);
					else setHeading(0);
				} else if (south == 37) {
					setHeading(14);
				} else if (south == 39) {
					if (east == 39) setHeading(2);
					else if (east == 40) setHeading(0);
					else setHeading(4);
				} else if (east == 39) {
					setHeading(2);
				} else if (east == 36) {
					if (north == 36) setHeading(6);
					else if (north == 40) setHeading(4);
					else setHeading(8);
				}
			} else {
				// No curves nearby — clockwise scan for open floor neighbor
				if (map.tileAt(tx + 1, ty) != 40) {
					if (map.tileAt(tx, ty - 1) != 40) {
						setHeading(8);
					} else {
						setHeading(4);
					}
				} else if (map.tileAt(tx, ty - 1) != 40) {
					if (map.tileAt(tx - 1, ty) != 40) {
						setHeading(12);
					} else {
						setHeading(8);
					}
				} else if (map.tileAt(tx - 1, ty) != 40) {
					if (map.tileAt(tx, ty + 1) != 40) {
						setHeading(0);
					} else {
						setHeading(12);
					}
				} else if (map.tileAt(tx, ty + 1) != 40) {
					if (map.tileAt(tx + 1, ty) != 40) {
						setHeading(4);
					} else {
						setHeading(0);
					}
				}
			}

			// stepAccum is not reset here, so the fraction left from the last run offsets the
			// start along the new direction.
			posX = (dirX * stepAccum << 12) + ((tileX * 2 + 1) << 19);
			posY = (dirY * stepAccum << 12) + ((tileY * 2 + 1) << 19);
			speed = 19;
			active = true;
			pauseTicks = 11 + MathUtil.random() % 3;
			return;
		}
	}

	// ── Bounds ───────────────────────────────────────────────────────────────

	/**
	 * Computes the spawn area: a width x height tile region around the given
	 * actor, shifted one region ahead in the direction it faces. Diagonal
	 * facings leave the area invalid.
	 */
	public static final void setBounds(Actor ref, int width, int height) {
		int rcx = ref.posX >> 20;
		int rcy = ref.posY >> 20;
		// The area extends (width - 1) / 2 tiles each side: width 9 spans 9 tiles, but width 8
		// spans only 7.
		minX = rcx - (width - 1) / 2;
		minY = rcy - (height - 1) / 2;
		maxX = rcx + (width - 1) / 2;
		maxY = rcy + (height - 1) / 2;

		// Facings 3-5 shift the area up, 7-9 left, 11-13 down, and 15, 0 and 1 right. Facings 2,
		// 6, 10 and 14 leave it invalid.
		if (ref.facing >= 2 && ref.facing <= 14) {
			if (ref.facing > 2 && ref.facing < 6) {
				minY -= height;
				maxY -= height;
			} else if (ref.facing > 6 && ref.facing < 10) {
				minX -= width;
				maxX -= width;
			} else {
				if (ref.facing <= 10 || ref.facing >= 14) {
					boundsValid = false;
					return;
				}
				minY += height;
				maxY += height;
			}
		} else {
			minX += width;
			maxX += width;
		}

		// Keep a 3-tile margin from the map edges
		if (minX < 3) {
			minX = 3;
		} else if (maxX > map.width - 3) {
			maxX = map.width - 3;
		}

		if (minY < 3) {
			minY = 3;
		} else if (maxY > map.height - 3) {
			maxY = map.height - 3;
		}

		// A collapsed or inverted area disables respawn until the next call.
		boundsValid = maxX - minX > 0 && maxY - minY > 0;
	}

	// ── Helpers ──────────────────────────────────────────────────────────────

	private final void setHeading(int h) {
		facing = h;
		heading = (byte) h;
		// Diagonals map as follows: 2 to (1, -1), 6 to (-1, -1), 10 to (-1, 1), 14 to (1, 1).
		if (facing > 2 && facing < 14) {
			dirX = (byte) (facing >= 6 && facing <= 10 ? -1 : 0);
		} else {
			dirX = 1;
		}
		if (facing >= 2 && facing <= 6) {
			dirY = -1;
		} else {
			dirY = (byte) (facing >= 10 && facing <= 14 ? 1 : 0);
		}
	}
}
