/*
 * Plays whole games on the phone's GameScreen: keys go in one frame at a time through Game, and
 * state is then read from the page key, the actor nodes in the dispatcher's buckets and the static
 * game fields. The @Before method saves settings with sound on and restarts at the main menu;
 * newGame() then reaches stage 1. Helpers walk the camera on, find enemies in bucket 2 and knock
 * them out by setting health, animation state and page key directly. Tests often jump pages with
 * setKey or set timers, lives and positions by hand to reach a case within a few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs I-O and R: new and saved games, play, pause, stage clear and ending, continue and game over, music. */
@RunWith(Phone.class)
public class PlayTest {
	@Before
	public void mainMenu() throws Exception {
		// sound on, as the saved settings that the start reads
		GameScreen.soundEnabled = true;
		GameScreen.soundOption = 1;
		// A frame runs first because writeSaveRecord writes nothing when no frame has run since
		// its last write.
		Game.frame();
		GameScreen.writeSaveRecord();
		Game.restart();
	}

	/** Start a new game from the main menu with the first fighter; returns when stage 1 is played. */
	static void newGame() throws Exception {
		// Slot 6 at 0 makes FIRE go straight to fighter select, page 98, instead of the page 83
		// question that other values raise.
		GameScreen.settings[6] = 0;
		// no camera left past the stage-1 checkpoint by a test that jumped to another stage
		GameScreen.cameraX = 0;
		Game.press(Game.FIRE);
		Game.frame();
		assertEquals(98, Game.page());
		// The second FIRE takes the fighter in row 0, then the helper waits for play page 68.
		Game.press(Game.FIRE);
		Game.until(68, 80);
		Game.frame();
	}

	/** Bring the player to the right of the view until the camera, following, stops at the section. */
	static void walkOn() throws Exception {
		// The camera starts at -1 to enter the loop; each pass puts the player 140 pixels right of
		// the camera and runs two frames, and the loop ends on the first pass that leaves cameraX
		// unchanged.
		for (int camera = -1; camera != GameScreen.cameraX;) {
			camera = GameScreen.cameraX;
			GameScreen.setX(GameScreen.playerActor, camera + 140);
			Game.frames(2);
		}
	}

	static CacheNode enemy() {
		for (CacheNode node = GameScreen.actionDispatcher.getBucket(2); node != null; node = node.next) {
			// Bucket 2 holds more than enemies, such as the key 46 trap of the stage-three test;
			// only types below 6 count, and null means none is left.
			if (node.actorType < 6) {
				return node;
			}
		}
		return null;
	}

	/** Knock the node down with no health left: it dies when its fall ends. */
	static void knockOut(CacheNode node) {
		node.health = 0;
		node.animState = 14;
		// Page key 19 with health 0 and animation state 14 makes the node fall, and it dies when
		// the fall ends.
		GameScreen.actionDispatcher.setKey(19, node);
	}

	/** Beat every enemy on the field and let them die. */
	static void beatWave() throws Exception {
		// enemy() is asked again after each knockout, so a node still listed after its 15 frames
		// is knocked out again.
		for (CacheNode node = enemy(); node != null; node = enemy()) {
			knockOut(node);
			Game.frames(15);
		}
	}

	static Object music(String field) throws Exception {
		Field music = GameScreen.class.getDeclaredField(field);
		music.setAccessible(true);
		return music.get(null);
	}

	/** The track the music player holds. */
	static int track() throws Exception {
		return ((Integer) music("loadedTrack")).intValue();
	}

	@Test
	public void newGameStartsTheChosenFighterOnStageOne() throws Exception {
		GameScreen.settings[6] = 0;
		Game.press(Game.FIRE);
		Game.frame();
		assertEquals(98, Game.page());
		// RIGHT moves the choice to fighter 1, and FIRE passes through pages 66 and 64 before play
		// begins.
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(66, Game.page());
		Game.until(64, 30);
		Game.until(68, 40);
		Game.frame();
		assertEquals(1, GameScreen.fighter);
		assertEquals(0, GameScreen.stageIndex);
		assertEquals(GameScreen.fighterMaxHealth[1], GameScreen.playerActor.health);
		assertNotNull(enemy());
	}

