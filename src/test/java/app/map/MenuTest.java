/*
 * Drives the game's menus through Emulator key presses and checks the results in the static fields
 * of SaveData, SoundCanvas and the GameState. Each test starts from Emulator.atMenu() at state 4
 * and follows a key sequence through menu indices and state numbers. The last test calls
 * SaveData.advanceState directly to check how wins change flags and locked. Since that data is
 * static, a test that alters it puts the values it needs in place first.
 */
package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bto.sh.TextField;
import game.sound.mobiles.nokia3510.SoundCanvas;
import org.junit.Test;

public class MenuTest {
	/**
	 * Key code used to go back, and on the main menu to open the exit prompt.
	 */
	private static final int BACK = -7;

	/**
	 * A count of zero presses nothing, which entry 0 of the loop below relies on.
	 */
	private static void pressTimes(GameController game, int key, int times) {
		for (int i = 0; i < times; i++) {
			Emulator.press(game, key);
		}
	}

	@Test
	public void main_menu_wraps_and_leads_to_each_mode_and_screen() throws Exception {
		GameController game = Emulator.atMenu();
		GameState world = Emulator.world(game);
		// From index 0, up wraps to 5 and down from 5 wraps back to 0, so the menu has six
		// entries.
		Emulator.press(game, '2');
		assertEquals(5, SaveData.menuIndex);
		Emulator.press(game, '8');
		assertEquals(0, SaveData.menuIndex);

		// Indexed by menu entry: entries 0 to 2 all open state 7, in modes 1, 3 and 2.
		int[] states = {7, 7, 7, 11, 9, 10};
		int[] modes = {1, 3, 2};
		for (int entry = 0; entry < 6; entry++) {
			// This counts down from the top, so it relies on the index being 0 again after each
			// return to state 4.
			pressTimes(game, '8', entry);
			Emulator.press(game, '5');
			assertEquals(states[entry], SaveData.state);
			if (entry < 3) {
				assertEquals(modes[entry], world.mode);
			}
			// Records (entry 3) is left with select; the others are left with back.
			Emulator.press(game, entry == 3 ? '5' : BACK);
			assertEquals(4, SaveData.state);
		}
	}

	@Test
	public void exit_confirm_returns_on_back_and_quits_on_select() throws Exception {
		GameController game = Emulator.atMenu();
		// Back at the menu opens exit prompt 19; back there returns to 4, and select quits.
		Emulator.press(game, BACK);
		assertEquals(19, SaveData.state);
		Emulator.press(game, BACK);
		assertEquals(4, SaveData.state);
		Emulator.press(game, BACK);
		Emulator.press(game, '5');
		assertTrue(game.isFinished());
	}

	@Test
	public void options_name_and_sound_are_saved_and_loaded_on_the_next_start() throws Exception {
		GameController game = Emulator.atMenu();
		SaveData.playerName = new TextField(4, "NAME");
		SoundCanvas.soundEnabled = true;
		pressTimes(game, '8', 4);
		Emulator.press(game, '5');
		assertEquals(9, SaveData.state);

		// down on the name deletes its last letter, and moves to the sound
		Emulator.press(game, -2);
		assertEquals("NAM", SaveData.playerName.getText());
		assertEquals(1, SaveData.menuIndex);
		// At index 1, '6' turns the sound off.
		Emulator.press(game, '6');
		assertFalse(SoundCanvas.soundEnabled);
		Emulator.press(game, -1);
		// Pressing '2' twice cycles the pending letter from A to B.
		Emulator.press(game, '2');
		Emulator.press(game, '2');
		assertEquals('B', SaveData.playerName.getPendingChar());
		// '3' commits B; with four letters the field is full, so no new letter is started.
		Emulator.press(game, '3');
		assertEquals("NAMB", SaveData.playerName.getText());
		Emulator.press(game, BACK);
		assertEquals(4, SaveData.state);

		// The in-memory values are overwritten so that only a reload can bring back NAMB and the
		// sound off.
		SaveData.playerName = new TextField(4, "X");
		SoundCanvas.soundEnabled = true;
		Emulator.newGame();
		assertEquals("NAMB", SaveData.playerName.getText());
		assertFalse(SoundCanvas.soundEnabled);
		// Sound is switched on again for later tests, as it is static.
		SoundCanvas.soundEnabled = true;
	}

	@Test
	public void options_skip_entry_2_and_an_emptied_name_is_NAME_again() throws Exception {
		GameController game = Emulator.atMenu();
		pressTimes(game, '8', 4);
		Emulator.press(game, '5');
		// Two downs from the name reach index 3, skipping entry 2.
		Emulator.press(game, -2);
		Emulator.press(game, -2);
		assertEquals(3, SaveData.menuIndex);
		Emulator.press(game, -1);
		assertEquals(1, SaveData.menuIndex);

		Emulator.press(game, -1);
		// Leaving a one-letter name empties it, and the empty name is replaced with NAME.
		SaveData.playerName = new TextField(4, "A");
		Emulator.press(game, -1);
		assertEquals("NAME", SaveData.playerName.getText());
	}

