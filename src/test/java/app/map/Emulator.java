package app.map;

import game.mm3.mobiles.nokia3510.Keys;
import game.sound.mobiles.nokia3510.SoundCanvas;
import java.lang.reflect.Field;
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

	/** A new game at state 0, with the sound slots of a new start, once its screen is shown. */
	static GameController newGame() throws Exception {
		Field sounds = SoundCanvas.class.getDeclaredField("soundCount");
		sounds.setAccessible(true);
		sounds.setInt(null, 0);
		SaveData.state = 0;
		SaveData.nextState = 0;
		GameController controller = new GameController(display());
		for (int i = 0; i < 100 && !controller.screen.isShown(); i++) {
			Thread.sleep(20);
		}

		return controller;
	}

	/** A new game, taken past the intro, splash, message and title screens by key 5. */
	static GameController atMenu() throws Exception {
		GameController controller = newGame();
		for (int i = 0; i < 20 && SaveData.state != 4; i++) {
			press(controller, '5');
			step(controller, 1);
		}

		return controller;
	}

	static GameState world(GameController controller) throws Exception {
		Field field = GameController.class.getDeclaredField("world");
		field.setAccessible(true);
		return (GameState) field.get(controller);
	}

	/**
	 * From the menu: loads the track as the track board and car choice ask for it (state 6), then
	 * key 5 on the briefing starts the count-down, which is cut short.
	 */
	static GameState race(GameController controller, int mode, int track, int car) throws Exception {
		GameState world = world(controller);
		world.record((byte) mode, (byte) track);
		world.record((byte) car);
		SaveData.selectedTrack = track;
		SaveData.nextState = 6;
		step(controller, 6);
		press(controller, '5');
		world.startTime -= 4000L;
		step(controller, 1);
		return world;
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
