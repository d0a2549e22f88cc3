package bto.sh;

/**
 * Small outside utility package, written from its callers.
 */
public final class Angles {
	// tangents of 11.25, 33.75, 56.25 and 78.75 degrees, times 256: the edges of the steps
	private static final int[] EDGES = {51, 171, 383, 1287};

	/** The 16-step direction of a vector, 0 = +x, 4 = +y, counter-clockwise. */
	public static int direction(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int step = 0;
		while (step < 4 && (ay << 8) > ax * EDGES[step]) {
			step++;
		}
		if (dx < 0) {
			step = 8 - step;
		}
		return dy < 0 ? (16 - step) & 15 : step;
	}
}
