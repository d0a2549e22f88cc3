package app.map;

/**
 * The gates of the loaded track, stored by view cell: the gates of cell c are stored from
 * SaveData.cellFirstGate[c], SaveData.cellGateCount[c] of them. gateOrder maps the route order to
 * the stored index.
 */
public final class Level {
	public static int[] gateX1;
	public static int[] gateY1;
	public static int[] gateX2;
	public static int[] gateY2;
	// bit 0: still to pass
	public static byte[] gateFlags;
	public static int[] gateOrder;
	public static int gateCount;
	public static int currentGate;
	// 1: only the next gate is drawn
	public static int gateMode;
	// 0: the arrow points at the gate's middle, else at x1, y1
	public static int arrowMode;

	/** Stores route gates, four map pixel values each (x1, y1, x2, y2), by the cell of their middle. */
	public static final void setGates(int[] route, int count, int mapPixels) {
		int cell = SaveData.cellSize;
		SaveData.cellsAcross = (mapPixels + cell - 1) / cell;
		int cells = SaveData.cellsAcross * SaveData.cellsAcross;
		SaveData.cellFirstGate = new int[cells];
		SaveData.cellGateCount = new int[cells];
		gateX1 = new int[count];
		gateY1 = new int[count];
		gateX2 = new int[count];
		gateY2 = new int[count];
		gateFlags = new byte[count];
		gateOrder = new int[count];
		gateCount = count;
		int n = 0;
		for (int c = 0; c < cells; c++) {
			SaveData.cellFirstGate[c] = n;
			for (int i = 0; i < count; i++) {
				int k = i * 4;
				if ((route[k + 1] + route[k + 3]) / 2 / cell * SaveData.cellsAcross
						+ (route[k] + route[k + 2]) / 2 / cell == c) {
					gateX1[n] = route[k];
					gateY1[n] = route[k + 1];
					gateX2[n] = route[k + 2];
					gateY2[n] = route[k + 3];
					gateOrder[i] = n++;
				}
			}

			SaveData.cellGateCount[c] = n - SaveData.cellFirstGate[c];
		}
	}

	/** Whether the mover's centre is within 12 pixels of the gate's box. */
	public static final boolean reached(Actor mover, int gate) {
		int x = mover.posX >> 16;
		int y = mover.posY >> 16;
		return x >= Math.min(gateX1[gate], gateX2[gate]) - 12 && x <= Math.max(gateX1[gate], gateX2[gate]) + 12
				&& y >= Math.min(gateY1[gate], gateY2[gate]) - 12 && y <= Math.max(gateY1[gate], gateY2[gate]) + 12;
	}
}
