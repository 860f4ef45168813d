/*
 * Checks the rules under the menus and play one at a time, mostly by calling GameScreen, PageCache
 * and TileScroller directly instead of through keys. The hit test frees the cache and builds its
 * own fighters with fixed boxes, queues attackers and victims by hand and resolves collisions, so
 * its numbers follow from those boxes alone. Tests that change settings copy the array first and
 * put it back at the end, as later tests read the same static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on: the page cache, the save record, scripts, hits, spawning and scoring. */
@RunWith(Phone.class)
public class RulesTest {
	/** Stage 1 with its first wave on the field and every fighter held still. */
	static void stage() throws Exception {
		// The same path as a new game: slot 6 at 0, FIRE twice, then wait for play page 68.
		Game.restart();
		GameScreen.settings[6] = 0;
		Game.press(Game.FIRE);
		Game.frame();
		Game.press(Game.FIRE);
		Game.until(68, 80);
		Game.frame();
	}

	static CacheNode fighter(int x, int z, int group) {
		// Key 33 in bucket 2, on the floor at x and depth z. Read as offset and extent, the body
		// spans x-10 to x+10, 40 pixels up, and z-5 to z+5; at x 50 it covers 40 to 60.
		CacheNode node = GameScreen.actionDispatcher.allocate(33, 2);
		GameScreen.setPosition(node, x, GameScreen.floorY, z);
		node.group = group;
		node.leftSpan = -10;
		node.widthSpan = 20;
		node.topSpan = -40;
		node.heightSpan = 40;
		node.backSpan = -5;
		node.depthSpan = 10;
		node.health = 20;
		node.animFlags = 8;
		return node;
	}

	static void punch(CacheNode attacker) {
		// animFlags 4 marks an attack frame; the reach, offset and extent again, runs x+4 to x+26
		// and z-6 to z+6, so from 50 at depth 20 it covers 54 to 76 and 14 to 26.
		attacker.animFlags = 4;
		attacker.leftReach = 4;
		attacker.widthReach = 22;
		attacker.topReach = -40;
		attacker.heightReach = 14;
		attacker.backReach = -6;
		attacker.depthReach = 12;
		attacker.reactionIndex = 1;
		attacker.attackIndex = 0;
	}

	@Test
	public void pageCacheAllocatesFromItsPoolAndEvictsMarkedNodes() throws Exception {
		Game.screen();
		// A cache of two nodes, so a third allocate gets null.
		PageCache cache = new PageCache(GameScreen.instance, 2, 2);
		CacheNode first = cache.allocate(33, 0);
		CacheNode second = cache.allocate(33, 1);
		assertNull("the pool holds two nodes", cache.allocate(33, 1));
		assertTrue(cache.isBucketUsed(1));
		assertFalse(cache.isBucketUsed(2));
		cache.markForEviction(second);
		cache.evictMarkedAndUpdate();
		assertSame(first, cache.getBucket(0));
		assertNull(cache.getBucket(1));
		assertEquals("an evicted node is cleared", 0, second.key);
		cache.setKey(34, first);
		assertEquals(34, cache.getBucket(0).key);
		cache.freeAll();
		assertFalse(cache.isBucketUsed(0));
		assertTrue(cache.allocate(33, 0) != null && cache.allocate(33, 1) != null);
	}

	@Test
	public void saveRecordIsWrittenOnceAFrameRanAndReadBackLittleEndian() throws Exception {
		Game.frame();
		int[] saved = GameScreen.settings.clone();
		// Four different bytes, so a record read back in the wrong byte order could not match.
		GameScreen.settings[12] = 0x01020304;
		assertTrue(GameScreen.writeSaveRecord());
		assertFalse("no frame since the last write", GameScreen.writeSaveRecord());
		Arrays.fill(GameScreen.settings, 0);
		assertTrue(GameScreen.readSaveRecord());
		assertEquals(0x01020304, GameScreen.settings[12]);
		assertEquals(103, GameScreen.settings[0]);
		// A record of another size is refused, and the store is closed again: it can be deleted.
		RecordStore store = RecordStore.openRecordStore("ddsav", false);
		store.setRecord(1, new byte[4], 0, 4);
		store.closeRecordStore();
		assertFalse(GameScreen.readSaveRecord());
		// deleteRecordStore throws for a store still open, so reaching the end shows
		// readSaveRecord closed it.
		RecordStore.deleteRecordStore("ddsav");
		System.arraycopy(saved, 0, GameScreen.settings, 0, saved.length);
		// A frame runs before the restored settings are written, since writeSaveRecord refuses a
		// second write without one.
		Game.frame();
		GameScreen.writeSaveRecord();
	}