	@Test
	public void savedGameContinuesAtItsCheckpoint() throws Exception {
		GameScreen.settings[6] = 4;
		Game.press(Game.FIRE);
		Game.frame();
		assertEquals(83, Game.page());
		// With slot 6 at 4 page 83 asks first; its second row loads through page 78 and resumes on
		// stage index 1, where checkpoint row 1 gives the camera x in column 0 and the player's x
		// in column 3.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.until(78, 5);
		Game.until(68, 80);
		assertEquals(1, GameScreen.stageIndex);
		assertEquals(GameScreen.checkpoints[1][0], GameScreen.cameraX);
		assertEquals(GameScreen.checkpoints[1][3], GameScreen.playerActor.posX);
	}

	@Test
	public void startingOverAsksBeforeLosingTheSave() throws Exception {
		GameScreen.settings[6] = 1;
		Game.press(Game.FIRE);
		Game.frame();
		// FIRE on row 0 of page 83 does not start over at once: it stays on the page with
		// selection 2, and only the next FIRE reaches fighter select.
		Game.press(Game.FIRE);
		assertEquals(83, Game.page());
		assertEquals(2, GameScreen.currentState.selection);
		Game.press(Game.FIRE);
		Game.frame();
		assertEquals(98, Game.page());
	}

	@Test
	public void playerWalksAndHitsLowerHealthAndRaiseTheScore() throws Exception {
		newGame();
		CacheNode player = GameScreen.playerActor;
		int x = player.posX;
		Game.hold(Game.RIGHT, 5);
		assertTrue(player.posX > x);
		int z = player.posZ;
		Game.hold(Game.UP, 3);
		assertTrue(player.posZ > z);
		CacheNode foe = enemy();
		// Bit 32 keeps the foe from striking during the punch; clearing it lets the enemies'
		// attacks land within 300 frames.
		foe.attributes |= 32;
		// The foe stands 16 pixels right at the player's depth, and facing 0 turns the player
		// toward it.
		GameScreen.setPosition(foe, player.posX + 16, foe.posY, player.posZ);
		player.facing = 0;
		int health = foe.health;
		Game.press('3');
		Game.frames(3);
		assertTrue(foe.health < health);
		assertTrue(GameScreen.score > 0);
		foe.attributes &= ~32;
		health = player.health;
		for (int i = 0; i < 300 && player.health == health; i++) {
			Game.frame();
		}
		assertTrue("the enemies strike back", player.health < health);
	}

	@Test
	public void aStunnedFoeIsGrabbedKneedAndThrown() throws Exception {
		newGame();
		CacheNode player = GameScreen.playerActor;
		CacheNode foe = enemy();
		// Every other enemy is knocked out and given 15 frames to die, so only this foe is left to
		// grab.
		for (CacheNode other = foe.next; other != null; other = other.next) {
			knockOut(other);
		}
		Game.frames(15);
		for (CacheNode item = GameScreen.actionDispatcher.getBucket(4); item != null; item = item.next) {
			// Each item in bucket 4 gets bit 0x100, which the item test skips when it looks for a
			// knife to take, so key '3' punches here instead of picking one up.
			item.statusFlags |= 0x100;
		}
		foe.attributes |= 32;
		foe.inputMask = 0;
		GameScreen.setPosition(foe, 110, foe.posY, 30);
		GameScreen.setPosition(player, 94, player.posY, 30);
		// The foe faces the player, who stands 16 pixels to its left at depth 30.
		foe.facing = 1;
		player.facing = 0;
		for (int i = 0; i < 2; i++) {
			Game.press('3');
			Game.frames(3);
		}
		Game.frames(6);
		assertEquals("two punches stun", 0x10, foe.statusFlags & 0x10);
		// From 14 pixels left, RIGHT walks into the stunned foe and the player takes page key 24;
		// seven frames pass before the knee on key '6'.
		GameScreen.setX(player, foe.posX - 14);
		Game.press(Game.RIGHT);
		assertEquals(24, player.key);
		Game.frames(7);
		int health = foe.health;
		Game.press('6');
		Game.frames(4);
		assertTrue("the knee hurts", foe.health < health);
		Game.frames(4);
		int score = GameScreen.score;
		Game.press('3');
		// The throw shows at once as page key 17 on the foe, and the score rises once it lands.
		assertEquals(17, foe.key);
		Game.frames(8);
		assertTrue("the throw scores", GameScreen.score > score);
	}

