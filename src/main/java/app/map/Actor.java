package app.map;

/**
 * Something placed on the board. Positions are 16.16 fixed point pixels, so a 16-pixel tile is
 * 1 << 20; facings use 16 steps, 0 = +x, 4 = up, counter-clockwise.
 */
public class Actor {
	public int posX;
	public int posY;
	public int facing;
	// gates passed
	public int progress;
}
