/*
 * Holds one game's world and runs it. start() builds the board, cars and sounds, then loadLevel()
 * is called once per frame, each call doing the next loading step. advance() is the per-tick
 * entry: it holds a 4 s count-down, then moves player, opponents, bonuses, gates and traffic, and
 * ends the game through finish(). Much of the state is static and shared (SaveData, Level,
 * Roamer.map, PelletManager), so start() must come first and the loading steps must run in order,
 * because step 1 reads on from where step 0 stopped in the track text.
 */
package app.map;

import game.mm3.mobiles.nokia3510.MenuScreen;
import game.mm3.mobiles.nokia3510.TileImages;
import game.sound.mobiles.nokia3510.SoundCanvas;

/**
 * The world of a game: the track, the cars, the gates and the clock. phase is 0 count-down,
 * 1 driving, 2 won, 3 lost, 4 paused; mode is the game mode chosen in the menu.
 */
public final class GameState {
	// every track is a square of this many tiles
	private static final int MAP_SIZE = 48;
	// track file characters and the tiles they stand for
	private static final String LEGEND = "#.bB";
	/**
	 * Matched by position with LEGEND: '#' gives 0 (not drivable), '.' road 40, 'b' and 'B' the
	 * bonus tiles 47 and 48; any other character gives indexOf -1 and an out-of-bounds exception.
	 */
	private static final byte[] TILES = {0, 40, 47, 48};
	// tone data for the phone's player
	private static final byte[] GATE_TONE = {2, 74, 58, 64, 4, 0};
	private static final byte[] CRASH_TONE = {2, 74, 58, 16, 2, 0};
	private static final byte[] END_TONE = {2, 74, 58, 64, 8, 0};

	/**
	 * 0 to 3: modes 1 and 2 count the clock down, mode 2 takes gates in any order, mode 3 adds
	 * three opponents, and only modes 2 and 3 keep record times.
	 */
	public byte mode;
	public int loadStep;
	public int phase;
	public int trackIndex;
	public Board map;
	public Mover player;
	public Mover marker;
	public Mover[] ranking;
	public Roamer[] traffic;
	public long startTime;
	// ms on the clock
	public int timeLeft;
	/**
	 * Set to 1500 ms by finish() and lowered by each tick's dt while phase is 2 or 3.
	 */
	public int resultDelay;
	// bonus ms, from PelletManager
	public int score;
	private int clock;
	private int trackTime;
	private int startX;
	private int startY;
	private int startFacing;
	/**
	 * Bytes of the track text, kept only from loading step 0 to step 1; trackPos is the read
	 * position both steps share.
	 */
	private byte[] track;
	private int trackPos;
	private int gateSound;
	private int crashSound;
	private int endSound;

	public final void start() {
		map = new Board(MAP_SIZE, MAP_SIZE);
		Roamer.map = map;
		player = new Mover();
		marker = new Mover();
		marker.frame = 15;
		SaveData.entries = new Entry[3];
		traffic = new Roamer[3];
		for (int i = 0; i < 3; i++) {
			SaveData.entries[i] = new Entry();
			SaveData.entries[i].playerId = i + 1;
			traffic[i] = new Roamer();
		}

		gateSound = SoundCanvas.loadSound(GATE_TONE);
		crashSound = SoundCanvas.loadSound(CRASH_TONE);
		endSound = SoundCanvas.loadSound(END_TONE);
	}

	// the splash images of state 2
	public final void begin() {
		for (int i = 0; i < SaveData.splashImages.length; i++) {
			TileImages.loadImage(SaveData.splashImages[i]);
		}
	}

	public final void record(byte mode, byte track) {
		this.mode = mode;
		trackIndex = track;
	}

	public final void record(byte car) {
		player.speedIndex = car;
	}

	public final boolean isComplete() {
		return mode == 0 || mode == 1;
	}