	@Test
	public void itemsArePickedUpAndThrown() throws Exception {
		newGame();
		beatWave();
		CacheNode player = GameScreen.playerActor;
		CacheNode knife = GameScreen.actionDispatcher.getBucket(4);
		// The first free knife: key 41, carryType 0 and no bit 0x100.
		while (knife.key != 41 || knife.carryType != 0 || (knife.statusFlags & 0x100) != 0) {
			knife = knife.next;
		}
		GameScreen.setPosition(player, knife.posX, player.posY, knife.posZ);
		Game.press('3');
		assertSame(knife, player.heldActor);
		Game.frames(4);
		Game.press('3');
		Game.frames(2);
		assertNull(player.heldActor);
		// After the throw the knife runs page key 42 and the player's hands are empty.
		assertEquals("the knife flies", 42, knife.key);
	}

	@Test
	public void stageThreeTrapsStrikeThePlayer() throws Exception {
		newGame();
		GameScreen.actionDispatcher.freeAll();
		GameScreen.currentState.step = 0;
		GameScreen.screenCache.setKey(79, GameScreen.currentState);
		Game.until(68, 80);
		Game.frame();
		beatWave();
		walkOn();
		CacheNode player = GameScreen.playerActor;
		CacheNode trap = GameScreen.actionDispatcher.getBucket(2);
		while (trap.key != 46) {
			trap = trap.next;
		}
		// Page key 1, animation state 0 and no status flags put the player back in the state the
		// timer test sees after a life is lost, before it stands 60 pixels right of the trap on
		// the floor.
		GameScreen.actionDispatcher.setKey(1, player);
		player.animState = 0;
		player.statusFlags = 0;
		GameScreen.setPosition(player, trap.posX + 60, GameScreen.floorY, trap.posZ);
		int health = player.health;
		Game.frames(10);
		assertTrue(player.health < health);
	}

	@Test
	public void theCameraMovesOnOnceTheWaveIsBeaten() throws Exception {
		newGame();
		// Column 2 of bounds row 0 minus the view width is where the camera stops until the wave
		// is beaten; two walks reach it.
		int right = GameScreen.currentLevel.levelBounds[0][2] - GameScreen.viewWidth;
		walkOn();
		walkOn();
		assertEquals(right, GameScreen.cameraX);
		beatWave();
		// Beating the wave moves on to section 1 and frees the camera.
		assertEquals(1, GameScreen.sectionIndex);
		walkOn();
		assertTrue(GameScreen.cameraX > right);
	}

	@Test
	public void theTimerRunningOutKillsThePlayer() throws Exception {
		newGame();
		int lives = GameScreen.lives;
		GameScreen.timeLeft = 2;
		// Two ticks run out within three frames and the player turns to page key 32; forty frames
		// later a life is gone and the player is back on key 1.
		Game.frames(3);
		assertEquals(32, GameScreen.playerActor.key);
		Game.frames(40);
		assertEquals(lives - 1, GameScreen.lives);
		assertEquals(1, GameScreen.playerActor.key);
	}

	@Test
	public void pauseTogglesSoundResumesAndQuits() throws Exception {
		newGame();
		Game.press(Game.LEFT_SOFT);
		assertEquals(70, Game.page());
		Game.press(Game.LEFT);
		assertTrue(!GameScreen.soundEnabled);
		Game.press(Game.FIRE);
		assertEquals(68, Game.page());
		GameScreen.instance.hideNotify();
		GameScreen.instance.showNotify();
		// A hide and show during play lands on the pause page, 70, even after FIRE resumed.
		assertEquals("an interruption pauses", 70, Game.page());
		Game.press(Game.FIRE);
		GameScreen.score = 12345;
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// From pause, DOWN and FIRE reach page 84, and UP then FIRE leaves for page 71.
		assertEquals(84, Game.page());
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(71, Game.page());
		// The 12345 score must be ranked into the table in slots 10 to 14; ranks 0, 1 and 4 are
		// all accepted, as other tests leave different scores there.
		assertTrue(java.util.Arrays.toString(GameScreen.settings), GameScreen.settings[10] == 12345
				|| GameScreen.settings[11] == 12345 || GameScreen.settings[14] == 12345);
	}

