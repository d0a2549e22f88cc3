package app.map;

import game.mm3.mobiles.nokia3510.Keys;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator's headless device, in memory record store, and a game on it that
 * the tests step as GameMIDlet does.
 */
public final class Emulator extends MIDlet {
	private static Display display;
	private static Image screen;

	protected void startApp() {
		display = Display.getDisplay(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static synchronized Display display() throws InterruptedException {
		if (display == null) {
			Headless.main(new String[] {"--appclassloader", "system", Emulator.class.getName()});
			for (int i = 0; i < 100 && display == null; i++) {
				Thread.sleep(50);
			}
		}

		screen = Image.createImage(176, 220);
		return display;
	}

	/** A new game at rank 0, once its screen is shown. */
	static GameController newGame() throws InterruptedException {
		SaveData.rank = 0;
		SaveData.lapCount = 0;
		GameController controller = new GameController(display());
		for (int i = 0; i < 100 && !controller.screen.isShown(); i++) {
			Thread.sleep(20);
		}

		return controller;
	}

	/** Steps as GameMIDlet does, then paints once more here, so that a fault in drawing fails. */
	static void step(GameController controller, int times) {
		for (int i = 0; i < times; i++) {
			GameMIDlet.step(controller);
			controller.screen.paint(screen.getGraphics());
		}
	}

	static void press(GameController controller, int key) {
		Keys.press(controller, key);
		step(controller, 1);
	}
}