	/** One part of the track a call: board, gates, images, then cars. */
	public final void loadLevel(int slot) {
		switch (loadStep) {
			case 0: {
				// Step 0 fills all 48 x 48 tiles row-major, skipping any byte up to ' ' so rows
				// may sit on separate lines; the text must hold that many tile characters before
				// its numbers.
				track = MenuData.readResource("/res/track" + slot + ".txt");
				trackPos = 0;
				for (int i = 0; i < map.tiles.length; i++) {
					while (track[trackPos] <= ' ') {
						trackPos++;
					}

					map.tiles[i] = TILES[LEGEND.indexOf(track[trackPos++])];
				}

				map.drawMinimap();
				break;
			}

			case 1: {
				// Step 1 reads on: the time limit in ms, start x and y in map pixels, start
				// facing, a gate count, then four numbers per gate.
				trackTime = readNumber();
				startX = readNumber();
				startY = readNumber();
				startFacing = readNumber();
				int[] route = new int[readNumber() * 4];
				for (int i = 0; i < route.length; i++) {
					route[i] = readNumber();
				}

				Level.setGates(route, route.length / 4, MAP_SIZE << 4);
				// In mode 2 every gate is shown, since any of them may be taken next.
				Level.gateMode = mode == 2 ? 0 : 1;
				Level.arrowMode = 0;
				// the view works out its cells again
				SaveData.cellColumn = -1;
				track = null;
				break;
			}

			case 2: {
				TileImages.releaseMenuImages();
				TileImages.loadRaceImages(3 + player.speedIndex, mode);
				break;
			}

			default: {
				player.frame = 3 + player.speedIndex;
				// Opponents race only in mode 3; with 0 entries drive() and restart() pass them
				// by.
				SaveData.entryCount = mode == 3 ? 3 : 0;
				int c = 0;
				// The opponents get the three cars the player did not pick: with speedIndex 2 they
				// get speedIndex 0, 1 and 3, carIndex 0, 2 and 6, frames 11, 12 and 13.
				for (int i = 0; i < 4; i++) {
					if (i != player.speedIndex) {
						SaveData.entries[c].speedIndex = i;
						SaveData.entries[c].carIndex = i << 1;
						SaveData.entries[c].frame = 11 + c;
						traffic[c++].frame = 7 + player.speedIndex;
					}
				}

				ranking = new Mover[SaveData.entryCount + 1];
				restart();
				break;
			}
		}

		loadStep++;
		MenuScreen.dots++;
	}

	private final int readNumber() {
		// Any non-digit is skipped, so separators and minus signs are dropped; a number must still
		// follow, as this loop does not check the end.
		while (track[trackPos] < '0' || track[trackPos] > '9') {
			trackPos++;
		}

		int n = 0;
		while (trackPos < track.length && track[trackPos] >= '0' && track[trackPos] <= '9') {
			n = n * 10 + track[trackPos++] - '0';
		}

		return n;
	}

	/** Everything back to the start line. */
	public final void restart() {
		place(player, 0);
		for (int i = 0; i < SaveData.entryCount; i++) {
			place(SaveData.entries[i], i + 1);
		}

		for (int i = 0; i < Level.gateCount; i++) {
			Level.gateFlags[i] = 1;
		}

		Level.currentGate = Level.gateOrder[0];
		PelletManager.resetPellets(map);
		for (int i = 0; i < traffic.length; i++) {
			traffic[i].active = false;
		}

		marker.visible = false;
		clock = 0;
		score = 0;
		timeLeft = countsDown() ? trackTime : 0;
		SaveData.hintTicks = 0;
	}

	// on the start line, back cars of 22 pixels behind it
	private final void place(Mover mover, int back) {
		mover.setFacing(startFacing);
		mover.sprite = startFacing;
		// COS holds cosine x 256, so back x 22 x COS << 8 is a 16.16 offset: facing 0, back 1
		// gives 22 << 16, 22 pixels toward -x. COS[(f + 12) & 15] is the sine, added because y
		// grows downward, so facing 4 (up) puts the car 22 pixels lower.
		mover.posX = (startX << 16) - (back * 22 * Mover.COS[startFacing] << 8);
		mover.posY = (startY << 16) + (back * 22 * Mover.COS[(startFacing + 12) & 15] << 8);
		mover.speed = 0;
		mover.velX = 0;
		mover.velY = 0;
		mover.progress = 0;
		mover.nextCheckpoint = 0;
	}

	private final boolean countsDown() {
		return mode == 1 || mode == 2;
	}

	public final void advance(int dt) {
		// However long the gap between ticks, the cars move by at most 100 ms of driving.
		dt = Math.min(dt, 100);
		// startTime is wall time, so the count-down ends 4 s after it whatever dt says; that tick
		// only switches phase. In phase 4 nothing moves.
		if (phase == 0 && System.currentTimeMillis() - startTime >= 4000L) {
			phase = 1;
		} else if (phase == 1) {
			drive(dt);
		} else if (phase == 2 || phase == 3) {
			resultDelay -= dt;
		}
	}

