package app.map;

import bto.sh.Angles;

/**
 * An opponent of the race: it drives from gate to gate along the route at two fifths of its top speed.
 */
public final class Entry extends Mover {
	public final void drive(Board board, int dt) {
		if (nextCheckpoint < Level.gateCount) {
			int gate = Level.gateOrder[nextCheckpoint];
			setFacing(Angles.direction((Level.gateX1[gate] + Level.gateX2[gate] >> 1) - (posX >> 16),
					(posY >> 16) - (Level.gateY1[gate] + Level.gateY2[gate] >> 1)));
			if (speed < SaveData.settings[speedIndex][0] * 2 / 5) {
				accelerate();
			}
		}

		move(board, dt);
	}
}