	@Test
	public void beatingTheBossClearsTheStageAndLoadsTheNext() throws Exception {
		newGame();
		GameScreen.score = 0;
		GameScreen.storeProgress();
		// Sections are beaten and walked on until section 2 has an enemy on the field.
		while (GameScreen.sectionIndex < 2 || enemy() == null) {
			beatWave();
			walkOn();
		}
		CacheNode boss = enemy();
		// Other enemies are knocked out until the first one left carries bit 16.
		while ((boss.attributes & 16) == 0) {
			knockOut(boss);
			Game.frames(15);
			boss = enemy();
		}
		// Track 10 plays while that enemy is on the field, track 11 on clear page 65 and track 8
		// once the next stage plays.
		assertEquals(10, GameScreen.musicTrack);
		knockOut(boss);
		Game.until(65, 20);
		assertEquals(11, track());
		Game.press(Game.FIRE);
		Game.until(78, 10);
		// The score was set to 0 and knockOut scores nothing, so after the clear it equals the
		// stage 0 bonus exactly; slot 6 now holds 1.
		assertEquals(GameScreen.stageClearBonuses[0], GameScreen.score);
		assertEquals(1, GameScreen.settings[6]);
		Game.until(68, 80);
		assertEquals(8, track());
	}

	@Test
	public void theLastStageEndsWithTheEndingAndTheScores() throws Exception {
		newGame();
		GameScreen.stageIndex = 2;
		GameScreen.score = 50000;
		// Stage index 2 with page 65 leads to pages 102 and 103, four FIRE presses, then page 81.
		GameScreen.screenCache.setKey(65, GameScreen.currentState);
		GameScreen.currentState.step = 0;
		Game.press(Game.FIRE);
		Game.until(102, 10);
		Game.until(103, 10);
		for (int i = 0; i < 4; i++) {
			Game.frames(5);
			Game.press(Game.FIRE);
		}
		Game.until(81, 60);
		assertEquals(0, GameScreen.settings[6]);
		// Finishing clears slot 6 and sets bit 0 of slot 15.
		assertEquals(1, GameScreen.settings[15] & 1);
		Game.frames(6);
		Game.press(Game.FIRE);
		assertEquals(96, Game.page());
		// The 50000 score is 60000 when ranked, and it takes the first slot.
		assertEquals(60000, GameScreen.settings[10]);
		Game.press(Game.FIRE);
		assertEquals(71, Game.page());
	}

	@Test
	public void losingAllLivesOffersContinuesThenGameOver() throws Exception {
		newGame();
		GameScreen.lives = 0;
		GameScreen.timeLeft = 2;
		// With no lives left the timer's end brings the continue page, 69.
		Game.until(69, 60);
		Game.press(Game.DOWN);
		// Yes taken on the countdown's last frame
		GameScreen.currentState.step = 1;
		Game.press(Game.FIRE);
		assertEquals(68, Game.page());
		assertEquals(1, GameScreen.continuesLeft);
		assertEquals(2, GameScreen.lives);
		// The save holds the continue spent and the lives it gave.
		assertEquals(1, GameScreen.settings[8]);
		assertEquals(2, GameScreen.settings[9]);
		Game.frames(5);
		// With no continues left the same end goes through pages 80 and 81 to 71.
		GameScreen.continuesLeft = 0;
		GameScreen.lives = 0;
		GameScreen.timeLeft = 2;
		Game.until(80, 60);
		Game.until(81, 5);
		Game.frames(6);
		Game.press(Game.FIRE);
		Game.until(71, 5);
	}

	@Test
	public void musicFollowsTheScreensAndSoundOffKeepsSilent() throws Exception {
		// The menu holds track 6 and a new stage track 7.
		assertEquals(6, track());
		newGame();
		assertEquals(7, track());
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		// With sound turned off from pause, a request for track 10 after release creates no MIDI
		// player.
		GameScreen.releaseMusic();
		GameScreen.requestMusic(10, true);
		assertNull(music("midiPlayer"));
	}
}
