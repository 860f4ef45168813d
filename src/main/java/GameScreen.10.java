import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/*
 * Game canvas: holds the shared game state and the per-page step handlers.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private static MIDlet midlet = null;
    private static Display display = null;
    private static byte[] buffer = new byte[68];
    public static Graphics graphics = null;
    private static int[] palette;
    private long startTime = 0;
    /**
     * Set to -1 before every switch back to page 68.
     */
    public static long frameBase = -1L;
    private int state = 0;

    private static final int[] attackChances = new int[] { 3, 3, 6 };
    private static final int[] colCounts = new int[] { 4, 4, 1 };
    private static final int[] cycleIndices = new int[] { 0, 1, 2 };
    // Digit strings used for value display
    public static final String[] digitStrings = new String[]
            { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    public static TileScroller currentLevel = null;

    // --- Gameplay Fields & State ---
    public static Image backImage, backImage2, iconImage, overlayImage;
    public static int score;
    public static int viewWidth;
    public static int baseY2;
    public static int tileSize;
    public static int ammo;
    public static int coinCount2;
    public static int lives;
    public static int flags;
    public static int frameDelay;
    public static int cameraY2;
    public static int bonusCount;
    public static int dayLength;
    public static int difficulty;
    public static byte blinkCounter;
    /**
     * Continues remaining: nonzero sends an out-of-lives player to the countdown, and each
     * continue taken subtracts one.
     */
    public static byte byteFlag;
    public static byte controlScheme;
    public static byte laneIndex;
    public static int gravity, cooldown;

    public static int cursorX;
    public static int cursorY;
    public static boolean soundEnabled;
    public static PageCache actionDispatcher;
    public static PageCache scriptRunner;
    public static CacheNode playerActor; // Primary node (player)
    public static CacheNode currentState;
    // Saved settings: [0] holds the save format marker, [10..14] the high scores
    public static int[] settings;
    /**
     * Input bits latched for one frame. 0x2000 and 0x4000 toggle rows, 0x8000 and 0x10000 move the
     * sound cursor, 0x40000 leaves play for page 70, 0x60000 confirms and 0x80000 goes back.
     */
    public static int counterC;
    public static int coinCount;
    // Assets loading guard
    public static final boolean[] imageLoaded;
    private static int countN;
    private static int pendingFlags, countP, boostTicks, extraCount, countS;
    public static int baseX;
    private static int countT;
    public static Font smallFont, largeFont;
    public static int bottomBarHeight;
    private static int inputFlags, animIndex;
    private static long elapsedMillis;
    private static int animTick, actorKind, clipY, blinkPhase;
    public static final int[] hitboxes;
    public static final int[] durations;
    public static final int[] speedTable;
    public static int[][][] animationSequences;
    public static final int[][] frameTable;
    public static final byte[] keyMap;
    public static final int[] animationBase;

    public static int[][] bossPatterns;
    public static String[] strings;

    /**
     * Moves the node by its speed and animates it; returns 2 once it has left the view.
     */
    private static int stepWalking(CacheNode node) {
        node.fixedX += node.speedX;
        // fixedX is 16.16 fixed point with 65536 per pixel: a fixedX of 0x00148000 puts the node
        // at x 20.
        node.x = node.fixedX >> 16;
        node.speedX += node.accelX;
        node.frame = animationBase[node.kind] + node.step;
        // Decrementing 0 gives -1, and -1 & 7 is 7, so this wraps step back to 7. The walk frames
        // cycle 7, 6 ... 0, 7 without a separate range check.
        if ((--node.step & 7) != node.step)
            node.step &= 7;
        node.boxWidth = bossPatterns[node.kind][0];
        node.boxHeight = bossPatterns[node.kind][1];
        node.boxLeft = bossPatterns[node.kind][2];
        node.boxTop = bossPatterns[node.kind][3];
        node.boxRight = bossPatterns[node.kind][4];
        node.boxBottom = bossPatterns[node.kind][5];
        node.boxDepth = bossPatterns[node.kind][6];
        node.boxType = bossPatterns[node.kind][7];
        node.stateFlags |= 4;
        queueHit(node);
        addSprite(2, node);
        // The node keeps running while x lies within score..score + viewWidth. Outside that range
        // 2 is returned.
        if (score <= node.x && score + viewWidth >= node.x)
            return 0;
        return 2;
    }

    /**
     * Falls until the floor is reached, then switches the node to page 41.
     */
    private static int updateStanding(CacheNode node) {
        advanceXY(node);
        node.frame = animationBase[node.kind] + node.step;
        // Kind 3 keeps one frame while falling and lands on step 6. Other kinds cycle 7..0 and
        // land on step 0.
        if (node.kind != 3) {
            if ((--node.step & 7) != node.step) {
                node.step &= 7;
            }
        }
        if (isBelowFloor(node)) {
            snapToTerrain(node);
            setVelocityY(node, 0);
            node.stateFlags = 0;
            node.statusFlags = 0;
            actionDispatcher.setNodePage(41, node);
            node.action = -1;
            if (node.kind == 3) {
                node.step = 6;
            } else {
                node.step = 0;
            }
        }
        addSprite(2, node);
        return 0;
    }

    /**
     * Bouncing fall: bounces twice on the floor, then switches the node to page 45.
     */
    private static int updateJumping(CacheNode node) {
        advanceXY(node);
        if ((node.statusFlags & 64) != 0) {
            setX2(node, -node.speedX);
            node.facing ^= 1;
            // -65 is ~64, so this clears only bit 64; the turn then happens once for each time the
            // bit is set.
            node.statusFlags = node.statusFlags & -65;
        }
        // 262144 is 4.0 in 16.16. The frame follows vertical speed: above 4.0 it is 21, above zero
        // 24, otherwise 23. The landing frame is forced to 22 below.
        if (node.speedY > 262144) {
            node.frame = 21;
        } else if (node.speedY > 0) {
            node.frame = 24;
        } else {
            node.frame = 23;
        }
        node.boxWidth = bossPatterns[node.kind][0];
        node.boxHeight = bossPatterns[node.kind][1];
        node.boxLeft = bossPatterns[node.kind][2];
        node.boxTop = bossPatterns[node.kind][3];
        node.boxRight = bossPatterns[node.kind][4];
        node.boxBottom = bossPatterns[node.kind][5];
        node.boxDepth = bossPatterns[node.kind][6];
        node.boxType = bossPatterns[node.kind][7];
        node.stateFlags |= 4;
        if (isBelowFloor(node)) {
            snapToTerrain(node);
            if (node.param != 2) {
                // The first bounce passes -(655360 >> 0), 10.0 in 16.16; the second passes
                // -(655360 >> 1), 5.0, so the second bounce is half the first. param counts
                // bounces and must start at 0 to get exactly two.
                setOffset(node, -(655360 >> node.param), 327680);
                node.param++;
            } else {
                setVelocityY(node, 0);
                if (node.facing != 0) {
                    node.accelX = 131072;
                } else {
                    node.accelX = -131072;
                }
                node.param = 0;
                actionDispatcher.setNodePage(45, node);
            }

            node.frame = 22;
        }
        queueHit(node);
        addSprite(2, node);
        return 0;
    }

    /**
     * Slides the node until its speed reaches zero, then switches it to page 41.
     */
    private static int updateRunning(CacheNode node) {
        advanceX(node);
        if ((node.statusFlags & 64) != 0) {
            setVelocity(node, -node.speedX, -node.accelX);
            node.facing ^= 1;
            node.statusFlags = node.statusFlags & -65;
        }

        // Stops the slide at zero so the deceleration cannot push the node back the other way.
        // With facing nonzero speedX must stay at or below 0; with facing 0 it must stay at or
        // above 0.
        if (node.facing != 0) {
            if (node.speedX > 0) {
                setX2(node, 0);
            }
        } else if (node.speedX < 0) {
            setX2(node, 0);
        }
        node.frame = animationBase[node.kind] + node.step;
        if (node.speedX == 0) {
            node.stateFlags = 0;
            node.statusFlags = 0;
            actionDispatcher.setNodePage(41, node);
            node.action = -1;
        } else {
            if (node.facing != 0) {
                node.step--;
            } else {
                node.step++;
            }
            // Keeps step in 0..3. Because -1 & 3 is 3, the backward walk wraps as well.
            node.step &= 3;
        }
        node.boxWidth = bossPatterns[node.kind][0];
        node.boxHeight = bossPatterns[node.kind][1];
        node.boxLeft = bossPatterns[node.kind][2];
        node.boxTop = bossPatterns[node.kind][3];
        node.boxRight = bossPatterns[node.kind][4];
        node.boxBottom = bossPatterns[node.kind][5];
        node.boxDepth = bossPatterns[node.kind][6];
        node.boxType = bossPatterns[node.kind][7];
        node.stateFlags |= 4;
        queueHit(node);
        addSprite(2, node);
        return 0;
    }

    /**
     * Despawns the node once far behind the view; otherwise picks its action from whether
     * the player is 30 to 130 pixels ahead of it.
     */
    private static int updateChaseRight(CacheNode node) {
        // Returns 2 once the node is more than 300 pixels behind score.
        if (node.x + 300 < score) {
            return 2;
        }
        runScript(true, node);
        // The chase action is taken from frameTable, indexed by settings[1].
        if (node.x + 30 < playerActor.x && node.x + 130 > playerActor.x) {
            node.action = frameTable[0][settings[1]];
        } else {
            node.action = 1;
        }
        addSprite(3, node);
        queueHit(node);
        return 0;
    }

    /**
     * Despawns the node once far behind the view; otherwise picks its action from whether
     * the player is 30 to 130 pixels behind it.
     */
    private static int updateChaseLeft(CacheNode node) {
        if (node.x + 300 < score) {
            return 2;
        }
        runScript(true, node);
        if (node.x - 130 < playerActor.x && node.x - 30 > playerActor.x) {
            node.action = frameTable[1][settings[1]];
        } else {
            node.action = 3;
        }
        addSprite(3, node);
        queueHit(node);
        return 0;
    }

    /**
     * Hides for a random number of steps, then reappears at one of nine positions.
     */
    private static int updateHiding(CacheNode node) {
        if (node.x + 200 < score) {
            return 2;
        }
        if (node.action == -1) {
            node.counter++;
            if (node.counter == node.param) {
                int index = nextRandom() % 9;
                // The reappear point comes from animationSequences[step]: entry 0 is x and entry 1
                // is subtracted from baseX.
                setPosition(node, animationSequences[node.step][index][0], baseX - animationSequences[node.step][index][1], 30);
                node.action = 0;
                node.targetIndex = -1;
            }
        } else {
            runScript(true, node);
            if ((node.stateFlags & 1) != 0) {
                node.action = -1;
                node.counter = 0;
                // The hide lasts 5 to 12 steps: (r & 7) + 5, counted by counter until it equals
                // param.
                node.param = (nextRandom() & 7) + 5;
            } else {
                addSprite(3, node);
                queueHit(node);
            }
        }
        return 0;
    }

    /**
     * Player life handling: spawns a helper actor, respawns the player after a death,
     * counts down the remaining lives and keeps the respawned player flashing for a while.
     */
    private static int updateGameOver(CacheNode node) {
        CacheNode pNode = playerActor;
        node.phaseFlags &= -2;

        // gravity is zeroed only once cooldown has counted down to 0.
        if (cooldown > 0) {
            cooldown = cooldown - 1;
        } else {
            gravity = 0;
        }

        // Counts consecutive frames with no bucket 2 nodes, the helper not yet spawned, the player
        // at action 0 and the state node on page 68. Any other frame resets the count.
        if (!actionDispatcher.hasBucket(2) && (node.phaseFlags & 8) == 0 && playerActor != null
                && pNode.action == 0 && currentState.page == 68) {
            node.idleTicks++;
        } else {
            node.idleTicks = 0;
        }

        // After 12 such frames in a row, spawn the helper actor once
        if (node.idleTicks >= 12 && (node.phaseFlags & 8) == 0) {
            // acquire may return null. Bit 8 then stays clear, and the spawn is retried on the
            // next frame while idleTicks stays at 12 or more.
            CacheNode landing = actionDispatcher.acquire(39, 5);
            if (landing != null) {
                landing.layer = 0;
                landing.action = 1;
                setPosition(landing, 100, 46, 0);
                landing.targetIndex = -1;
                landing.variant = 3;
                landing.subtype = 7;
                node.phaseFlags |= 8;
            }
        }

        if ((node.phaseFlags & 2) != 0) {
            node.phaseTicks++;
            // Tick 9 of the death sequence spends one from blinkCounter. When none is left it sets
            // flags bit 4, which updateGameplay turns into page 80 or the continue countdown.
            if (node.phaseTicks == 9) {
                if (blinkCounter == 0) {
                    flags |= 4;
                } else {
                    blinkCounter--;
                }
            } else if (node.phaseTicks == 10) {
                // Respawn player
                actionDispatcher.setNodePage(1, playerActor);
                playerActor.layer = 0;
                pNode.action = 0;
                setX(playerActor, score + 50); // Place the player just ahead of the view
                // Respawn height depends on difficulty; values outside 0..2 leave Z as it was.
                switch (difficulty) {
                case 0:
                    setZ(playerActor, 20);
                    break;
                case 1:
                    setZ(playerActor, 40);
                    break;
                case 2:
                    setZ(playerActor, 25);
                    break;
                }
                snapToTerrain(playerActor);
                pNode.targetIndex = -1;
                pNode.stateFlags = 0;
                pNode.statusFlags = 128;
                pNode.actionTimer = 0;
                pNode.facing = 0;
                pNode.variant = 0;
                pNode.hurtTimer = 0;
                // Reset player attributes based on controlScheme
                pNode.speed = speedTable[controlScheme];
                pNode.speedBonus = 0;
                pNode.attached = null;
                pNode.subtype = 0;
                pNode.energy = 20;
                node.phaseTicks = 0;
                node.phaseFlags &= -3;
                node.phaseFlags |= 4;

                flags &= -3;
                dayLength = 1440;
            }
        }
        if ((node.phaseFlags & 4) != 0) {
            // The player gets bit 2 on odd ticks only, so the image flashes. The phase ends after
            // 20 ticks.
            if ((node.phaseTicks & 1) != 0) {
                pNode.statusFlags = pNode.statusFlags | 2; // Player image flashing
            }
            int ix = node.phaseTicks + 1;
            node.phaseTicks = ix;
            if (ix == 20) {
                node.phaseFlags &= -5;
                // -2177 is ~(2048 | 128), so this clears the bit 128 set at respawn together with
                // bit 2048.
                pNode.statusFlags = pNode.statusFlags & -2177;
                node.phaseTicks = 0;
            }
        }
        return 0;
    }

    /**
     * Step-wise level loader: loads one asset per call, shows progress and advances the step.
     */
    private static final int loadStep(CacheNode node, int stage) {
        // Each call does one step, so the progress bar is redrawn between loads. A failing step
        // leaves node.step unchanged, so the same load is retried on the next call while the error
        // is shown. Steps past 11 always fail.
        boolean bFail = false;
        switch (node.step) {
        default:
            bFail = true;
            break;

        case 0:
            releaseMusic();
            frameDelay = 10;
            break;

        case 1:
            bFail = !loadLevel(stage);
            break;

        case 2:
            Image image = loadMirroredImage(0, 14, controlScheme != 0 ? 0 : -1);
            bFail = image == null;
            break;

        case 3:
            image = loadMirroredImage(1, 19, stage == 1 ? -1 : (stage == 2 ? 1 : 2));
            bFail = image == null;
            break;

        case 4:
            image = null;
            // stage must be 1..3. Any other value leaves image null here and in step 5, which
            // reports a load error.
            switch (stage) {
            case 1:
                image = loadMirroredImage(2, 16, 3);
                break;

            case 2:
                image = loadMirroredImage(4, 17, -1);
                break;

            case 3:
                image = loadMirroredImage(2, 16, 5);
                break;
            }
            bFail = image == null;
            break;

        case 5:
            image = null;
            switch (stage) {
            case 1:
                image = loadMirroredImage(3, 18, -1);
                break;

            case 2:
                image = loadMirroredImage(3, 18, 4);
                break;

            case 3:
                image = loadMirroredImage(5, 15, -1);
                break;
            }
            bFail = image == null;
            break;

        case 6:
            image = loadMirroredImage(stage == 3 ? 6 : 8, stage == 3 ? 5 : 13, -1);
            bFail = image == null;
            break;

        case 7:
            image = loadMirroredImage(7, 12, -1);
            bFail = image == null;
            break;

        case 8:
            Image image1;
            image1 = getSpriteImage(6, false);
            bFail = image1 == null;
            break;

        case 9:
            image1 = getSpriteImage(7, false);
            bFail = image1 == null;
            break;

        case 10:
            break;

        case 11: {
            {
                // Stage 1..3 maps to difficulty 0..2, which selects the respawn height in
                // updateGameOver.
                difficulty = stage - 1;
                cursorX = stage == 1 ? 7 : ((stage == 2) ? 8 : 9);
                scriptRunner.setNodePage(67, node);
                // Restores the frame delay chosen by settings[5] after the delay of 10 used while
                // loading.
                frameDelay = durations[settings[5]];
                break;
            }
        }
        }
        if (bFail) {
            drawMessage(node, "LOAD ERROR 1/" + node.step);
        } else {
            drawProgress(node.step, 11);
            node.step++;
        }
        return 0;
    }

    /** Clears the screen and switches the node to page 63. */
    private static int initMenu(CacheNode node) {
        fillScreen(0);
        node.step = 0;
        node.counter = 0;
        scriptRunner.setNodePage(63, node);
        return 0;
    }

    /** Loads saved settings, writing defaults if none are valid, then switches to page 74. */
    private static int initNewGame(CacheNode node) {
        // A missing record or a marker other than 103 replaces all saved settings with defaults
        // and writes them back at once.
        if (!readSaveRecord() || settings[0] != 103) {
            cursorY = 1;

            soundEnabled = true;
            settings[0] = 103;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 1;
            settings[4] = 1;
            settings[5] = 1;
            settings[6] = 0;
            settings[7] = 0;
            settings[8] = 2;
            settings[9] = 2;
            // Default high scores
            settings[10] = 10000;
            settings[11] = 7000;
            settings[12] = 5000;
            settings[13] = 3000;
            settings[14] = 1000;
            settings[15] = 0;
            settings[16] = 0;
            writeSaveRecord();
        }
        cursorY = settings[2];
        soundEnabled = (settings[3] != 0);
        setFontSize(settings[16]);
        node.step = 0;
        node.counter = 0;
        node.param = 2;
        scriptRunner.setNodePage(74, node);
        return 0;
    }

    /** Splash sequence: shows the intro text and logo while loading, then switches to page 74. */
    private static int runSplashScreen(CacheNode node) {
        boolean isFailure = false;
        switch (node.step) {
        default:
            isFailure = true;
            break;

        case 0:
        case 1:
        case 2:
            if (node.step == 0) {
                elapsedMillis = System.currentTimeMillis();
            }
            frameDelay = 100;
            fillScreen(0);
            setClip(0, 0, 240, 320);
            setColor(0xffffff);
            graphics.setFont(largeFont);
            for (int i = 0; i < 6; i++) {
                drawTextAligned(240 / 2, 112 + i * 24, strings[111 + i], Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setFont(smallFont);
            switch (node.step) {
            case 0:
                releaseMusic();
                break;

            case 1:
                Image image1 = getSpriteImage(3, false);
                isFailure = image1 == null;
                break;

            case 2:
                long elapsed = System.currentTimeMillis() - elapsedMillis;
                // Stepping back here, then forward again below, keeps the node on step 2 until at
                // least 400 ms have passed since step 0.
                if (elapsed < 400) {
                    node.step--;
                }
                sleepMillis(20);
                break;
            }
            break;

        case 3:
            fillScreen(0);
            setClip(0, 0, 240, 320);
            graphics.drawImage(backImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
            backImage2 = null;
            imageLoaded[9] = imageLoaded[8] = imageLoaded[3] = false;
            Image image1 = getSpriteImage(8, false);
            isFailure = image1 == null;
            break;

        case 4:
            // (240 - hitboxes[2]) >> 1 centres the sprite, because minus binds tighter than the
            // shift: a width of 200 draws at x 20.
            drawSprite(backImage2, 240 - hitboxes[2] >> 1, 4, hitboxes);
            break;

        case 5:
            Image image3 = getSpriteImage(10, false);
            isFailure = image3 == null;
            sleepMillis(1700);
            break;

        case 6:
            cursorX = 6;
            requestMusic(6, false);
            node.step = 0;
            node.counter = 0;
            scriptRunner.setNodePage(74, node);
            frameDelay = durations[settings[5]];
            break;

        }
        if (isFailure) {
            drawMessage(node, "LOAD ERROR 2");
        } else {
            node.step++;
        }
        return 0;
    }

    /** Resets the node, switches it to page 73, starts music 6 and runs its first step. */
    private static int startStoryScreen(CacheNode node) {
        node.step = 0;
        node.counter = 0;
        node.param = 0;
        scriptRunner.setNodePage(73, node);
        requestMusic(6, false);
        runSplash(node);
        return 0;
    }

    /** Loads menu images over several steps, then switches to the page chosen by the node's param. */
    private static int runLoadSequence(CacheNode node) {
        boolean isFailure = false;
        // Steps 2, 3, 5, 7 and 8 load nothing and only pass a frame each; the sequence ends after
        // step 8.
        switch (node.step) {
        case 0:
            frameDelay = 10;
            break;

        case 1:
            Image image = getSpriteImage(8, false);
            isFailure = image == null;
            break;

        case 4:
            image = getSpriteImage(7, false);
            isFailure = image == null;
            break;

        case 6: {
            image = getSpriteImage(11, false);
            isFailure = image == null;
            break;
        }
        }
        if (isFailure) {
            drawMessage(node, "LOAD ERROR 3/" + node.step);
        } else if (node.step < 8) {
            node.step++;
        } else {
            node.step = 0;
            node.counter = 0;
            // param picks the next page: 0 goes to page 75, 2 goes to page 87 starting at the step
            // stored in settings[16], and any other value goes to page 89.
            switch (node.param) {
            default:
                scriptRunner.setNodePage(89, node);
                break;

            case 0: {
                scriptRunner.setNodePage(75, node);
                break;
            }

            case 2: {
                node.step = settings[16];
                scriptRunner.setNodePage(87, node);
                break;
            }

            }
            frameDelay = durations[settings[5]];
        }
        return 0;
    }

    /** Marks the node for redraw, switches it to page 76 and runs its first step. */
    private static int enterOptionsMenu(CacheNode node) {
        node.step = 0;
        node.counter = 0;
        node.dirty = true;
        scriptRunner.setNodePage(76, node);
        updateMainMenu(node);
        return 0;
    }

    /** Main gameplay step: input, game logic, drawing and handling of the player running out of lives. */
    private static int updateGameplay(CacheNode node) {
        // Per-frame housekeeping / input processing
        clearQueues();
        pushInput(counterC);
        computeInputCombo();

        // Pause requested?
        if ((counterC & 0x40000) != 0) {
            stopMusic();
            node.step = 0;
            node.dirty = true;
            stopMusic();
            scriptRunner.setNodePage(70, node);
        }

        // Per-frame game logic and drawing
        processEvents();

        actionDispatcher.evictUnused();
        restoreSprites();
        keepInBounds(playerActor);
        addSprite(2, playerActor);
        resolveCollisions();

        // A dirty node clears the whole screen and the level's dirty state, so the next drawFrame
        // repaints everything.
        if (node.dirty) {
            fillScreen(0);
        }
        if (node.dirty) {
            currentLevel.clearDirty();
        }
        drawFrame();
        node.dirty = false;

        // Player out of lives: go to page 80, or to the continue countdown while continues remain
        if ((flags & 4) != 0) {
            if (byteFlag == 0) {
                stopMusic();
                actionDispatcher.releaseAll();
                node.step = 0;
                node.counter = 0;
                scriptRunner.setNodePage(80, node);
            } else {
                // Step 72 is the continue countdown on page 69. It is shown as 72 >> 3, from 9
                // down to 0.
                node.step = 72;
                node.counter = 0;
                scriptRunner.setNodePage(69, node);
            }
        } else {
            updateTimers();
        }

        // Input latch clear
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    /**
     * Continue countdown: lets the player continue while continues remain,
     * or times out to page 80.
     */
    private static int runVolumeMenu(CacheNode node) {
        // Either of the bits 0x2000 and 0x4000 toggles between the two rows.
        if ((counterC & 0x6000) != 0) {
            node.counter ^= 1;
        }
        if (node.dirty) {
            fillScreen(0);
        }

        if (node.dirty) {
            currentLevel.clearDirty();
        }
        drawFrame();
        int rowH = bottomBarHeight;
        int panelWidth = 120;
        // With a panel height of 120 the top is (320 - 120) / 2 = 100, and the rows sit 24 pixels
        // apart below it.
        int panelTop = (320 - panelWidth) / 2;
        int iString1Width = textWidth(strings[182]);
        int panelLeft = (240 - iString1Width) >> 1;
        setColor(0x00000000);
        fillRectangle(0, panelTop, 240, panelWidth);
        setColor(0x00ffffff);
        drawText(panelLeft - 2, panelTop + 24, strings[182]);
        // 72 >> 3 is 9 on the first frame, steps 8..15 show 1 and steps 1..7 show 0. A start above
        // 79 would index past digitStrings.
        drawText(panelLeft + iString1Width, panelTop + 24, digitStrings[node.step >> 3]);
        drawText(panelLeft - 2, panelTop + 48, strings[183]);
        drawNumber(panelLeft + textWidth(strings[183]), panelTop + 48, byteFlag);

        // Yellow marks the selected row. Counter 1 selects strings[99], which continues; counter 0
        // selects strings[100], which leads to page 80.
        setColor((node.counter == 0) ? 0x007f7f7f : 0x00ffff00);
        drawTextAligned(240 / 2, panelTop + 72, strings[99], Graphics.HCENTER | Graphics.TOP);
        setColor((node.counter == 1) ? 0x007f7f7f : 0x00ffff00);
        drawTextAligned(240 / 2, panelTop + 96, strings[100], Graphics.HCENTER | Graphics.TOP);

        node.dirty = false;
        if ((counterC & 0x60000) != 0 && node.counter == 1) {
            node.dirty = true;
            // The high score is recorded before cameraY2 is zeroed below; swapping the two would
            // record 0.
            addHighScore(cameraY2);
            storeProgress();
            writeSaveRecord();
            byteFlag--;
            // Clears flags bit 4 so updateGameplay does not come straight back here. With
            // blinkCounter at 2, the third death after this sets bit 4 again.
            flags &= -5;
            blinkCounter = 2;
            cameraY2 = 0;
            bonusCount = 0;

            laneIndex = keyMap[settings[1]];
            frameBase = -1L;
            scriptRunner.setNodePage(68, node);
        }

        int dec = --node.step;
        // The countdown ends when the decremented step reaches 0, so step 72 gives 72 frames
        // before the switch to page 80. Choosing the other row ends it at once.
        if (dec == 0 || ((counterC & 0x60000) != 0 && node.counter == 0)) {
            node.dirty = true;
            stopMusic();
            actionDispatcher.releaseAll();
            node.step = 0;
            node.counter = 0;
            node.param = 0;
            scriptRunner.setNodePage(80, node);
        }

        if (node.dirty) {
            currentLevel.clearDirty();
        }
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    /**
     * Pause menu: one choice saves the high score and leaves to page 71,
     * the other resumes play.
     */
    private static int runPauseMenu(CacheNode node) {
        // Both bits toggle between the two rows, so either direction moves the selection.
        if ((counterC & 0x2000) != 0) {
            node.dirty = true;
            node.step ^= 1;
        }
        if ((counterC & 0x4000) != 0) {
            node.dirty = true;
            node.step ^= 1;
        }
        if (node.dirty) {
            setClip(0, 0, 240, 320);
            fillScreen(0);
        }

        if (node.dirty) {
            currentLevel.clearDirty();
        }
        drawFrame();

        int rowH = bottomBarHeight;
        int panelWidth = textWidth(strings[94]) + 40;
        setColor(0x00ffffff);
        setColor(0x00000000);
        // The panel is three rows plus 10 pixels, centred: with rowH 20 it is 70 high at y 125,
        // and the text starts at (320 - 65) >> 1 = 127.
        fillRectangle((240 - (panelWidth + 16)) >> 1, (320 - (rowH * 3 + 10)) >> 1, panelWidth + 16, rowH * 3 + 10);
        int cx = 240 / 2;
        int y = (320 - (rowH * 3 + 5)) >> 1;
        setColor(0x00ffffff);
        drawTextAligned(cx, y, strings[98], Graphics.HCENTER | Graphics.TOP);
        setColor((node.step == 0) ? 0x00ffff00 : 0x00ffffff);
        y += rowH;
        drawTextAligned(cx, y, strings[99], Graphics.HCENTER | Graphics.TOP);
        setColor((node.step == 0) ? 0x00ffffff : 0x00ffff00);
        y += rowH;
        drawTextAligned(cx, y, strings[100], Graphics.HCENTER | Graphics.TOP);

        // Row 0 records the high score, saves and leaves to page 71; row 1 goes back to play on
        // page 68.
        if (node.step == 0) {
            if ((counterC & 0x60000) != 0) {
                actionDispatcher.releaseAll();
                addHighScore(cameraY2);
                writeSaveRecord();
                node.step = 0;
                node.param = 0;
                scriptRunner.setNodePage(71, node);
            }
        } else if ((counterC & 0x60000) != 0) {
            // Return to game
            node.dirty = true;
            frameBase = -1L;
            scriptRunner.setNodePage(68, node);
            resumeMusic();
        }
        // Bit 0x80000 sets row 1 and keeps the node on page 70, regardless of the choice made
        // above.
        if ((counterC & 0x80000) != 0) {
            node.dirty = true;
            node.step = 1;
            scriptRunner.setNodePage(70, node);
        }

        counterC = 0;
        coinCount = 0;
        return 0;
    }

    /**
     * Sound settings menu: toggles sound on or off, returns to play or switches to page 84.
     */
    private static int runOptionsMenu(CacheNode node) {
        if ((counterC & 0x2000) != 0) {
            node.step ^= 1;
        }
        if ((counterC & 0x4000) != 0) {
            node.step ^= 1;
        }
        stopMusic();
        if (!soundEnabled) {
            // With sound off, the cursor is pinned to row 2, the off setting, on every call.
            cursorY = 2;
        }
        int backupCursor = cursorY;
        if (node.step == 0) {
            if ((counterC & 0x8000) != 0) {
                // cursorY wraps within 1..2 in both directions.
                if (--cursorY <= 0) {
                    cursorY = 2;
                }
                node.dirty = true;
            }
            if ((counterC & 0x10000) != 0) {
                if (++cursorY >= 3) {
                    cursorY = 1;
                }
                node.dirty = true;
            }
            // Row 2 means sound off, and any other row means sound on.
            soundEnabled = cursorY != 2;
            // 0xe0000 covers both the 0x60000 bits and 0x80000, so either one resumes play from
            // row 0.
            if ((counterC & 0xe0000) != 0) {
                node.dirty = true;
                frameBase = -1L;
                scriptRunner.setNodePage(68, node);
                resumeMusic();
            }
        } else {
            if ((counterC & 0x60000) != 0) {
                node.dirty = true;
                scriptRunner.setNodePage(84, node);
            }
            if ((counterC & 0x80000) != 0) {
                node.dirty = true;
                frameBase = -1L;
                scriptRunner.setNodePage(68, node);
                resumeMusic();
            }
        }
        if (node.dirty) {
            setClip(0, 0, 240, 320);
            fillScreen(0);
            drawSoftKeys(3, true);
        }

        if (node.dirty) {
            currentLevel.clearDirty();
        }
        drawFrame();

        int rowH = bottomBarHeight;
        int panelWidth = textWidth(strings[94]) + 40;
        setColor(0x00ffffff);
        setColor(0x00000000);
        fillRectangle((240 - (panelWidth + 16)) >> 1, (320 - (rowH * 3 + 10)) >> 1, panelWidth + 16, rowH * 3 + 10);

        int cx = 240 / 2;
        int y = (320 - (rowH * 3 + 5)) >> 1;
        setColor(0x00ffffff);
        drawTextAligned(cx, y, strings[94], Graphics.HCENTER | Graphics.TOP);
        if (node.step == 0) {
            setColor(0x00ffff00);
        } else {
            setColor(0x00ffffff);
        }
        y += rowH;
        drawTextAligned(cx, y,
                "< " + strings[21] + " " + strings[(soundEnabled ? 87 : 88)] + "  >",
                Graphics.HCENTER | Graphics.TOP);
        if (node.step == 1) {
            setColor(0x00ffff00);
        } else {
            setColor(0x00ffffff);
        }
        y += rowH;
        drawTextAligned(cx, y, strings[98], Graphics.HCENTER | Graphics.TOP);

        counterC = 0;
        coinCount = 0;
        return 0;
    }

}
