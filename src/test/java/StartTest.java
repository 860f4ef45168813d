import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartTest {
	@Test
	public void startsAtTheLanguageMenuThenLoadsTheMainMenu() throws Exception {
		Game.until(87, 50);
		Game.press(Game.FIRE);
		Game.until(71, 5);
		Game.until(76, 200);
		assertEquals("Start", GameScreen.strings1[10]);
	}
}