	@Test
	public void help_leads_to_about_and_back_to_the_options() throws Exception {
		GameController game = Emulator.atMenu();
		pressTimes(game, '8', 4);
		Emulator.press(game, '5');
		// Index 3 opens help (15, six lines); select goes to about (16), then back to the options
		// (9).
		pressTimes(game, -2, 2);
		Emulator.press(game, '5');
		assertEquals(15, SaveData.state);
		assertEquals(6, game.screen.lineCount);
		Emulator.press(game, '5');
		assertEquals(16, SaveData.state);
		Emulator.press(game, '5');
		assertEquals(9, SaveData.state);
	}

	@Test
	public void records_page_through_both_timed_modes_and_the_totals() throws Exception {
		GameController game = Emulator.atMenu();
		pressTimes(game, '8', 3);
		Emulator.press(game, '5');
		assertEquals(11, SaveData.state);
		assertEquals(15, game.screen.lineCount);
		// '6' pages forward and '4' pages back, and select returns to the menu.
		Emulator.press(game, '6');
		assertEquals(12, SaveData.state);
		Emulator.press(game, '6');
		assertEquals(13, SaveData.state);
		assertEquals(9, game.screen.lineCount);
		Emulator.press(game, '4');
		assertEquals(12, SaveData.state);
		Emulator.press(game, '5');
		assertEquals(4, SaveData.state);
	}

	@Test
	public void credits_load_the_text_and_back_returns_to_the_menu() throws Exception {
		GameController game = Emulator.atMenu();
		pressTimes(game, '8', 5);
		Emulator.press(game, '5');
		assertEquals(10, SaveData.state);
		assertTrue(game.screen.creditCount > 20);
		Emulator.press(game, BACK);
		assertEquals(4, SaveData.state);
	}

	@Test
	public void credit_lines_fit_the_width_and_headings_are_marked() throws Exception {
		Emulator.display();
		// loadLines fills these buffers and returns the count of lines; a highlight entry is true
		// for a heading line.
		String[] lines = new String[170];
		boolean[] highlight = new boolean[170];
		int count = MenuData.loadLines("/res/credits.txt", lines, highlight, 100, 3);
		assertEquals("", lines[0]);
		assertEquals("Game design", lines[3]);
		assertTrue(highlight[3]);
		assertFalse(highlight[4]);
		for (int i = 0; i < count; i++) {
			assertTrue(lines[i], SaveData.plainSmallFont.stringWidth(lines[i]) <= 100);
		}
	}

	@Test
	public void track_board_switches_missions_and_a_locked_track_is_not_chosen() throws Exception {
		GameController game = Emulator.atMenu();
		GameState world = Emulator.world(game);
		// Clearing this flag locks the track the test later moves to and selects.
		SaveData.flags[1][2] = 0;
		Emulator.press(game, '5');
		Emulator.press(game, '6');
		assertEquals(0, world.mode);
		Emulator.press(game, '4');
		assertEquals(1, world.mode);
		pressTimes(game, '8', 2);
		Emulator.press(game, '5');
		assertEquals(7, SaveData.state);
		Emulator.press(game, '2');
		Emulator.press(game, '5');
		// Selecting the locked track leads to state 17 instead of state 7.
		assertEquals(17, SaveData.state);
	}

	@Test
	public void car_choice_takes_only_open_cars() throws Exception {
		GameController game = Emulator.atMenu();
		SaveData.locked[1] = true;
		SaveData.flags[3][0] = 1;
		Emulator.press(game, '8');
		Emulator.press(game, '5');
		Emulator.press(game, '5');
		assertEquals(8, SaveData.state);
		// The second car is locked, so selecting it keeps the car screen open.
		Emulator.press(game, '8');
		Emulator.press(game, '5');
		assertEquals(8, SaveData.state);
		Emulator.press(game, '2');
		Emulator.press(game, '5');
		assertEquals(6, SaveData.state);
		assertEquals(0, Emulator.world(game).player.speedIndex);
	}

	@Test
	public void wins_open_tracks_cars_and_modes() {
		// Copied row by row into the static SaveData.flags, so earlier tests cannot change the
		// outcome.
		byte[][] start = {{0, 0, 0, 0}, {2, 2, 0, 0}, {0, 0, 0, 0}, {1, 1, 0, 0}};
		for (int i = 0; i < 4; i++) {
			System.arraycopy(start[i], 0, SaveData.flags[i], 0, 4);
		}
		SaveData.locked[1] = true;
		// Winning car 1 on track 1 returns 60, unlocks car 1 and sets flags[1][2] to 1.
		assertEquals(60, SaveData.advanceState(1, 1));
		assertFalse(SaveData.locked[1]);
		assertEquals(1, SaveData.flags[1][2]);

		SaveData.flags[1][3] = 2;
		// Winning track 1 entry 3 returns 61 and opens flags[0][0].
		assertEquals(61, SaveData.advanceState(1, 3));
		assertEquals(1, SaveData.flags[0][0]);

		SaveData.flags[0][0] = 2;
		// Winning a cell already at 2 returns -1 and sets the next cell to 1.
		assertEquals(-1, SaveData.advanceState(0, 0));
		assertArrayEquals(new byte[] {2, 1, 0, 0}, SaveData.flags[0]);
	}
}