	@Test
	public void aFullyDirtyRowIsPaintedAfterAPartlyDirtyOne() throws Exception {
		stage();
		Image view = Image.createImage(160, 140);
		Graphics g = view.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 160, 140);
		Arrays.fill(TileScroller.columnDirty, 0);
		// the top row dirty in its first column only, the row below it in all
		TileScroller.columnDirty[13] = 1;
		TileScroller.columnDirty[12] = 268435455;
		GameScreen.currentLevel.paint(GameScreen.cameraX, g, 0, 0);
		int[] pixel = new int[1];
		// Only the fully dirty row can have painted x 100, which lies past the first column, over
		// the fill colour.
		view.getRGB(pixel, 0, 1, 100, 15, 1, 1);
		assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xffffff) != 0x123456);
	}

	@Test
	public void scriptsRunFrameByFrameAndFlagTheirEnd() throws Exception {
		stage();
		CacheNode player = GameScreen.playerActor;
		player.animState = 3;
		GameScreen.actionDispatcher.setKey(3, player);
		GameScreen.stepAnimation(true, player);
		assertEquals("a new state starts at once", 8, player.animFlags);
		int[] flags = new int[8];
		for (int i = 0; i < flags.length; i++) {
			GameScreen.stepAnimation(true, player);
			flags[i] = player.animFlags;
		}
		// Bit 4 is on for the second and third frames, and bit 1 from the seventh, when the script
		// has ended; stepping with false keeps 9.
		assertEquals("each frame waits its count", "[8, 12, 12, 8, 8, 8, 9, 9]", Arrays.toString(flags));
		assertTrue("the attack frame loads its reach", player.widthReach > 0);
		GameScreen.stepAnimation(false, player);
		assertEquals(9, player.animFlags);
	}

	@Test
	public void hitsLandOnOtherGroupsOnceAndDealScaledDamage() throws Exception {
		stage();
		GameScreen.actionDispatcher.freeAll();
		CacheNode attacker = fighter(50, 20, 1);
		// The victim at 66, depth 22 spans 56 to 76 and 17 to 27, overlapping the reach; the
		// friend at 64, depth 18 overlaps too but shares group 1.
		CacheNode victim = fighter(66, 22, 0);
		CacheNode friend = fighter(64, 18, 1);
		punch(attacker);
		GameScreen.score = 0;
		// Two rounds with the same attacker, so the victim must lose health only once.
		for (int round = 0; round < 2; round++) {
			GameScreen.clearQueues();
			GameScreen.queueAttacker(attacker);
			GameScreen.queueVictim(victim);
			GameScreen.queueVictim(friend);
			GameScreen.resolveCollisions();
		}
		// The attack's base value times the fighter's factor at the current damage level, divided
		// by 16 through the shift.
		int damage = GameScreen.attackTable[0][0] * GameScreen.damageTable[GameScreen.fighter << 1][GameScreen.damageLevel] >> 4;
		assertEquals("one hit only", 20 - damage, victim.health);
		assertEquals(damage, victim.lostHealth);
		assertEquals(12, victim.key);
		assertEquals("no hit on the same group", 20, friend.health);
		// Group 1 is the side that spawned enemies take, so its hits add no score.
		assertEquals("enemy hits score nothing", 0, GameScreen.score);
		// At depth 40 the body spans 35 to 45, past the reach's 26.
		CacheNode far = fighter(66, 40, 0);
		GameScreen.clearQueues();
		attacker.hitBy = null;
		GameScreen.queueAttacker(attacker);
		GameScreen.queueVictim(far);
		GameScreen.resolveCollisions();
		assertEquals("out of reach in depth", 20, far.health);
	}

	@Test
	public void eventRowsSpawnWhenTheViewReachesThem() throws Exception {
		stage();
		GameScreen.actionDispatcher.freeAll();
		// Row 0 with the camera at 0 replays the first rows on an empty cache.
		GameScreen.nextEventRow = 0;
		GameScreen.cameraX = 0;
		GameScreen.processEvents();
		int spawned = 0;
		for (CacheNode node = GameScreen.actionDispatcher.getBucket(2); node != null; node = node.next) {
			assertEquals(1, node.group);
			spawned++;
		}
		assertEquals(3, spawned);
		assertEquals("the wave counter row", 3, GameScreen.waveEnemiesLeft);
		// The next unread row starts at 400, ahead of the view, so processing stopped there.
		assertEquals("rows past the view wait", 400, GameScreen.currentLevel.levelEvents[GameScreen.nextEventRow][0]);
	}

	@Test
	public void scoreGivesExtraLivesAndRanksInTheTable() throws Exception {
		GameScreen.lives = 2;
		GameScreen.lastCheckedScore = 0;
		GameScreen.score = 19990;
		// At 19990 no life is given; 20000 and 60000 each give one, and 110000 gives none with
		// nine lives already.
		GameScreen.awardExtraLives();
		assertEquals(2, GameScreen.lives);
		GameScreen.score = 20000;
		GameScreen.awardExtraLives();
		assertEquals(3, GameScreen.lives);
		GameScreen.score = 60000;
		GameScreen.awardExtraLives();
		assertEquals(4, GameScreen.lives);
		GameScreen.lives = 9;
		GameScreen.score = 110000;
		GameScreen.awardExtraLives();
		assertEquals("nine at most", 9, GameScreen.lives);
		int[] saved = GameScreen.settings.clone();
		int[] table = { 500, 400, 300, 200, 100 };
		System.arraycopy(table, 0, GameScreen.settings, 10, 5);
		// 350 takes rank 2, 300 and 200 move down and 100 drops out; 100 is then below the lowest
		// entry, 200, so it gets -1.
		assertEquals(2, GameScreen.addHighScore(350));
		assertEquals("[500, 400, 350, 300, 200]", Arrays.toString(Arrays.copyOfRange(GameScreen.settings, 10, 15)));
		assertEquals(-1, GameScreen.addHighScore(100));
		System.arraycopy(saved, 0, GameScreen.settings, 0, saved.length);
	}
}
