/*
 * Drives the menus through the same GameScreen the phone runs: keys go in one frame at a time
 * through Game, and the test then reads the page key, the selected row in currentState.step and
 * the settings array. The @Before method restarts the game and confirms the language, so each test
 * begins on the main menu, page 76. The two tests that end the MIDlet need Phone.ended() to hand
 * its context back, so the tests that follow keep playing on the same phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs B-G, P and Q: language, main menu, settings, help and practice, about, high scores, exit, save. */
@RunWith(Phone.class)
public class MenuTest {
	@Before
	public void mainMenu() throws Exception {
		Game.restart();
	}

	/** Choose row n of the main menu (from row 0). */
	static void open(int row) throws Exception {
		// Rows count down from row 0, where restart leaves the selection.
		for (int i = 0; i < row; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		// One more frame after FIRE, so the opened page has run before the caller reads it.
		Game.frame();
	}

	@Test
	public void languageIsChosenAtStartAndInSettings() throws Exception {
		// Sending the current state back to page 62, as restart does, starts over at the language
		// page, 87.
		GameScreen.screenCache.setKey(62, GameScreen.currentState);
		Game.until(87, 50);
		// DOWN on the language page applies the language at once: slot 16 becomes 1 and the
		// strings change before FIRE confirms.
		Game.press(Game.DOWN);
		assertEquals(1, GameScreen.settings[16]);
		assertEquals("Options", GameScreen.strings[11]);
		Game.press(Game.FIRE);
		Game.until(76, 200);
		open(1);
		// Row 2 of the settings page is the language row; RIGHT moves from language 1 to 2, and
		// the two LEFT presses step back past 1.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(2, GameScreen.settings[16]);
		assertEquals("Impostazioni", GameScreen.strings[11]);
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		assertEquals("Settings", GameScreen.strings[11]);
	}

	@Test
	public void mainMenuRowsOpenTheirPagesAndWrap() throws Exception {
		// UP from row 0 wraps to row 5, the last of six rows, and DOWN wraps back to 0.
		Game.press(Game.UP);
		assertEquals(5, GameScreen.currentState.step);
		Game.press(Game.DOWN);
		assertEquals(0, GameScreen.currentState.step);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(76, Game.page());
		int[] pages = { 85, 89, 94, 95 };
		for (int row = 1; row <= 4; row++) {
			Game.restart();
			for (int i = 0; i < row; i++) {
				Game.press(Game.DOWN);
			}
			Game.press(Game.LEFT_SOFT);
			assertEquals(pages[row - 1], Game.page());
		}
	}

	@Test
	public void settingsChangeWithLeftAndRight() throws Exception {
		open(1);
		assertEquals(86, Game.page());
		int difficulty = GameScreen.settings[1];
		Game.press(Game.RIGHT);
		// Difficulty cycles through three values, so RIGHT from 2 gives 0.
		assertEquals((difficulty + 1) % 3, GameScreen.settings[1]);
		Game.press(Game.DOWN);
		// Adding 2 modulo 3 is one step back with wrap: speed 0 becomes 2, and the frame delay
		// must follow as frameDelays[2].
		int speed = (GameScreen.settings[5] + 2) % 3;
		Game.press(Game.LEFT);
		assertEquals(speed, GameScreen.settings[5]);
		assertEquals(GameScreen.frameDelays[speed], GameScreen.frameDelay);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals("row 3 is skipped", 4, GameScreen.currentState.step);
		boolean sound = GameScreen.soundEnabled;
		Game.press(Game.RIGHT);
		assertEquals(!sound, GameScreen.soundEnabled);
		// The second RIGHT toggles sound back, leaving the setting as the test found it.
		Game.press(Game.RIGHT);
		Game.press(Game.DOWN);
		// DOWN from row 4 wraps to row 0.
		assertEquals(0, GameScreen.currentState.step);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(76, Game.page());
		assertEquals(1, GameScreen.currentState.step);
	}

	@Test
	public void helpShowsItsPagesAndPractice() throws Exception {
		open(2);
		assertEquals(90, Game.page());
		Game.press(Game.FIRE);
		Game.frame();
		assertEquals(100, Game.page());
		// The help pages count 0 to 4: five RIGHT presses give 1, 2, 3, 4 and wrap to 0.
		for (int i = 1; i <= 5; i++) {
			Game.press(Game.RIGHT);
			assertEquals(i % 5, GameScreen.currentState.step);
		}
		Game.press(Game.RIGHT_SOFT);
		assertEquals(90, Game.page());
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(88, Game.page());
		Game.frame();
		Game.press(Game.RIGHT_SOFT);
		assertEquals(90, Game.page());
		assertEquals(1, GameScreen.currentState.step);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.until(93, 30);
		CacheNode player = GameScreen.playerActor;
		Game.hold(Game.RIGHT, 5);
		assertTrue(player.posX > 20);
		Game.press(Game.FIRE);
		assertEquals(1, GameScreen.currentState.selection);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(90, Game.page());
		assertEquals("back on the Practice row", 2, GameScreen.currentState.step);
	}

	@Test
	public void practiceFighterTakesHits() throws Exception {
		open(2);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.until(93, 30);
		CacheNode player = GameScreen.playerActor;
		CacheNode dummy = GameScreen.actionDispatcher.getBucket(2);
		// The dummy, first node of bucket 2, stands 16 pixels right of the player at the same
		// depth 45, close enough for the punch on key '3' to land within four frames.
		GameScreen.setPosition(dummy, 140, dummy.posY, 45);
		GameScreen.setPosition(player, 124, player.posY, 45);
		Game.press('3');
		Game.frames(4);
		assertTrue(dummy.health < 30000);
		assertEquals("the dummy never strikes", 32, dummy.attributes & 32);
	}

	@Test
	public void aboutShowsTheVersionOnTwoPages() throws Exception {
		open(3);
		assertEquals(94, Game.page());
		// The version comes from the MIDlet-Version that Phone writes into the JAD.
		assertEquals(Phone.VERSION, GameScreen.getVersion());
		Game.press(Game.RIGHT);
		assertEquals(1, GameScreen.currentState.step);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(76, Game.page());
		assertEquals(3, GameScreen.currentState.step);
	}

	@Test
	public void highScoresAreShownAndLeftWithBack() throws Exception {
		open(4);
		// The high scores page needs one frame more than open() gives.
		Game.frame();
		assertEquals(96, Game.page());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(76, Game.page());
		assertEquals(4, GameScreen.currentState.step);
	}

	@Test
	public void settingsAreSavedAndReadBackOnTheNextStart() throws Exception {
		open(1);
		int speed = (GameScreen.settings[5] + 1) % 3;
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(speed, GameScreen.settings[5]);
		Game.press(Game.RIGHT_SOFT);
		Game.frame();
		GameScreen.instance.hideNotify();
		GameScreen.instance.showNotify();
		// Zeroing after the hide and show means the values seen at the language page can only come
		// from the save record read at start.
		Arrays.fill(GameScreen.settings, 0);
		GameScreen.screenCache.setKey(62, GameScreen.currentState);
		Game.until(87, 50);
		assertEquals(103, GameScreen.settings[0]);
		assertEquals(speed, GameScreen.settings[5]);
	}

	@Test
	public void aLoadErrorStaysUntilFireEndsTheMidlet() throws Exception {
		String banner = GameScreen.imagePaths[9];
		GameScreen.imagePaths[9] = "/missing.png";
		GameScreen.currentState.step = 0;
		GameScreen.screenCache.setKey(80, GameScreen.currentState);
		Game.frames(5);
		// The path is put back before any assertion can fail, so later tests load the real image.
		GameScreen.imagePaths[9] = banner;
		assertEquals(80, Game.page());
		assertFalse(Phone.ended());
		Game.press(Game.FIRE);
		assertTrue(Phone.ended());
		// Clears bit 0x10 of GameScreen.flags, as the exit test does too, before the next test
		// restarts.
		GameScreen.flags &= ~0x10;
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		open(5);
		assertTrue(Phone.ended());
		Arrays.fill(GameScreen.settings, 0);
		// The zeroed settings are refilled from the store, slot 0 back at 103, so leaving through
		// row 5 wrote the record.
		assertTrue(GameScreen.readSaveRecord());
		assertEquals(103, GameScreen.settings[0]);
		GameScreen.flags &= ~0x10;
	}
}
