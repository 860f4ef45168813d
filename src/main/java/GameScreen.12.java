import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static MIDlet midlet = null;
    private static byte[] dataBuffer = new byte[68];
    public static Graphics graphics = null;

    private long startTime = 0;

    public static long frameBase = -1;



    private static final int[] colCounts = {4, 4, 1};
    private static final int[] cycleIndices = {0, 1, 2};
    public static final String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    public static int digitGlyphBase;
    public static Image choiceImage;
    public static Image splashImage;
    public static Image overlayImage;
    public static int score;
    public static int stage;
    public static int tileSize;
    public static int cameraY;
    public static int ammo;
    public static int coinCount2;
    public static int lives;
    public static int roundCounter;
    public static int frameDelay;
    public static int flags;
    public static int bonusCount;
    public static int difficulty;
    public static byte blinkCounter;
    public static byte byteFlag;
    public static byte controlScheme;
    public static byte laneIndex;
    public static int viewOffset;
    public static ActorManager actionDispatcher;
    public static ActorManager scriptRunner;
    public static Actor playerActor;
    public static Actor enemyActor;
    public static Actor boss;
    private static Actor[][] actorGrid;
    public static int zoneIndex;
    public static int[][][][] frameData;
    public static int activeCount;
    public static int[] settings;
    public static int bonusTimer;
    public static int counterC;
    public static int coinCount;
    public static int baseX;
    public static int horizonY;
    private static int scrollOffset;
    public static int topMargin;
    public static int bottomMargin;
    private static String labelText;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static final int[][] buttonFrames;
    public static int[][] stageLayouts;
    public static final int[] durations;
    public static int[][] spawnPositions;
    public static int[][] spawnSettings;
    public static int[][][] enemyPaths;
    public static int[][] enemyStats;
    public static int[][] enemyTimings;
    public static int[][] stageSegments;
    public static int[][] itemTable;
    public static int[][] scrollLimits;
    public static int[][] triggerTable;
    public static int[][] bossStats;
    public static int[][] cutsceneTable;
    public static int[] stageMusic;
    public static int[][] eventTable;
    public static String[] strings;

    private static int updateOptionsMenu(Actor
                                                 node) {
        if (node.redraw) {
            node.redraw = false;
            fillScreen(0);
            loadSpriteImage(8, false);
            drawTitleScreen(node.step == 0 ? 2 : 1);
        }
        // Labels start 5 * digitGlyphBase left of x 120, and values start at 120 - digitGlyphBase.
        int baseLeft = 120 - 5 * digitGlyphBase;
        for (int index = 0; index < 5; index++) {
            // The selected row is drawn red only while step is non-zero.
            if (node.step != 0 && node.page == index) setColor(0xff0000);
            else setColor(0xffff00);

            // Rows fall at y 136, 160, 184, 208 and 232. Each row pairs strings[187 + index] with
            // settings[10 + index].
            int rowY = 112 + (index + 1) * 24;
            drawText(baseLeft, rowY, strings[187 + index]);
            drawNumber(120 - digitGlyphBase, rowY, settings[10 + index]);
        }
        drawLetterbox(0, 0, 240, 320);
        if ((counterC & 524288) != 0 && node.step == 0) {
            node.step = 4;
            node.redraw = true;
            scriptRunner.setState(76, node);
        }

        if (((counterC & 262144) != 0 || (counterC & 131072) != 0)
                && node.step == 1) {
            node.step = 0;
            node.page = 0;
            node.phase = 0;
            scriptRunner.setState(71, node);
            frameDelay = 10;
        }
        // Clearing counterC and coinCount after handling means each input bit is acted on in one
        // frame only.
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    private static int updateStageClear(Actor node) {
        clearQueues();
        pushInput(counterC);
        computeInputCombo();
        actionDispatcher.updateAll();
        restoreSprites();
        keepInBounds(playerActor);
        addSprite(2, playerActor);
        resolveCollisions();
        fillScreen(0);
        Graphics g2 = graphics;
        // graphics points at the back buffer so that drawSprites renders into it. It must be
        // restored before drawScrollingBackground, which draws through graphics.
        graphics = backBuffer;
        graphics.setColor(0);
        graphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
        drawSprites(0);
        graphics = g2;
        drawScrollingBackground();
        // Each page starts five strings on, except pages after 5, which start one earlier. Page 5
        // starts at strings[64] and page 6 at strings[68].
        int step = 5 * node.page;
        if (node.page > 5) step--;
        setColor(0xffffff);
        for (int line = 0; line < 4; line++)
            drawText(24, 24 * (line + 1), strings[39 + step + line]);
        drawSoftKeys(34, true);
        drawLetterbox(0, 0, 240, 320);
        updateDifficulty();
        // Health is reset to 30000 every frame, so damage taken on this screen never adds up.
        playerActor.health = 30000;
        if ((counterC & 524288) != 0) {
            actionDispatcher.clear();
            node.phase = 2;
            scriptRunner.setState(90, node);
        } else if (((counterC & 131072) != 0 || (counterC & 262144) != 0) && ++node.page > 6)
            node.page = 0;
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    private static int startNewGame(Actor
                                            node) {
        roundCounter = 0;
        flags = 0;
        bonusCount = 0;
        loadLevel(1);
        difficulty = 0;
        laneIndex = 0;
        frameDelay = durations[settings[5]];
        clearQueues();
        actionDispatcher.clear();
        releaseMusic();

        tileSize = 10;
        cameraY = 0;
        score = 0;
        ammo = 0;
        coinCount2 = 0;
        lives = 0;
        playerActor = actionDispatcher.spawn(1, 0);
        playerActor.team = 0;
        playerActor.animation = 0;
        // Positions are 16.16 fixed point: fixedX is posX << 16, so 20 becomes 1310720. Both forms
        // are set here so they start out consistent.
        playerActor.fixedX = 20 << 16;
        playerActor.fixedY = baseX << 16;
        playerActor.fixedZ = 10 << 16;
        playerActor.posX = 20;
        playerActor.posY = baseX;
        playerActor.posZ = 10;
        playerActor.targetIndex = -1;
        playerActor.controller = 0;
        playerActor.health = 30000;
        playerActor.kind = 0;
        enemyActor = actionDispatcher.spawn(36, 1);
        enemyActor.team = 1;
        enemyActor.aiState = 0;
        boss = actionDispatcher.spawn(37, 3);
        boss.team = 2;
        boss.aiState = 0;
        Actor hero = actionDispatcher.spawn(1, 2);
        hero.team = 0;
        hero.animation = 0;
        hero.fixedX = 120 << 16;
        hero.fixedY = baseX << 16;
        hero.fixedZ = 10 << 16;
        hero.posX = 120;
        hero.posY = baseX;
        hero.posZ = 10;
        hero.targetIndex = -1;
        hero.attributes = 32;
        hero.facing = 1;
        hero.controller = 1;
        hero.health = 30000;
        hero.link = null;
        hero.kind = 1;
        Actor walker1 = actionDispatcher.spawn(41, 4);
        walker1.team = 0;
        walker1.animation = -1;
        walker1.fixedX = 50 << 16;
        walker1.fixedY = baseX << 16;
        walker1.fixedZ = 20 << 16;
        walker1.posX = 50;
        walker1.posY = baseX;
        walker1.posZ = 20;
        walker1.targetIndex = -1;
        walker1.controller = 2;
        walker1.kind = 8;
        walker1.variant = 2;
        Actor walker2 = actionDispatcher.spawn(41, 4);
        walker2.team = 0;
        walker2.animation = -1;
        walker2.fixedX = 90 << 16;
        walker2.fixedY = baseX << 16;
        walker2.fixedZ = 25 << 16;
        walker2.posX = 90;
        walker2.posY = baseX;
        walker2.posZ = 25;
        walker2.targetIndex = -1;
        walker2.step = 6;
        walker2.controller = 2;
        walker2.kind = 8;
        walker2.variant = 3;
        Actor walker3 = actionDispatcher.spawn(41, 4);
        walker3.team = 0;
        walker3.animation = -1;
        walker3.fixedX = 70 << 16;
        walker3.fixedY = baseX << 16;
        walker3.fixedZ = 5 << 16;
        walker3.posX = 70;
        walker3.posY = baseX;
        walker3.posZ = 5;
        walker3.targetIndex = -1;
        walker3.controller = 2;
        walker3.kind = 8;
        walker3.variant = 0;
        Actor walker4 = actionDispatcher.spawn(41, 4);
        walker4.team = 0;
        walker4.animation = -1;
        walker4.fixedX = 110 << 16;
        walker4.fixedY = baseX << 16;
        walker4.fixedZ = 5 << 16;
        walker4.posX = 110;
        walker4.posY = baseX;
        walker4.posZ = 5;
        walker4.targetIndex = -1;
        walker4.controller = 2;
        walker4.kind = 8;
        walker4.variant = 1;
        roundCounter = 0;
        node.step = 0;
        node.page = 0;
        node.phase = 0;
        scriptRunner.setState(93, node);
        // Runs the new state once at once, so its first frame is drawn without waiting for the
        // next tick.
        updateStageClear(node);
        return 0;
    }

    private static int updateLoadStep(Actor node) {
        boolean failed = false;
        // Loads one resource per frame so the progress bar can advance between loads. Steps run
        // 0..8.
        switch (node.step) {
            case 0:
                frameDelay = 10;
                break;
            case 1:
                break;
            case 2:
                failed = null == loadMirroredImage(0, 14, -1);
                break;
            case 3:
                failed = null == loadMirroredImage(1, 19, -1);
                break;
            case 4:
                failed = null == loadMirroredImage(8, 13, -1);
                break;
            case 5:
                failed = null == loadMirroredImage(7, 12, -1);
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                node.step = 0;
                node.page = 0;
                scriptRunner.setState(91, node);
                frameDelay = durations[settings[5]];
                break;
            default:
                failed = true;
                break;
        }
        // On failure the step is not advanced, so the same load is retried and the message is
        // redrawn every frame.
        if (failed) drawMessage(node, "LOAD ERROR 7");
        else {
            drawProgress(node.step, 8);
            // This increment also runs after case 8, so state 91 starts with step 1.
            node.step++;
        }
        return 0;
    }

    private static int enterModeSelect(Actor node) {
        node.step = 0;
        node.redraw = true;
        loadSpriteImage(7, false);
        scriptRunner.setState(98, node);
        // Draws the first frame of the new state at once.
        updateModeSelect(node);
        return 0;
    }

    private static int updateModeSelect(Actor node) {
        if ((counterC & 32768) != 0 || (counterC & 65536) != 0)
            node.step ^= 1;
        if (node.redraw) {
            node.redraw = false;
            clearScreen();
            setColor(0xffffff);
            labelText = strings[91];
            // 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred on x.
            drawTextAligned(120, 112, labelText, 17);
        }
        int frameSize = buttonFrames[0][2];
        // Splits the spare width into three equal gaps. With frameSize 60, leftX is 40 and the
        // second box starts at 140.
        int leftX = (240 - 2 * frameSize) / 3;
        int topY = 142;
        setColor(node.step == 0 ? 0xff0000 : 0x7f7f7f);
        // The box is one pixel larger on each side, which leaves a coloured border around the
        // sprite.
        fillRectangle(leftX - 1, topY - 1, frameSize + 2, frameSize + 2);
        drawSprite(choiceImage, leftX, topY, buttonFrames[0]);
        setColor(node.step == 0 ? 0x7f7f7f : 0xff0000);
        fillRectangle(leftX + frameSize + leftX - 1, topY - 1, frameSize + 2, frameSize + 2);
        drawSprite(choiceImage, leftX + frameSize + leftX, topY, buttonFrames[1]);
        setColor(node.step == 0 ? 0xffffff : 0x7f7f7f);
        labelText = "BILLY";
        drawTextAligned(leftX + (frameSize >> 1), topY + frameSize + 24, labelText, 17);
        setColor(node.step == 0 ? 0x7f7f7f : 0xffffff);
        labelText = "JIMMY";
        drawTextAligned(leftX + frameSize + leftX + (frameSize >> 1), topY + frameSize + 24, labelText, 17);
        drawLetterbox(0, 0, 240, 320);
        if ((counterC & 131072) != 0 || (counterC & 262144) != 0) {
            stopMusic();
            blinkCounter = 2;
            byteFlag = 2;
            difficulty = 0;
            // The chosen step, 0 or 1, is kept in controlScheme.
            controlScheme = (byte) node.step;
            storeProgress();
            scriptRunner.setState(66, node);
        } else if ((counterC & 524288) != 0)
            if (settings[6] == 0) scriptRunner.setState(75, node);
            else scriptRunner.setState(82, node);
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    private static int updateHelpScreen(Actor node) {
        if (node.redraw) {
            drawTitleScreen(2);
            int topY = 112;
            setColor(0xffffff);
            for (int line = 0; line < 6; line++)
                drawTextAligned(120, topY + line * 24, strings[31 + line], 17);
        }
        drawLetterbox(0, 0, 240, 320);
        if ((counterC & 524288) != 0) {
            node.step = 1;
            node.redraw = true;
            scriptRunner.setState(90, node);
        }
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    private static int updateLevelSelect(Actor node) {
        if ((counterC & 40960) != 0) {
            node.step--;
            // step wraps within 0..4 in both directions.
            if (node.step < 0) node.step = 4;
            node.redraw = true;
        }
        if ((counterC & 81920) != 0) {
            node.step++;
            if (node.step >= 5) node.step = 0;
            node.redraw = true;
        }
        if (node.redraw) {
            drawTitleScreen(2);
            int topY = 112;
            setColor(0xffff00);
            int titleIndex = node.step < 7 ? 0 : 1;
            drawTextAligned(120, topY, strings[137 + titleIndex], 17);
            setColor(0xffffff);
            for (int line = 0; line < 5; line++)
                drawTextAligned(120, topY + (line + 1) * 24, strings[143 + 6 * node.step + line], 17);
            // The selector position is 1-based.
            drawLevelSelector(node.step + 1, 5);
        }
        drawLetterbox(0, 0, 240, 320);
        if ((counterC & 524288) != 0) {
            node.step = 0;
            node.redraw = true;
            scriptRunner.setState(90, node);
        }
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    private static int enterLevelSelect(Actor node) {
        node.step = 0;
        node.page = 0;
        node.redraw = true;
        scriptRunner.setState(100, node);
        updateLevelSelect(node);
        return 0;
    }

    private static int startStageIntro(Actor node) {
        frameDelay = durations[settings[5]];
        clearQueues();
        actionDispatcher.clear();
        releaseMusic();
        tileSize = 10;
        cameraY = 0;
        ammo = 0;
        coinCount2 = 0;
        lives = 0;
        playerActor = actionDispatcher.spawn(49, 0);
        Actor introActor = playerActor;
        introActor.team = 0;
        introActor.animation = 51;
        introActor.posX = 60;
        introActor.posY = 112;
        introActor.fixedX = introActor.posX << 16;
        introActor.fixedY = introActor.posY << 16;
        introActor.targetIndex = -1;
        introActor.controller = 0;
        introActor.health = 30000;
        introActor.kind = 0;
        Actor backdrop = actionDispatcher.spawn(49, 0);
        backdrop.team = 0;
        backdrop.animation = 51;
        backdrop.posX = 100;
        backdrop.posY = 112;
        backdrop.fixedX = backdrop.posX << 16;
        backdrop.fixedY = backdrop.posY << 16;
        backdrop.targetIndex = -1;
        backdrop.attributes = 32;
        backdrop.facing = 1;
        backdrop.controller = 1;
        backdrop.health = 30000;
        backdrop.kind = 0;
        closePlayer();
        requestMusic(6, false);
        node.step = node.page = node.phase = 0;
        node.redraw = true;
        scriptRunner.setState(103, node);
        updateStageIntro(node);
        return 0;
    }

    private static int updateStageLoad(Actor node) {
        boolean failed = false;
        switch (node.step) {
            case 0:
                frameDelay = 10;
                break;
            case 1:
                failed = null == loadSpriteImage(8, false);
                break;
            case 2:
                failed = loadMirroredImage(0, 14, -1) == null;
                break;
            case 3:
                node.step = node.page = 0;
                scriptRunner.setState(101, node);
                frameDelay = durations[settings[5]];
                break;
            default:
                failed = true;
                break;
        }
        if (failed) drawMessage(node, "LOAD ERROR 8");
        else {
            drawProgress(node.step, 11);
            // This increment also runs after case 3, so state 101 starts with step 1.
            node.step++;
        }
        return 0;
    }

    private static int updateStageIntro(Actor node) {
        int line;
        clearQueues();
        if (node.redraw) {
            node.redraw = false;
            resetClip();
            fillScreen(0);
        }
        // Text pages 0..2 run one step per frame. Text fades in over steps 0..2, stays white
        // through step 20, fades out over steps 21..23, then stays blank until step 28 is passed,
        // when the next page starts.
        if (node.page < 3) {
            // Step 0 gives 0x3f3f3f, step 1 gives 0x7f7f7f and step 2 gives 0xbfbfbf.
            if (node.step < 3) setColor(0x3f3f3f + node.step * 0x404040);
            else if (node.step < 0x15) setColor(0xffffff);
            else if (node.step < 0x18) {
                // Step 21 gives 0xbfbfbf, 22 gives 0x7f7f7f and 23 gives 0x3f3f3f. At step 23 the
                // redraw flag makes the next frame clear the screen.
                setColor(0xffffff - (node.step - 20) * 0x404040);
                if (node.step == 23) node.redraw = true;
            }
            // This is a post-increment compare, so text is drawn for steps 0..23.
            if (node.step++ < 0x18) {
                int topY = 112;
                for (line = 0; line < 5; line++)
                    drawTextAligned(120, topY + line * 24, strings[119 + node.page * 5 + line], 17);
            } else if (node.step > 0x1c) {
                node.step = 0;
                node.page++;
            }
        } else {
            node.redraw = false;
            actionDispatcher.updateAll();
            drawLetterbox(0, 50, 240, 255);
            fillScreen(0);
            Graphics g2 = graphics;
            graphics = backBuffer;
            graphics.setColor(0);
            graphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            drawSprites(0);
            graphics = g2;
            drawScrollingBackground();
            // Together these tests hold from step 15 on.
            if (node.step >= 5 && node.step >= 0xf) {
                setColor(0xffffff);
                drawTextAligned(120, 20, strings[178], 17);
                drawTextAligned(120, 40, strings[179], 17);
            }
            // After step 50 the bit is set as if it came from input, which ends the intro below.
            if (node.step > 0x32) counterC |= 0x20000;
            node.step++;
        }
        if ((counterC & 131072) != 0) {
            // On text pages this bit skips to the next page at step 3, which is already full
            // brightness.
            if (node.page < 3) {
                node.redraw = true;
                node.page++;
                node.step = 3;
            } else if (node.page >= 3 && node.step > 15) {
                stopMusic();
                closePlayer();
                actionDispatcher.clear();
                node.step = node.page = node.phase = 0;
                // settings[6] is cleared before saving, which makes updateStartMenu route to
                // enterModeSelect.
                settings[6] = 0;
                writeSaveRecord();
                scriptRunner.setState(80, node);
            }
        }
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    private static int updateCredits(Actor node) {
        if (node.redraw) {
            node.redraw = false;
            drawTitleScreen(2);
        }
        drawLetterbox(0, 0, 240, 320);
        if ((counterC & 524288) != 0) {
            node.step = 3;
            node.redraw = true;
            scriptRunner.setState(90, node);
        }
        counterC = 0;
        coinCount = 0;
        return 0;
    }

    private static int enterCredits(Actor node) {
        node.step = 0;
        node.page = 0;
        node.redraw = true;
        scriptRunner.setState(105, node);
        updateCredits(node);
        return 0;
    }

    private static int updateStartMenu(Actor node) {
        // When settings[6] is 0 this goes to mode selection; any other value opens the options
        // menu.
        if (settings[6] == 0) return enterModeSelect(node);
        return openOptionsMenu(node);
    }

    // Draws the image clipped horizontally to the given box and vertically to the saved clip range.
    public static void drawClippedImage(Image image, int srcX, int srcY, int width, int height, int reserved, int destX, int destY, int anchor) {
        int top = destY;
        int visibleHeight = height;
        // Worked example: with clipY 50, clipHeight 100, destY 40 and height 30, above is 10.
        // Drawing starts at row 50 with 20 rows, and the bottom edge at 70 lies inside 150, so
        // nothing more is cut.
        int above = clipY - destY;
        if (above > 0) {
            top += above;
            visibleHeight -= above;
        }
        int below = top + visibleHeight - (clipY + clipHeight);
        if (below > 0) {
            visibleHeight -= below;
        }
        if (clipHeight < 0) {
            return;
        }
        graphics.setClip(destX, top, width, visibleHeight);
        // The image is shifted by srcX and srcY, so the source region starting there lands at
        // destX, destY and the clip shows only that region. This clip stays set after return.
        graphics.drawImage(image, destX - srcX, destY - srcY, anchor);
    }

    /**
     * Copies the current clip. drawClippedImage reads clipY and clipHeight from this copy, so this
     * must run first.
     */
    private static void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    private static void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Arguments are in the order min, value, max. If min exceeds max, the result is max.
     */
    public static int clamp(int min, int value, int max) {
        return Math.min(Math.max(value, min), max);
    }

    // Loads all map tables from the "/stmaps" resource; only runs for the argument -1.
    private static final void loadMaps(int mode) {
        if (mode != -1) {
            return;
        }
        try {
            // The leading slash names the resource at the root of the archive.
            resourceStream = Class.forName("java.lang.Object").getResourceAsStream("/stmaps");
            dataStream = new DataInputStream(resourceStream);
            // The reads must follow the exact order of the tables in the stream; adding or
            // swapping one shifts every later table. Any exception ends loading silently and
            // leaves the remaining tables as they were.
            MapData.collisionMap = (short[]) readTable(0);
            MapData.heightMap = (short[]) readTable(0);
            MapData.tileMap = (short[]) readTable(0);
            spawnPositions = (int[][]) readTable(5);
            spawnSettings = (int[][]) readTable(5);
            stageLayouts = (int[][]) readTable(7);
            enemyPaths = new int[2][][];
            enemyPaths[0] = (int[][]) readTable(5);
            enemyPaths[1] = (int[][]) readTable(5);
            enemyStats = (int[][]) readTable(6);
            enemyTimings = (int[][]) readTable(6);
            stageSegments = (int[][]) readTable(7);
            itemTable = (int[][]) readTable(6);
            scrollLimits = (int[][]) readTable(5);
            triggerTable = (int[][]) readTable(7);
            bossStats = (int[][]) readTable(6);
            cutsceneTable = (int[][]) readTable(7);
            stageMusic = (int[]) readTable(2);
            eventTable = (int[][]) readTable(7);
            MapData.objectRows = (int[][]) readTable(6);
            MapData.objectCols = (int[][]) readTable(6);
            MapData.objectTypes = (int[][]) readTable(6);
            MapData.hitboxes = (int[][][]) readTable(8);
            MapData.attackBoxes = (int[][][]) readTable(8);
            MapData.bodyBoxes = (int[][][]) readTable(8);
            dataStream.close();
        } catch (Exception e) {}
    }

    // Reads one table from the map stream: 0 = shorts, 2/4 = bytes/ints,
    // 5/6/7 = rows of ints/shorts/bytes, 8 = sets of six coded value pairs.
    private static final Object readTable(int kind) {
        Object result = null;
        try {
            switch (kind) {
                case 0:
                    {
                        // The count is a signed short, so at most 32767 values are read.
                        short count = dataStream.readShort();
                        short[] values = new short[count];
                        for (int index = 0; index < count; index++) {
                            values[index] = dataStream.readShort();
                        }
                        result = values;
                        break;
                    }
                case 2:
                case 4:
                    {
                        short count = dataStream.readShort();
                        int[] values = new int[count];
                        for (int index = 0; index < count; index++) {
                            values[index] = kind == 4 ? dataStream.readInt() : (int) dataStream.readByte();
                        }
                        result = values;
                        break;
                    }
                case 5:
                case 6:
                case 7:
                    {
                        // Row count and row lengths are single signed bytes, so a table holds at
                        // most 127 rows of at most 127 values each.
                        byte rowCount = dataStream.readByte();
                        int[][] rows = new int[rowCount][];
                        for (int row = 0; row < rowCount; row++) {
                            byte length = dataStream.readByte();
                            int[] values = new int[length];
                            for (int index = 0; index < length; index++) {
                                values[index] = kind == 5 ? dataStream.readInt()
                                        : kind == 7 ? (int) (short) dataStream.readByte() : (int) dataStream.readShort();
                            }
                            rows[row] = values;
                        }
                        result = rows;
                        break;
                    }
                case 8:
                    {
                        byte count = dataStream.readByte();
                        int[][][] boxes = new int[count][][];
                        for (int entry = 0; entry < count; entry++) {
                            // Codes are signed bytes. A code of 0..127 indexes hitboxXValues with
                            // code >> 3 (0..15) and hitboxYValues with code & 7 (0..7). For
                            // example, code 21 gives x index 2 and y index 5.
                            byte code = dataStream.readByte();
                            // A code of -n points at entry n-1, which must already have been read.
                            // Both slots then hold the same array, so a change through one shows
                            // in the other.
                            if (code < 0) {
                                // a negative code reuses an earlier entry
                                boxes[entry] = boxes[-code - 1];
                            } else {
                                int[][] pairs = new int[6][2];
                                boxes[entry] = pairs;
                                for (int pair = 0; pair < 6; pair++) {
                                    // The first pair uses the code already read as the entry
                                    // header, so a fresh entry takes six bytes in all.
                                    if (pair != 0) {
                                        code = dataStream.readByte();
                                    }
                                    pairs[pair][0] = hitboxXValues[code >> 3];
                                    pairs[pair][1] = hitboxYValues[code & 7];
                                }
                            }
                        }
                        result = boxes;
                        break;
                    }
                default:
                    break;
            }
        } catch (IOException e) {}
        return result;
    }

    // Stretches the 160x140 back buffer to full width by doubling every other column,
    // then to screen height by doubling every other row.
    private static final void drawScrollingBackground() {
        int freeHeight = 320 - (topMargin + bottomMargin + 2);
        int offset = scrollOffset;
        if (offset != 0) {
            int scaled = offset * 2 / 3;
        }
        // Columns 0 and 1 are copied once before the loop starts its three-for-two pattern at
        // column 1. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        backdropGraphics.drawRegion(bufferImage, 0, 0, 2, 140, 0, 0, 0, 20);
        int srcX = 1;
        int destX = 2;
        // Each pass copies three source columns but advances only two, so the next pass overwrites
        // the third and every odd source column appears twice. With 160 columns the loop stops at
        // srcX 159 and destX 239, which leaves one column for the tail copy below: 160 columns
        // become 240.
        while (srcX < 158) {
            backdropGraphics.drawRegion(bufferImage, srcX, 0, 3, 140, 0, destX, 0, 20);
            srcX += 2;
            destX += 3;
        }
        if (destX < 240) {
            backdropGraphics.drawRegion(bufferImage, srcX, 0, 160 - srcX, 140, 0, destX, 0, 20);
        }
        // The starting row is baseX - horizonY + scrollOffset, so it moves down by one pixel for
        // each unit of scrollOffset.
        int destY = baseX - (horizonY - scrollOffset);
        int srcY = scrollOffset;
        graphics.drawRegion(groundImage, 0, srcY, 240, 2, 0, 0, destY, 20);
        destY += 2;
        srcY++;
        // This uses the same three-for-two pattern vertically, starting at row scrollOffset. The
        // tail copy below fills whatever space is left above horizonY.
        while (srcY < 138) {
            graphics.drawRegion(groundImage, 0, srcY, 240, 3, 0, 0, destY, 20);
            srcY += 2;
            destY += 3;
        }
        if (destY < horizonY) {
            graphics.drawRegion(groundImage, 0, srcY, 240, horizonY - destY, 0, 0, destY, 20);
        }
        // Resets both clips to their full areas: 240x320 on screen and 160x140 on the back buffer.
        graphics.setClip(0, 0, 240, 320);
        backBuffer.setClip(0, 0, 160, 140);
    }

    private static final int[] hitboxXValues;
    private static final int[] hitboxYValues;

    private static InputStream resourceStream;
    private static DataInputStream dataStream;
    private static final Image bufferImage;
    private static final Graphics backBuffer;
    private static final Image groundImage;
    private static final Graphics backdropGraphics;
}
