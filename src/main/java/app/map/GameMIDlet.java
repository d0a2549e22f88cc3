package app.map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: runs the GameController about every 60 ms until it is finished.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	private GameController controller;
	private boolean paused;

	protected final void startApp() {
		if (controller == null) {
			controller = new GameController(Display.getDisplay(this));
			new Thread(this).start();
		} else if (paused) {
			controller.resumeFromPause();
			controller.reset();
		}

		paused = false;
	}

	protected final void pauseApp() {
		paused = true;
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void run() {
		while (!controller.isFinished()) {
			long start = System.currentTimeMillis();
			if (!paused) {
				step(controller);
			}

			try {
				Thread.sleep(Math.max(10L, 60L - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}

		notifyDestroyed();
	}

	/** One tick, then the switch of state that setNextState asked for, then the picture. */
	static final void step(GameController controller) {
		controller.tick();
		if (SaveData.nextState != SaveData.state) {
			controller.onStateExit();
			SaveData.state = SaveData.nextState;
			controller.onStateEnter();
		}

		controller.screen.repaint();
		controller.screen.serviceRepaints();
	}
}
