/*
 * JUnit tests run the game on the headless emulator, either through key presses and whole frames
 * via Emulator, or by calling GameState.advance with a fixed dt so the wall clock plays no part.
 * Game state is static in SaveData and Level, so each test starts from Emulator.atMenu or sets the
 * statics it reads, and several assertions rest on the contents of tracks 0 and 1.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.mm3.mobiles.nokia3510.Keys;
import game.mm3.mobiles.nokia3510.MenuScreen;
import org.junit.Test;

public class GameTest {
	/**
	 * Rows copied into SaveData.flags by firstStart, which also locks every SaveData.locked entry
	 * but the first.
	 */
	private static final byte[][] FIRST_START = {{0, 0, 0, 0}, {1, 1, 0, 0}, {0, 0, 0, 0}, {1, 1, 0, 0}};

	private static void firstStart() {
		for (int i = 0; i < 4; i++) {
			System.arraycopy(FIRST_START[i], 0, SaveData.flags[i], 0, 4);
			SaveData.locked[i] = i > 0;
		}
	}

	// puts the mover on the gate that is route-th on the route
	private static void onGate(Mover mover, int route) {
		// The gate's middle in map pixels, made 16.16; reached() allows 12 pixels around the box,
		// so the middle always counts.
		int gate = Level.gateOrder[route];
		mover.posX = (Level.gateX1[gate] + Level.gateX2[gate]) / 2 << 16;
		mover.posY = (Level.gateY1[gate] + Level.gateY2[gate]) / 2 << 16;
	}

	/**
	 * Gates go in route order, one 10 ms tick each, so this works in the route-order modes as well
	 * as in mode 2.
	 */
	private static void takeAllGates(GameState world) {
		for (int i = 0; i < Level.gateCount; i++) {
			onGate(world.player, i);
			world.advance(10);
		}
	}

	@Test
	public void choosing_race_track_and_car_loads_the_track_and_starts_on_its_line() throws Exception {
		GameController game = Emulator.atMenu();
		GameState world = Emulator.world(game);
		firstStart();
		SaveData.locked[2] = false;
		Emulator.press(game, '8');
		Emulator.press(game, '5');
		Emulator.press(game, '8');
		Emulator.press(game, '5');
		Emulator.press(game, '8');
		Emulator.press(game, '8');
		Emulator.press(game, '5');
		assertEquals(6, SaveData.state);
		// Each frame in state 6 runs one loadLevel step, so dots rises by one a frame from -1 and
		// the four steps leave loadStep at 4.
		for (int dots = -1; dots < 3; dots++) {
			assertEquals(dots, MenuScreen.dots);
			Emulator.step(game, 1);
		}
		assertEquals(4, world.loadStep);
		Emulator.step(game, 1);
		assertEquals(20, SaveData.state);

		assertEquals(2, world.player.speedIndex);
		assertEquals(1, world.trackIndex);
		// The start at pixel (160, 80) lies on tile (10, 5) at 16 pixels a tile, and that tile
		// must be road.
		assertEquals(160, world.player.posX >> 16);
		assertEquals(80, world.player.posY >> 16);
		assertEquals(40, world.map.tileAt(10, 5));
		// Three entries and a ranking of four occur only in mode 3; gateMode is 1 because the mode
		// is not 2.
		assertEquals(3, SaveData.entryCount);
		assertEquals(4, world.ranking.length);
		assertEquals(1, Level.gateMode);

		Emulator.press(game, '5');
		assertEquals(5, SaveData.state);
		assertEquals(0, world.phase);
		// Moving startTime back 4 s ends the count-down on the next frame.
		world.startTime -= 4000L;
		Emulator.step(game, 1);
		assertEquals(1, world.phase);
	}

	@Test
	public void gates_are_stored_by_view_cell_and_keep_their_route_order() throws Exception {
		Emulator.display();
		// 768 pixels in cells of 224 need 4 cells across, rounding up. The gate middles (500, 20),
		// (20, 10) and (20, 300) fall in cells 2, 0 and 4, so stored by cell route 1 becomes index
		// 0, route 0 index 1, route 2 index 2.
		SaveData.cellSize = 224;
		// route: cell 2, cell 0, cell 4 (row 1 of 4 cells a row)
		Level.setGates(new int[] {500, 10, 500, 30, 10, 10, 30, 10, 10, 300, 30, 300}, 3, 768);
		assertEquals(4, SaveData.cellsAcross);
		assertEquals(1, Level.gateOrder[0]);
		assertEquals(0, Level.gateOrder[1]);
		assertEquals(2, Level.gateOrder[2]);
		assertEquals(500, Level.gateX1[1]);
		int[] first = {0, 1, 1, 2, 2};
		int[] count = {1, 0, 1, 0, 1};
		for (int cell = 0; cell < 5; cell++) {
			assertEquals(first[cell], SaveData.cellFirstGate[cell]);
			assertEquals(count[cell], SaveData.cellGateCount[cell]);
		}
		assertEquals(0, SaveData.cellGateCount[15]);
	}

	@Test
	public void off_the_map_is_not_road() throws Exception {
		Emulator.display();
		Board board = new Board(4, 4);
		java.util.Arrays.fill(board.tiles, (byte) 40);
		assertEquals(40, board.tileAt(3, 3));
		assertEquals(0, board.tileAt(-1, 0));
		assertEquals(0, board.tileAt(4, 0));
		assertEquals(0, board.tileAt(0, 4));
		assertFalse(Board.isDrivable(board.tileAt(0, -1)));
	}

	@Test
	public void held_keys_drive_and_steer_the_car() throws Exception {
		GameController game = Emulator.atMenu();
		GameState world = Emulator.race(game, 2, 0, 0);
		int x = world.player.posX;
		Keys.hold(game, '4');
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			Emulator.step(game, 1);
		}
		Keys.release(game, '4');
		assertTrue(world.player.speed > 0);
		assertTrue(world.player.posX > x);
		// About 100 ms of steering must turn the car by exactly one of the 16 facing steps.
		Keys.hold(game, '2');
		Thread.sleep(100);
		Emulator.step(game, 1);
		Keys.release(game, '2');
		assertEquals(1, world.player.facing);
	}

	@Test
	public void walls_stop_the_car() throws Exception {
		GameState world = Emulator.race(Emulator.atMenu(), 2, 0, 0);
		// Facing 4 is up; move() clears the throttle every call, so accelerate() comes before each
		// tick. The car stops at the first non-road tile above, left in tile row 6 with speed 0.
		world.player.setFacing(4);
		int y = world.player.posY;
		for (int i = 0; i < 30; i++) {
			world.player.accelerate();
			world.advance(100);
		}
		assertTrue(world.player.posY < y);
		assertEquals(6, world.player.posY >> 20);
		assertEquals(0, world.player.speed);
	}

	@Test
	public void mission_gates_go_in_route_order_and_checkpoints_in_any_order() throws Exception {
		GameController game = Emulator.atMenu();
		GameState world = Emulator.race(game, 0, 0, 1);
		// In mode 0 only the next route gate counts, so standing on route gate 1 first gives
		// nothing.
		onGate(world.player, 1);
		world.advance(10);
		assertEquals(0, world.player.progress);
		onGate(world.player, 0);
		world.advance(10);
		assertEquals(1, world.player.progress);
		assertEquals(0, Level.gateFlags[Level.gateOrder[0]]);
		assertEquals(Level.gateOrder[1], Level.currentGate);

		world = Emulator.race(game, 2, 0, 0);
		assertEquals(0, Level.gateMode);
		onGate(world.player, 3);
		world.advance(10);
		assertEquals(1, world.player.progress);
		assertEquals(0, Level.gateFlags[Level.gateOrder[3]]);
		// Route gate 0 is still open, so currentGate stays on it after gate 3 is taken out of
		// order.
		assertEquals(Level.gateOrder[0], Level.currentGate);
	}

	@Test
	public void the_clock_counts_down_or_up_by_mode_and_bonuses_move_it_their_way() throws Exception {
		GameController game = Emulator.atMenu();
		GameState world = Emulator.race(game, 1, 0, 0);
		int start = world.timeLeft;
		world.advance(100);
		assertEquals(start - 100, world.timeLeft);
		int bonus = 0;
		while (world.map.tiles[bonus] < 47) {
			bonus++;
		}
		// The first bonus in row-major order: column bonus % 48 and row bonus / 48 shifted into
		// 16.16 tiles, plus 8 pixels to its centre; e.g. index 100 is column 4, row 2, the point
		// (72, 40).
		world.player.posX = (bonus % 48 << 20) + (8 << 16);
		world.player.posY = (bonus / 48 << 20) + (8 << 16);
		world.advance(100);
		assertTrue(world.score > 0);
		assertEquals(start - 200 + world.score, world.timeLeft);
		assertTrue(world.map.tiles[bonus] < 47);

		world = Emulator.race(game, 3, 0, 0);
		assertEquals(0, world.timeLeft);
		world.advance(100);
		assertEquals(100, world.timeLeft);
		world.player.posX = (bonus % 48 << 20) + (8 << 16);
		world.player.posY = (bonus / 48 << 20) + (8 << 16);
		world.advance(100);
		assertTrue(world.score < 0);
		assertTrue(MapRenderer.message.startsWith("-"));
	}

	@Test
	public void running_out_of_time_loses() throws Exception {
		GameController game = Emulator.atMenu();
		for (int mode = 0; mode < 3; mode++) {
			GameState world = Emulator.race(game, mode, 0, 0);
			// At most 2000 ticks of 100 ms. Mode 0 counts up and stops once it reaches track 0's
			// limit, 65000 ms; modes 1 and 2 stop at 0.
			for (int i = 0; i < 2000 && world.phase == 1; i++) {
				world.advance(100);
			}
			assertEquals(3, world.phase);
			assertEquals(mode == 0 ? 65000 : 0, world.timeLeft);
		}
	}

	@Test
	public void taking_every_checkpoint_wins_and_keeps_only_a_faster_time() throws Exception {
		GameController game = Emulator.atMenu();
		GameState world = Emulator.race(game, 2, 0, 0);
		// 18000 stands for a slower earlier record. The win takes 100 ms plus 10 ms a gate, stored
		// as 18, so 180 ms over track 0's 8 gates.
		SaveData.durations[1][0] = 18000;
		world.advance(100);
		takeAllGates(world);
		assertEquals(2, world.phase);
		assertSame(world.player, world.ranking[0]);
		assertEquals(18, SaveData.durations[1][0]);

		world = Emulator.race(game, 2, 0, 0);
		// This win takes 400 ms longer, so 58 does not replace 18.
		world.advance(500);
		takeAllGates(world);
		assertEquals(2, world.phase);
		assertEquals(18, SaveData.durations[1][0]);
	}

	@Test
	public void an_opponent_at_the_finish_first_loses_the_race() throws Exception {
		GameState world = Emulator.race(Emulator.atMenu(), 3, 0, 0);
		Entry entry = SaveData.entries[1];
		// One gate short and standing on the last gate, the entry reaches it in its own drive
		// step, which gives progress gateCount, beats the player and ranks it first.
		entry.nextCheckpoint = Level.gateCount - 1;
		entry.progress = Level.gateCount - 1;
		onGate(entry, Level.gateCount - 1);
		world.advance(10);
		assertEquals(3, world.phase);
		assertSame(entry, world.ranking[0]);
		assertSame(world.player, world.ranking[1]);
	}

	@Test
	public void opponents_drive_the_gate_route() throws Exception {
		GameState world = Emulator.race(Emulator.atMenu(), 3, 0, 0);
		for (int i = 0; i < 300; i++) {
			world.advance(100);
		}
		for (int i = 0; i < 3; i++) {
			assertTrue(SaveData.entries[i].progress > 0);
		}
	}

	@Test
	public void traffic_drives_and_a_car_hit_spins_away() throws Exception {
		GameState world = Emulator.race(Emulator.atMenu(), 3, 0, 0);
		Roamer car = null;
		// Cars start inactive and are respawned by moveTraffic; up to 30 ticks are allowed for one
		// to become active.
		for (int i = 0; car == null && i < 30; i++) {
			world.advance(100);
			for (int j = 0; j < 3; j++) {
				if (world.traffic[j].active) {
					car = world.traffic[j];
				}
			}
		}
		int x = car.posX;
		int y = car.posY;
		for (int i = 0; i < 20 && car.active; i++) {
			world.advance(100);
		}
		assertTrue(car.posX != x || car.posY != y);

		car.active = true;
		// Mode 1 is not the spinning mode 3, so the next tick runs the 12 pixel hit test against
		// the player.
		car.mode = 1;
		car.tileX = (short) (world.player.posX >> 20);
		car.tileY = (short) (world.player.posY >> 20);
		car.stepAccum = 0;
		// 1 << 20 is 16 pixels a second; the hit halves it to at most 1 << 19.
		world.player.speed = 1 << 20;
		world.advance(10);
		assertEquals(3, car.mode);
		assertTrue(world.marker.visible);
		assertTrue(world.player.speed <= 1 << 19);
	}

	@Test
	public void pause_menu_resumes_restarts_and_quits() throws Exception {
		GameController game = Emulator.atMenu();
		GameState world = Emulator.race(game, 2, 0, 0);
		Emulator.press(game, '*');
		assertEquals(4, world.phase);
		Emulator.press(game, '5');
		assertEquals(1, world.phase);

		// resumeFromPause brings back the pause screen, as startApp does after a system pause; '8'
		// then '5' picks Restart, which goes back to loading in state 6.
		game.resumeFromPause();
		assertEquals(4, world.phase);
		Emulator.press(game, '8');
		Emulator.press(game, '5');
		assertEquals(6, SaveData.state);

		world = Emulator.race(game, 2, 0, 0);
		Emulator.press(game, '*');
		// '2' from the first item reaches Quit, the last, and choosing it leads to the menu in
		// state 4.
		Emulator.press(game, '2');
		Emulator.press(game, '5');
		assertEquals(4, SaveData.state);
	}

	@Test
	public void a_mission_win_shows_the_unlock_notice_then_the_debrief() throws Exception {
		GameController game = Emulator.atMenu();
		firstStart();
		SaveData.flags[1][0] = 2;
		GameState world = Emulator.race(game, 1, 1, 0);
		takeAllGates(world);
		assertEquals(2, world.phase);
		// Zeroing resultDelay skips the 1500 ms wait, so the next frame leaves the race screen.
		world.resultDelay = 0;
		Emulator.step(game, 1);
		Emulator.press(game, '5');
		assertEquals(18, SaveData.state);
		// Text 60 is the new car notice; the win also sets SaveData.flags[1][1] to 2 and unlocks
		// entry 1.
		assertEquals(60, game.screen.noticeText);
		assertEquals(2, SaveData.flags[1][1]);
		assertFalse(SaveData.locked[1]);
		Emulator.press(game, '5');
		assertEquals(17, SaveData.state);
		assertEquals(2, world.phase);
		Emulator.press(game, '5');
		assertEquals(7, SaveData.state);
		assertNotEquals(2, world.phase);
	}
}
