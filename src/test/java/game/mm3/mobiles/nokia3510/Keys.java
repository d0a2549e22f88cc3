package game.mm3.mobiles.nokia3510;

import app.map.GameController;

/** Test helper: key presses on the game's screen, as the phone sends them. */
public final class Keys {
	public static void press(GameController controller, int key) {
		controller.screen.keyPressed(key);
		controller.screen.keyReleased(key);
	}

	public static void hold(GameController controller, int key) {
		controller.screen.keyPressed(key);
	}

	public static void release(GameController controller, int key) {
		controller.screen.keyReleased(key);
	}
}
