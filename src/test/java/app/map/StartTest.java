/*
 * Checks the opening sequence: one step reaches state 1, then a select reaches 2. Four more
 * selects and a step reach 3, then select reaches 21 and a final select the menu, 4.
 */
package app.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void intro_splash_message_and_title_lead_to_the_main_menu() throws Exception {
		GameController game = Emulator.newGame();
		Emulator.step(game, 1);
		assertEquals(1, SaveData.state);
		Emulator.press(game, '5');
		assertEquals(2, SaveData.state);
		for (int i = 0; i < 4; i++) {
			Emulator.press(game, '5');
		}
		Emulator.step(game, 1);
		assertEquals(3, SaveData.state);
		Emulator.press(game, '5');
		assertEquals(21, SaveData.state);
		Emulator.press(game, '5');
		assertEquals(4, SaveData.state);
	}
}