	private final void drive(int dt) {
		clock += dt;
		player.move(map, dt);
		PelletManager.collectPellets(map, player, this);
		boolean beaten = false;
		for (int i = 0; i < SaveData.entryCount; i++) {
			Entry entry = SaveData.entries[i];
			entry.drive(map, dt);
			PelletManager.collectPellets(map, entry, this);
			// Opponents check only their next route gate and leave gateFlags alone, so they never
			// take a gate from the player.
			if (entry.nextCheckpoint < Level.gateCount && Level.reached(entry, Level.gateOrder[entry.nextCheckpoint])) {
				entry.nextCheckpoint++;
				entry.progress++;
			}

			beaten |= entry.progress == Level.gateCount;
		}

		PelletManager.updatePellets(map, dt);
		takeGates();
		moveTraffic();
		if (marker.pauseTicks > 0 && --marker.pauseTicks == 0) {
			marker.visible = false;
		}

		if (SaveData.hintTicks > 0) {
			SaveData.hintTicks--;
		}

		// E.g. trackTime 60000, clock 1000 and score 500 give 59500 counting down, 1500 counting
		// up; never below 0.
		timeLeft = Math.max(0, (countsDown() ? trackTime - clock : clock) + score);
		// The win is tested first, so taking the last gate on the tick the clock runs out still
		// wins.
		if (player.progress == Level.gateCount) {
			finish(2);
		} else if (beaten || countsDown() && timeLeft == 0 || mode == 0 && timeLeft >= trackTime) {
			finish(3);
		}
	}

	// Mode 2 takes its gates in any order, the others the next one on the route.
	private final void takeGates() {
		for (int i = 0; i < Level.gateCount; i++) {
			int gate = Level.gateOrder[i];
			// nextCheckpoint rises with each take, so in route order two neighbouring gates both
			// in reach are taken in the same tick.
			if ((Level.gateFlags[gate] & 1) != 0 && (mode == 2 || i == player.nextCheckpoint)
					&& Level.reached(player, gate)) {
				Level.gateFlags[gate] = 0;
				player.progress++;
				player.nextCheckpoint++;
				SaveData.hintTicks = 32;
				SoundCanvas.playSound(gateSound, 1);
			}
		}

		// Scanning backwards leaves currentGate on the first open gate in route order; with none
		// open it keeps its old value.
		for (int i = Level.gateCount - 1; i >= 0; i--) {
			if ((Level.gateFlags[Level.gateOrder[i]] & 1) != 0) {
				Level.currentGate = Level.gateOrder[i];
			}
		}
	}

	// A car the player hits spins away, and the crash mark shows for ten ticks.
	private final void moveTraffic() {
		Roamer.setBounds(player, 9, 9);
		for (int i = 0; i < traffic.length; i++) {
			Roamer car = traffic[i];
			if (!car.active) {
				car.respawn();
				continue;
			}

			car.steer(player, 15, 15);
			if (car.mode == 3) {
				// A spinning car (mode 3) drifts by its stored velocity, added whole each tick and
				// not scaled by dt.
				car.posX += car.velX;
				car.posY += car.velY;
			} else if (Math.abs(car.posX - player.posX) < 12 << 16 && Math.abs(car.posY - player.posY) < 12 << 16) {
				car.mode = 3;
				car.velX = player.velX >> 4;
				car.velY = player.velY >> 4;
				car.angle = car.facing << 16;
				car.momentum = 0x18000;
				player.speed >>= 1;
				marker.posX = car.posX;
				marker.posY = car.posY;
				marker.visible = true;
				marker.pauseTicks = 10;
				SoundCanvas.playSound(crashSound, 1);
			}

			car.sprite = car.facing;
		}
	}

	// Ends the game with phase 2 (won) or 3 (lost); a faster win in mode 2 or 3 is a record.
	private final void finish(int result) {
		phase = result;
		resultDelay = 1500;
		ranking[0] = player;
		for (int i = 0; i < SaveData.entryCount; i++) {
			Mover entry = SaveData.entries[i];
			int j = i + 1;
			// Insertion by progress, highest first; the player is placed first and only a strictly
			// higher progress passes it, so ties rank the player ahead.
			for (; j > 0 && ranking[j - 1].progress < entry.progress; j--) {
				ranking[j] = ranking[j - 1];
			}

			ranking[j] = entry;
		}

		if (result == 2 && mode >= 2) {
			int row = mode == 3 ? 0 : 1;
			// Mode 3 counts up, so timeLeft is the time taken; mode 2 counts down, so trackTime -
			// timeLeft is. Kept in hundredths of a second, 180 ms becoming 18, and only a lower
			// value replaces the stored one.
			int time = (mode == 3 ? timeLeft : trackTime - timeLeft) / 10;
			if (time < SaveData.durations[row][trackIndex]) {
				SaveData.durations[row][trackIndex] = time;
			}
		}

		SoundCanvas.playSound(endSound, 1);
	}
}
