import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The frame loop runs on the display event thread. run() reschedules itself through
 * Display.callSerially instead of using its own thread.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	private static MIDlet midlet = null;
	private static Display display = null;
	private static byte[] buffer = new byte[68];
	public static Graphics graphics = null;
	private static int[] palette;
	private long startTime = 0L;
	/**
	 * Set to -1 to make the next frame restart timing from the current time.
	 */
	public static long frameBase = -1L;
	private int state = 0;
	private static final int[] groupSizes = {3, 3, 6};
	private static final int[] groupSteps = {4, 4, 1};
	private static final int[] groupIndices = {0, 1, 2};
	private static final int[] offsetsX = {98, 91, 86, 78, 64, 32, 21, 13, 98, 82};
	private static final int[] offsetsY = {92, 84, 90, 86, 92, 58, 64, 54, 48, -12};
	public static final String[] digitStrings = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

	public static Image hudImage;
	public static Image backImage2;
	public static Image overlayImage;

	public static int levelIndex;
	public static int offsetX;
	public static int viewWidth;
	public static int baseY2;
	public static int tileSize;
	public static int barHeight;
	public static int keysHeld;
	public static int flags;
	public static int frameDelay;
	public static byte blinkCounter;
	public static byte byteFlag;
	public static int cooldown;
	public static int cursorY;
	public static int cursorX;
	public static boolean soundEnabled;
	public static PageCache actionDispatcher;
	public static PageCache scriptRunner;
	public static CacheNode primaryNode;
	public static CacheNode secondaryNode;
	public static int anchorX;
	public static int anchorY;
	public static int scrollX;
	public static int scrollY;
	public static int targetX;
	public static int targetY;
	public static int limitX;
	public static int limitY;
	private static boolean rendering;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int markX;
	private static int markY;
	private static volatile boolean paused;
	public static int inputState;
	public static int inputPressed;
	public static int inputReleased;
	private static int keyTimer;
	public static int menuIndex;
	public static Font smallFont;
	public static int fontHeight;
	private static boolean onSchedule;
	private static boolean hasYielded;
	private static int idleTicks;
	private static boolean skipNextCheck;
	private static int frameCount;
	public static Random random;
	public static int seedValue;
	private static int lastX;
	private static int lastY;
	private static int lastWidth;
	private static int lastHeight;
	public static final int[][] spriteRects;
	public static final int[] frameOffsets;
	public static int[][] levelData;

	public synchronized void run() {
		GameScreen.frameCount++;
		try {
			final long now = System.currentTimeMillis();
			// Yield once to the event queue before every frame.
	        if (!GameScreen.hasYielded) {
	            GameScreen.hasYielded = true;
	            sleepMillis(1);
	            GameScreen.display.callSerially(this);
	            return;
	        }
	        // Keep a fixed frame rate; resynchronise when running late.
	        if (GameScreen.frameBase != -1L) {
				// frameBase steps on a fixed grid of frameDelay. For example, with frameBase 1000
				// and frameDelay 50 the target is 1050. A frame that was already on schedule and
				// finds itself late at 1060 resets the base to 1060 and drops the lost time.
				final long target = GameScreen.frameBase + GameScreen.frameDelay;
				if (GameScreen.onSchedule && System.currentTimeMillis() > target) {
					GameScreen.frameBase = now;
				} else {
	            final int wait = (int)(target - System.currentTimeMillis());
				if (wait > 0)
	            {
					// hasYielded is still true here, so the rescheduled call skips the yield and
					// goes straight back to the timing check. onSchedule is cleared so the next
					// call never takes the resync branch.
					sleepMillis(10);
					GameScreen.display.callSerially(this);
					GameScreen.onSchedule = false;
					return;
				}
					// This is reached after a wait, so the base advances by exactly one frameDelay
					// (1000 becomes 1050, not 1060). Cadence is kept without snapping to the
					// current time.
					GameScreen.frameBase += GameScreen.frameDelay;
				}
			} else {
				GameScreen.frameBase = now;
			}

			GameScreen.onSchedule = true;
			GameScreen.hasYielded = false;

			// Returning inside the try skips the callSerially at the end, so while paused the loop
			// stops rescheduling itself.
			if(GameScreen.paused){
				Thread.sleep(100L);
				return;
			}

			GameScreen.rendering = true;
			skipNextCheck = true;

			scriptRunner.evictUnused();

			skipNextCheck = true;


	            // Music resumes only after more than one second has passed since startTime.
	            if (now - this.startTime > 1000L) {
				resumeDeferredMusic();
			}
			this.flushGraphics();

	        // Any of bits 0x18 ends the loop for good, because this return also skips the
	        // reschedule. exitGame sets 0x10.
	        if ((GameScreen.flags & 0x18) != 0) {
				return;
			}
        } catch(Exception e) {
			System.out.println("Whoopsie: " + e.getClass().getName() + " \"" + e.getMessage() + "\"");

			GameScreen.graphics.setColor(0xFF00FF);
			final Graphics graphics2 = GameScreen.graphics;
			final Graphics graphics3 = GameScreen.graphics;
			graphics3.drawString(e.getClass().getName(), 0, 0, 0x10 | 0x4 );

			this.flushGraphics();
			e.printStackTrace();
		}
		GameScreen.display.callSerially(this);
    }

    public static void exitGame() {
		// The flag is set first so the running frame loop stops rescheduling. The save record is
		// written before the music is stopped and released and the MIDlet is destroyed.
		flags |= 0x10;
        writeSaveRecord();
		GameScreen.stopMusic();
        GameScreen.releaseMusic();
        midlet.notifyDestroyed();
    }

    /**
     * getAppProperty returns null when the descriptor has no such entry.
     */
    public static String getVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public static int textWidth(final String s) {
        return smallFont.stringWidth(s);
    }

    // Draws the number right-aligned in a field of seven digit widths.
    public static void drawNumber(final int n, final int n2, final int n3) {
        final int textWidth = textWidth(GameScreen.digitStrings[0]);
        int n4 = 0;
        int remaining = n3;
        // Zero needs this branch because the digit loop would draw nothing for it.
        if (n3 == 0) {
			drawText(n + textWidth * (6 - n4), n2, GameScreen.digitStrings[0]);
            return;
        }
        while (remaining > 0) {
            final int n5 = remaining % 10;
            remaining /= 10;
            final int n6 = n + textWidth * (6 - n4) ;
			drawText(n6, n2, GameScreen.digitStrings[n5]);
            ++n4;
        }
    }

    /**
     * Both values index digitStrings, so they must be 0 to 9. They shadow the static cursor
     * fields.
     */
    public static void drawLevelSelector(final int cursorX, final int cursorY) {
		final int textWidth = textWidth(GameScreen.digitStrings[0]);
        // Shift binds looser than minus, so this is (240 - 7w) / 2, which centres seven digit
        // widths. With w = 6 it gives 99.
        final int n2 = 240 - textWidth * 7 >> 1;
        final int n3 = 320 - GameScreen.graphics.getFont().getHeight();
        setColor(0xFFFF00);
        drawText(n2 + textWidth * 0, n3, "< ");
		drawText(n2 + textWidth * 2, n3, GameScreen.digitStrings[cursorX]);
        // The slash is nudged one pixel right of its digit column.
        drawText(n2 + textWidth * 3 + 1, n3, "/");
		drawText(n2 + textWidth * 4, n3, GameScreen.digitStrings[cursorY]);
        drawText(n2 + textWidth * 5, n3, " >");
    }

    public static void drawText(final int n, final int n2, final String s) {
		// Anchor 20 is TOP | LEFT.
		drawTextAligned(n, n2, s, 20);
    }

    public static void drawTextAligned(final int n, final int n2, final String s, final int n3) {
        graphics.drawString(s, n, n2, n3);
    }

    // Draws the side decoration on both sides of a panel of the given width; the right one is mirrored.
    public static void drawPanel(final int n, final int n2) {
        int n3 = (240 - n2) / 2 - GameScreen.spriteRects[0][2];
        if (n3 > 8) {
            n3 = 8;
        }
        final int n4 = 240 - (n3 + GameScreen.spriteRects[0][2]);
		drawSprite(GameScreen.overlayImage, n3, n + 8, GameScreen.spriteRects[0]);
		drawSpriteRegion(GameScreen.overlayImage, n4, n + 8, GameScreen.spriteRects[0]);
    }

    public static void setColor(final int color) {
        graphics.setColor(color);
    }

    /**
     * The screen is taken as fixed at 240 by 320 here and in resetClip.
     */
    public static void fillScreen(final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void setClip(final int n, final int n2, final int n3, final int n4) {
        graphics.setClip(n, n2, n3, n4);
    }

    public static void resetClip() {
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawRectangle(final int n, final int n2, final int n3, final int n4) {
        graphics.drawRect(n, n2, n3, n4);
    }

    public static void fillRectangle(final int n, final int n2, final int n3, final int n4) {
        graphics.fillRect(n, n2, n3, n4);
    }

    public static void drawSprite(final Image image, final int n, final int n2, final int[] array) {
        if (image == null) {
            return;
        }
        saveClip();
        // Array layout is source x, y, width, height, then an anchor offset at [4] and [5] that is
        // subtracted from the target position.
        drawImageClipped(image, array[0], array[1], array[2], array[3], 0, n - array[4], n2 - array[5], 20);
        restoreClip();
    }

    // Draws the region mirrored horizontally (transform 2).
    public static void drawSpriteRegion(final Image image, final int n, final int n2, final int[] array) {
        graphics.drawRegion(image, array[0], array[1], array[2], array[3], 2, n - array[4], n2 - array[5], 20);
    }

    public static int nextRandom() {
        final int i = random.nextInt();
        // Negation keeps the result non-negative except for Integer.MIN_VALUE, which overflows
        // back to itself.
        return (i >= 0) ? i : (-i);
    }

    /**
     * This maps an action code to its handler and returns the handler's result. Codes 4 and 8
     * share a handler, 33 does nothing, and 107 exits.
     */
    public static int dispatchAction(final int n, final CacheNode cacheNode) {
        switch (n) {
            case 1: {
                return updateActor(cacheNode);
            }
            case 2: {
                return updateActorState(cacheNode);
            }
            case 3: {
                return updateHeldInput(cacheNode);
            }
            case 4:
            case 8: {
                return updateIdleState(cacheNode);
            }
            case 5: {
                return updateFallState(cacheNode);
            }
            case 6: {
                return updateSteering(cacheNode);
            }
            case 7: {
                return updateDrift(cacheNode);
            }
			case 9: {
                return updateJump(cacheNode);
            }
            case 10: {
                return updateLanding(cacheNode);
            }
			case 36: {
                return updateRecover(cacheNode);
            }
            case 11: {
                return updateRespawn(cacheNode);
            }
            case 12: {
                return updateBrake(cacheNode);
            }
            case 13: {
                return updateSpin(cacheNode);
            }
            case 14: {
                return updateCrash(cacheNode);
            }
            case 15: {
                return updateFall(cacheNode);
            }
            case 16: {
                return updateIdle(cacheNode);
            }
            case 17: {
                return updateWheelie(cacheNode);
            }
            case 18: {
                return updateStumble(cacheNode);
            }
            case 19: {
                return updateFinish(cacheNode);
            }
            case 20: {
                return updateStart(cacheNode);
            }
			case 23: {
                return updateSlide(cacheNode);
            }
            case 24: {
                return updateCrashSpin(cacheNode);
            }
            case 25: {
                return updateFlip(cacheNode);
            }
            case 26: {
                return updateBoost(cacheNode);
            }
            case 27: {
                return updateEject(cacheNode);
            }
            case 28: {
                return updateAirborne(cacheNode);
            }
            case 30: {
                return updateBounce(cacheNode);
            }
            case 31: {
                return updateTilt(cacheNode);
            }
            case 32: {
                return updatePickup(cacheNode);
            }
            case 33: {
                return 0;
            }
            case 34: {
                return updateReset(cacheNode);
            }
            case 35: {
                return updateReleaseState(cacheNode);
			}
			case 29: {
                return updateRoll(cacheNode);
            }
            case 62: {
                return initMenu(cacheNode);
            }
            case 63: {
                return initNewGame(cacheNode);
            }
            case 64: {
                return enterOptionsMenu(cacheNode);
            }
            case 43: {
                return updateStanding(cacheNode);
            }
            case 42: {
                return stepWalking(cacheNode);
            }
            case 39: {
                return checkFinish(cacheNode);
            }
            case 47: {
                return updateChaseLeft(cacheNode);
            }
            case 40: {
                return updateTarget(cacheNode);
            }
            case 45: {
                return updateRunning(cacheNode);
            }
            case 44: {
                return updateJumping(cacheNode);
            }
            case 38: {
                return checkWait(cacheNode);
            }
            case 41: {
                return resetTimers(cacheNode);
            }
            case 46: {
                return updateSkid(cacheNode);
			}
			case 48: {
                return updateHiding(cacheNode);
            }
            case 49: {
                return clearState(cacheNode);
            }
            case 37: {
                return clearFlags(cacheNode);
            }
            case 65: {
                return runStageClear(cacheNode);
            }
            case 66: {
                return resetMenuState(cacheNode);
            }
            case 67: {
                return startLevel(cacheNode);
            }
            case 68: {
                return updateGameplay(cacheNode);
            }
            case 69: {
                return runVolumeMenu(cacheNode);
            }
            case 70: {
                return runOptionsMenu(cacheNode);
            }
            case 71: {
                return runSplashScreen(cacheNode);
            }
            case 72: {
                return startStoryScreen(cacheNode);
            }
            case 73: {
                return runSplash(cacheNode);
            }
            case 74: {
                return runLoadSequence(cacheNode);
            }
			case 75: {
                return enterMenuScreen(cacheNode);
            }
			case 76: {
                return updateMainMenu(cacheNode);
            }
            case 77: {
                return loadStep(cacheNode, 1);
            }
            case 78: {
                return loadStep(cacheNode, 2);
            }
            case 79: {
                return loadStep(cacheNode, 3);
            }
            case 80: {
                return runLoadScreen(cacheNode);
            }
            case 81: {
                return runFadeIn(cacheNode);
            }
            case 82: {
                return openOptionsMenu(cacheNode);
            }
            case 83: {
                return updateConfirmMenu(cacheNode);
            }
            case 84: {
                return runPauseMenu(cacheNode);
            }
            case 85: {
                return openSettingsMenu(cacheNode);
            }
            case 86: {
                return updateSettingsMenu(cacheNode);
            }
            case 87: {
                return updateLanguageMenu(cacheNode);
            }
            case 88: {
                return updateAboutMenu(cacheNode);
            }
            case 89: {
                return openCreditsMenu(cacheNode);
            }
            case 90: {
                return updateCreditsMenu(cacheNode);
            }
            case 91: {
                return startNewGame(cacheNode);
            }
            case 92: {
                return updateLoadStep(cacheNode);
            }
            case 93: {
                return updateStageClear(cacheNode);
            }
			case 94: {
                return updateInfoMenu(cacheNode);
            }
			case 95: {
                return openHelpScreen(cacheNode);
            }
			case 96: {
                return updateOptionsMenu(cacheNode);
            }
			case 97: {
                return enterModeSelect(cacheNode);
            }
			case 98: {
                return updateModeSelect(cacheNode);
            }
			case 99: {
                return enterLevelSelect(cacheNode);
            }
			case 100: {
                return updateLevelSelect(cacheNode);
            }
			case 101: {
                return startStageIntro(cacheNode);
            }
			case 102: {
                return updateStageLoad(cacheNode);
            }
			case 103: {
                return updateStageIntro(cacheNode);
            }
			case 104: {
                return enterCredits(cacheNode);
            }
			case 105: {
                return updateCredits(cacheNode);
            }
			case 106: {
                return updateStartMenu(cacheNode);
            }
			case 107: {
                exitGame();
                return 0;
            }
			// An unknown code resets the node's step to 0 and hands it to page 1 of
			// actionDispatcher.
			default: {
                cacheNode.step = 0;
                actionDispatcher.setNodePage(1, cacheNode);
                return 0;
            }
		}
    }

	private static int clearState(CacheNode cacheNode) {
		runScript(true, cacheNode);
		addSprite(0, cacheNode);
		return 0;
	}
}
