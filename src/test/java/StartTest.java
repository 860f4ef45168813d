import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job A: start-up and loading to the main menu. */
@RunWith(Phone.class)
public class StartTest {
	@Test
	public void startsAtTheLanguageMenuThenLoadsTheMainMenu() throws Exception {
		Game.screen().showNotify();
		if (Game.page() != 62 && Game.page() != 63 && Game.page() != 74 && Game.page() != 87) {
			// another test class ran first: start over from the first page
			GameScreen.screenCache.setKey(62, GameScreen.currentState);
		}
		Game.until(87, 50);
		assertTrue("the save record exists", GameScreen.readSaveRecord());
		assertEquals(103, GameScreen.settings[0]);
		Game.press(Game.FIRE);
		Game.until(71, 5);
		Game.until(76, 200);
		assertTrue(GameScreen.strings[10].length() > 0);
	}
}
