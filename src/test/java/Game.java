import java.lang.reflect.Field;


/**
 * Drives the game on the phone (loaded with the tests by the MIDlet class loader): the emulator's
 * event thread is stopped, and each frame is run through GameScreen.run() and keys through
 * keyPressed/keyReleased, as the phone would.
 */
class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static boolean driving;

	/** Take the frame loop over from the emulator's event thread. */
	static synchronized GameScreen screen() throws Exception {
		for (int i = 0; GameScreen.instance == null && i < 200; i++) {
			Thread.sleep(50);
		}
		if (!driving) {
			driving = true;
			Field field = GameScreen.class.getDeclaredField("display");
			field.setAccessible(true);
			Phone.takeOver(field.get(null));
			synchronized (GameScreen.instance) {
				GameScreen.instance.showNotify();
			}
		}
		return GameScreen.instance;
	}

	/** One frame: run() yields once to the event queue, then draws. */
	static void frame() throws Exception {
		GameScreen screen = screen();
		for (int i = 0; i < 2; i++) {
			GameScreen.frameBase = -1;
			screen.run();
		}
		String failure = Phone.failure();
		if (failure != null) {
			throw new AssertionError(failure);
		}
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	static int page() {
		return GameScreen.currentState.key;
	}

	/** Press a key for one frame. */
	static void press(int key) throws Exception {
		screen().keyPressed(key);
		frame();
		screen().keyReleased(key);
	}

	static void hold(int key, int frames) throws Exception {
		screen().keyPressed(key);
		frames(frames);
		screen().keyReleased(key);
	}

	/** Run frames until the page is shown; fail after max frames. */
	static void until(int page, int max) throws Exception {
		for (int i = 0; page() != page; i++) {
			if (i == max) {
				throw new AssertionError("page " + page + " not reached; at page " + page());
			}
			frame();
		}
	}

	/** Start the game again from its first page and confirm the language: the main menu. */
	static void restart() throws Exception {
		screen().showNotify();
		GameScreen.keysPressed = 0;
		GameScreen.actionDispatcher.freeAll();
		GameScreen.currentState.step = 0;
		GameScreen.screenCache.setKey(62, GameScreen.currentState);
		until(87, 50);
		press(FIRE);
		until(76, 200);
	}
}
